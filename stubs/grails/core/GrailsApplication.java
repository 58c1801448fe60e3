/*
 * Stand-in for the Grails host: the running application, with only the members this library reads.
 */
package grails.core;

import grails.config.Config;
import grails.util.Metadata;

import org.springframework.context.ApplicationContext;

public interface GrailsApplication {

    Config getConfig();

    ApplicationContext getParentContext();

    Metadata getMetadata();
}
