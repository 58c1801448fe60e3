/*
 * Writes one row to the s_operate_log table recording an operation on a resource: who did it, from
 * where, the old and new values, a memo, and the tenant and branch ids. Two private overloads
 * build the same insert: the first runs it on the Hibernate session it is given, the second on
 * the current session of the Grails host's sessionFactory bean.
 */
package com.calriria.common.util

import java.math.BigInteger
import java.text.SimpleDateFormat
import java.util.Date

import grails.web.context.ServletContextHolder

import org.hibernate.Session
import org.hibernate.SessionFactory
import org.springframework.web.context.support.WebApplicationContextUtils

/**
 * 操作日志专用util方法
 */
class OpLogUtil {
    /**
     * Returns the row count from executeUpdate, which is 1 when this single-row insert succeeds.
     */
    private static int createOpLog(Session session,String resource,
                           BigInteger resourceId,String operate,String oldValue,String newValue,
                           String opBy,String opFrom,String memo,BigInteger tenantId,BigInteger branchId){
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe and the
        // method is static; the time is read from the JVM clock in its default zone, to the
        // second, and bound as text.
        SimpleDateFormat sdf = new SimpleDateFormat ('yyyy-MM-dd HH:mm:ss')
        String time = sdf.format(new Date())
        // The insert names no columns, so the twelve values must match the table's column order
        // exactly; the first one is null, and the rest are bound by name.
        String sql = """
                    insert into s_operate_log values(null,:resource,:resourceId,:operate,:oldValue,:newValue,:opBy,:time,:opFrom,:memo,:tenantId,:branchId)
                    """
        session.createSQLQuery(sql)
                .setParameter('resource', resource)
                .setParameter('resourceId', resourceId)
                .setParameter('operate', operate)
                .setParameter('oldValue', oldValue)
                .setParameter('newValue', newValue)
                .setParameter('opBy', opBy)
                .setParameter('time', time)
                .setParameter('opFrom', opFrom)
                .setParameter('memo', memo)
                .setParameter('tenantId', tenantId)
                .setParameter('branchId', branchId)
                .executeUpdate()
    }

    /**
     * Builds the same insert with the same parameters and timestamp as the overload above, but
     * takes no session argument: it runs on the current session of the host's sessionFactory.
     */
    private static int createOpLog(String resource,
                           BigInteger resourceId,String operate,String oldValue,String newValue,
                           String opBy,String opFrom,String memo,BigInteger tenantId,BigInteger branchId){
        SimpleDateFormat sdf = new SimpleDateFormat ('yyyy-MM-dd HH:mm:ss')
        String time = sdf.format(new Date())
        String sql = """
                    insert into s_operate_log values(null,:resource,:resourceId,:operate,:oldValue,:newValue,:opBy,:time,:opFrom,:memo,:tenantId,:branchId)
                    """
        ((SessionFactory) WebApplicationContextUtils.getWebApplicationContext(ServletContextHolder.getServletContext()).getBean('sessionFactory')).getCurrentSession().createSQLQuery(sql)
                .setParameter('resource', resource)
                .setParameter('resourceId', resourceId)
                .setParameter('operate', operate)
                .setParameter('oldValue', oldValue)
                .setParameter('newValue', newValue)
                .setParameter('opBy', opBy)
                .setParameter('time', time)
                .setParameter('opFrom', opFrom)
                .setParameter('memo', memo)
                .setParameter('tenantId', tenantId)
                .setParameter('branchId', branchId)
                .executeUpdate()
    }
}
