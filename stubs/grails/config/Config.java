/*
 * Stand-in for the Grails host: the application's configuration, read by key.
 */
package grails.config;

public interface Config {

    String getProperty(String key);
}
