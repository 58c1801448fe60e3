/*
 * Stand-in for the Grails host: there is no servlet container here, so no servlet context is held.
 */
package grails.web.context;

import javax.servlet.ServletContext;

public class ServletContextHolder {

    public static ServletContext getServletContext() {
        return null;
    }
}
