/*
 * Runs SeqUtils against a database sequence created under a random name. It checks zero padding to
 * the requested width, trimming to the last digits, skipping an all-zero result and separate daily
 * counters for each prefix.
 */
package com.calriria.common.util

import com.calriria.common.service.CallerService
import org.junit.Test

class SeqUtilsTest {

    private final CallerService service = new CallerService('jdbc:postgresql://127.0.0.1:5432/calriria', 'org.hibernate.dialect.PostgreSQL10Dialect')
    private final String prefix = 'seq_' + UUID.randomUUID().toString().replace('-', '')

    @Test
    void sequenceValuesArePaddedTrimmedAndSkipAllZero() {
        service.inTransaction { session -> session.createSQLQuery("create sequence $prefix").executeUpdate() }
        assert service.inTransaction { session -> [SeqUtils.getSeqVal(session, prefix, 6), SeqUtils.getSeqVal(session, prefix, 6)] } == ['000001', '000002']
        service.inTransaction { session -> session.createSQLQuery("select setval('$prefix', 1234567)").list() }
        // setval makes the next value 1234568, which is cut to its last four digits, 4568.
        assert service.inTransaction { session -> SeqUtils.getSeqVal(session, prefix, 4) } == '4568'
        service.inTransaction { session -> session.createSQLQuery("select setval('$prefix', 9999)").list() }
        // The next value, 10000, would give 0000, so the expected 0001 comes from the value after
        // it.
        assert service.inTransaction { session -> SeqUtils.getSeqVal(session, prefix, 4) } == '0001'
    }

    @Test
    void todaysSequenceCountsPerPrefix() {
        assert service.inTransaction { session ->
            [SeqUtils.getSeqValToday(session, prefix, 3), SeqUtils.getSeqValToday(session, prefix, 3), SeqUtils.getSeqValToday(session, prefix + 'b', 3)]
        } == ['001', '002', '001']
    }
}
