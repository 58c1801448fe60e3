/*
 * Checks that OpLogUtil.createOpLog, called without a session, finds the sessionFactory through
 * the servlet context held by ServletContextHolder and writes one row. The test installs a mock
 * servlet context whose root web application context carries CallerService's sessionFactory. It
 * writes inside a CallerService transaction, restores the previous context, then reads the row
 * back in a second transaction.
 */
package com.calriria.common.util

import com.calriria.common.service.CallerService
import grails.web.context.ServletContextHolder
import org.junit.Test
import org.springframework.mock.web.MockServletContext
import org.springframework.web.context.WebApplicationContext
import org.springframework.web.context.support.StaticWebApplicationContext

import javax.servlet.ServletContext

/** Runs in the grails-host execution: the overload with no session writes on the host's sessionFactory. */
class OpLogUtilGrailsHostTest {

    @Test
    void withoutASessionTheRowIsWrittenOnTheHostsCurrentSession() {
        CallerService service = new CallerService('jdbc:mariadb://127.0.0.1:3306/calriria', 'org.hibernate.dialect.MariaDB103Dialect')
        MockServletContext servletContext = new MockServletContext()
        StaticWebApplicationContext root = new StaticWebApplicationContext(servletContext: servletContext)
        root.beanFactory.registerSingleton('sessionFactory', service.session.sessionFactory)
        // Refreshing activates the context, because bean lookups on a Spring context that was
        // never refreshed fail.
        root.refresh()
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root)
        // The previous holder value is kept so the finally block can put it back and later tests
        // still see it.
        ServletContext host = ServletContextHolder.servletContext
        ServletContextHolder.servletContext = servletContext
        String resource = 'order-' + UUID.randomUUID()
        try {
            assert service.inTransaction { OpLogUtil.createOpLog(resource, 42G, 'update', '{"a":1}', '{"a":2}', 'alice', 'pos', 'memo', 7G, 8G) } == 1
        } finally {
            ServletContextHolder.servletContext = host
        }
        assert service.inTransaction { session ->
            session.createSQLQuery('select op_by from s_operate_log where resource = :resource').setParameter('resource', resource).list()
        } == ['alice']
    }
}
