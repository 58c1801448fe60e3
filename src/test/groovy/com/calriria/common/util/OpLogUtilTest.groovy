/*
 * Writes one operation-log row through the createOpLog overload that takes a session, then reads
 * every column back with plain SQL in a separate transaction, so the first transaction must have
 * committed the row.
 */
package com.calriria.common.util

import com.calriria.common.service.CallerService
import org.junit.Test

class OpLogUtilTest {

    @Test
    void anOperationLogRowIsWrittenAndReadBack() {
        CallerService service = new CallerService('jdbc:mariadb://127.0.0.1:3306/calriria', 'org.hibernate.dialect.MariaDB103Dialect')
        // A random resource name keeps rows from earlier runs out of the query, so exactly one row
        // is expected.
        String resource = 'order-' + UUID.randomUUID()
        assert service.inTransaction { session ->
            OpLogUtil.createOpLog(session, resource, 42G, 'update', '{"a":1}', '{"a":2}', 'alice', 'pos', 'memo', 7G, 8G)
        } == 1
        List rows = service.inTransaction { session ->
            session.createSQLQuery('select id, resource_id, operate, old_value, new_value, op_by, op_time, op_from, memo, tenant_id, branch_id from s_operate_log where resource = :resource')
                    .setParameter('resource', resource).list()
        }
        assert rows.size() == 1
        def (id, resourceId, operate, oldValue, newValue, opBy, opTime, opFrom, memo, tenantId, branchId) = rows[0] as List
        assert id > 0
        // toString evens out whatever numeric types the driver returns for the BigInteger inputs
        // before the values are compared.
        assert [resourceId, operate, oldValue, newValue, opBy, opFrom, memo, tenantId, branchId]*.toString() ==
                ['42', 'update', '{"a":1}', '{"a":2}', 'alice', 'pos', 'memo', '7', '8']
        assert Math.abs(opTime.time - System.currentTimeMillis()) < 60000
    }
}
