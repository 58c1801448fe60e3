/*
 * Stand-in for the Grails host: holds the running GrailsApplication, which the host sets at start.
 */
package grails.util;

import grails.core.GrailsApplication;

public class Holders {

    private static GrailsApplication grailsApplication;

    public static GrailsApplication getGrailsApplication() {
        return grailsApplication;
    }

    public static void setGrailsApplication(GrailsApplication application) {
        grailsApplication = application;
    }
}
