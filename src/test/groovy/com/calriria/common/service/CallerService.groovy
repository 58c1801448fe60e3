/*
 * A service on BaseServiceImpl with its own Hibernate SessionFactory, logging in as the calriria
 * user and taking the JDBC URL and dialect from the caller, so one test can run the base service
 * against different databases. inTransaction runs a closure on the service's session inside a
 * single transaction.
 */
package com.calriria.common.service

import com.calriria.common.service.impl.BaseServiceImpl
import org.hibernate.Session
import org.hibernate.Transaction
import org.hibernate.cfg.Configuration

/** Plays the calling application: a service on BaseServiceImpl over a plain Hibernate SessionFactory. */
class CallerService extends BaseServiceImpl {

    CallerService(String url, String dialect) {
        // Current sessions are bound to the calling thread by the thread session context.
        setSessionFactory(new Configuration()
                .setProperty('hibernate.connection.url', url)
                .setProperty('hibernate.connection.username', 'calriria')
                .setProperty('hibernate.connection.password', 'calriria')
                .setProperty('hibernate.dialect', dialect)
                .setProperty('hibernate.current_session_context_class', 'thread')
                .buildSessionFactory())
    }

    /**
     * Commits and returns the closure's result, or on an Exception rolls back and rethrows the
     * same exception.
     */
    def inTransaction(Closure work) {
        Session session = getSession()
        Transaction transaction = session.beginTransaction()
        try {
            def result = work(session)
            transaction.commit()
            return result
        } catch (Exception e) {
            transaction.rollback()
            throw e
        }
    }
}
