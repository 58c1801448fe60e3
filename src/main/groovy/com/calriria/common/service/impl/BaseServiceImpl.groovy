/*
 * Base for Hibernate services: setters receive a SessionFactory and MessageSource, and subclasses
 * reach the database through getSession.
 */
package com.calriria.common.service.impl

import com.calriria.common.service.BaseService

import org.hibernate.Session
import org.hibernate.SessionFactory
import org.springframework.context.MessageSource

public class BaseServiceImpl implements BaseService{
    public void setSessionFactory(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource
    }

    protected Session getSession() {
        // Needs the factory set first; getCurrentSession returns the session bound to the current
        // context instead of opening a new one.
        return sessionFactory.getCurrentSession()
    }

    private SessionFactory sessionFactory
    private MessageSource messageSource
}
