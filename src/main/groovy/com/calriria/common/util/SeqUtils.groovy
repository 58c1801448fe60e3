/*
 * Fetches the next value of a database sequence function through a Hibernate native query and
 * returns it as a zero-padded, fixed-width string. getSeqVal and getSeqValToday differ only in the
 * SQL function they call. Both double any single quotes in the prefix and share the same
 * formatting and retry.
 */
package com.calriria.common.util

import java.math.BigInteger

import org.hibernate.SQLQuery
import org.hibernate.Session

class SeqUtils {

	private static String getSeqValBySQL(Session session, String sql, Integer length) {
		SQLQuery query = session.createSQLQuery(sql)
		List list = query.list()
		BigInteger id = BigInteger.valueOf(Long.valueOf(list.get(0).toString()))
		// With length 6 the pattern is %06d, so a value of 42 becomes 000042.
		String fmt = String.format("%%0%dd", length)
		String ret = String.format(fmt, id)
		// keep only the last `length` digits
		if (ret.length() > length) {
			ret = ret.substring(ret.length() - length)
		}
		// an all-zero value is skipped by fetching the next one
		if (ret.equals(String.format(fmt, 0))) {
			return getSeqValBySQL(session, sql, length)
		} else {
			return ret
		}
	}

	public static String getSeqVal(Session session, String prefix, Integer length) {
		String sql = String.format("SELECT NEXTVAL('%s')", prefix?.replace("'", "''"))
		return getSeqValBySQL(session, sql, length)
	}

	public static String getSeqValToday(Session session, String prefix, Integer length) {
		String sql = String.format("SELECT NEXTVAL_TODAY('%s')", prefix?.replace("'", "''"))
		return getSeqValBySQL(session, sql, length)
	}

}
