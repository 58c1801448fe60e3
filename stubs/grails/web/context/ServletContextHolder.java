/*
 * Stand-in for the Grails host: holds the servlet context, which the host sets at start.
 */
package grails.web.context;

import javax.servlet.ServletContext;

public class ServletContextHolder {

    private static ServletContext servletContext;

    public static ServletContext getServletContext() {
        return servletContext;
    }

    public static void setServletContext(ServletContext context) {
        servletContext = context;
    }
}
