/*
 * Checks TypeConvert's column-type table and the text DbParams.toString produces.
 */
package com.calriria.common.codegen

import org.junit.Test

class TypeConvertTest {

    @Test
    void columnTypesMapToJavaTypesAndDbParamsPrintsItsFields() {
        // The lookup is case-sensitive: lower-case 'bigint' is known, upper-case 'INT' is not.
        assert TypeConvert.containsType('bigint') && !TypeConvert.containsType('INT')
        // bit maps to the primitive boolean and float to float, while varchar, datetime and
        // decimal map to object types.
        assert ['varchar', 'datetime', 'decimal', 'bit', 'float'].collect { TypeConvert.convertToG(it) } == ['String', 'Date', 'BigDecimal', 'boolean', 'float']
        // toString gives the class name and then each field as name: value in the order shown, the
        // password included.
        assert new DbParams(dbDriverName: 'org.mariadb.jdbc.Driver', dbUrl: 'jdbc:mariadb://127.0.0.1/calriria', dbSchema: 'calriria', dbUser: 'calriria', dbPass: 'pw').toString() ==
                '[ ClassName: DbParams, dbDriverName: org.mariadb.jdbc.Driver, dbUrl: jdbc:mariadb://127.0.0.1/calriria, dbSchema: calriria, dbUser: calriria, dbPass: pw ]'
    }
}
