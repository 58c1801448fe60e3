/*
 * Holds database connection settings as plain Groovy properties and renders all five fields,
 * password included, as one bracketed line of comma-separated name: value pairs.
 */
package com.calriria.common.codegen

class DbParams {
    String dbDriverName
    String dbUrl
    String dbSchema
    String dbUser
    String dbPass

    @Override
    String toString() {
        StringBuffer stringBuffer = new StringBuffer()
        stringBuffer.append("[ ClassName: DbParams, ")
        stringBuffer.append("dbDriverName: ${dbDriverName}, ")
        stringBuffer.append("dbUrl: ${dbUrl}, ")
        stringBuffer.append("dbSchema: ${dbSchema}, ")
        stringBuffer.append("dbUser: ${dbUser}, ")
        stringBuffer.append("dbPass: ${dbPass} ]")
        return stringBuffer.toString()
    }
}
