/*
 * Maps database column type names to Java type names for code generation, returning the input
 * unchanged when no mapping exists.
 */
package com.calriria.common.codegen

class TypeConvert {

    /**
     * Keys are exact and case-sensitive, so 'INT' or 'varchar(20)' are not found and come back as
     * given.
     */
    private static def typeList = ['int': 'Integer', 'tinyint': 'Integer'
    , 'mediumint': 'Integer', 'smallint': 'Integer',
                                   'bigint': 'BigInteger', 'varchar': 'String'
                                   , 'char': 'String', 'text': 'String',
                                   'date': 'Date', 'datetime': 'Date',
                                   'timestamp': 'Date', 'decimal': 'BigDecimal'
                                    , 'bit': 'boolean']

    public static boolean containsType(String type) {
        return typeList.containsKey(type)
    }

    /**
     * 跟进类型获取对应的 java 类型
     */
    public static String convertToG(String type) {
        // For example 'float' has no entry and is returned as 'float'.
        if (!containsType(type)) {
            return type
        }

        return typeList.get(type)
    }

}
