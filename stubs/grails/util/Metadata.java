/*
 * Stand-in for the Grails host: the running application's metadata, which Grails fills from the
 * application's own settings. Here the host (or a test playing it) puts the values in by hand.
 */
package grails.util;

import java.util.LinkedHashMap;

public class Metadata extends LinkedHashMap<String, Object> {

    private static final Metadata current = new Metadata();

    public static Metadata getCurrent() {
        return current;
    }
}
