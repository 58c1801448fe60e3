/*
 * Reads an .xls workbook from a stream with JXL and turns its rows into objects using a closure
 * the caller supplies. getExcelToObject walks each sheet. For each one it calls the closure with
 * the sheet and the row count from getRightRows, then appends the collection the closure returns.
 * getRightRows drops from its count the rows whose cells are all blank.
 */
package com.calriria.common.excle.importer.jxl

import groovy.transform.stc.ClosureParams
import groovy.transform.stc.FromString

import jxl.Sheet
import jxl.Workbook

import org.apache.commons.lang.StringUtils
import org.apache.commons.lang.Validate

class WebXlsImporter<T> {

    public WebXlsImporter(InputStream inputStream) {
        this.inputStream = inputStream
    }


    /**
     * Any exception while reading is printed and thrown on to the caller; the workbook is closed
     * either way.
     */
    public List<T> getExcelToObject(@ClosureParams(value = FromString, options = "jxl.Sheet,int") Closure closure) {
        Validate.notNull(inputStream, "inputStream is null")
        List<T> objects = new ArrayList()
        Workbook workbook = null
        try {
            workbook = Workbook.getWorkbook(inputStream)
            def sheets = workbook.getSheets()
            sheets
            .each {sheet ->
                objects.addAll(closure.call(sheet, getRightRows(sheet)))
            }
        } catch (Exception ex) {
            ex.printStackTrace()
            throw ex
        } finally {
            workbook?.close()
        }

        return objects
    }

    public static int getRightRows(Sheet sheet) {
        int rsCols = sheet.getColumns()// 列数
        int rsRows = sheet.getRows()// 行数
        int nullCellNum = 0// 每行空值的个数
        int afterRows = 0// 真实的行数
        afterRows = rsRows// 不去除任何空格的话，行数为原始行数；
        // Row 0 is never checked and is always counted. Example: 10 rows where rows 4 and 7 are
        // all blank give 8. With zero columns, every row after the first counts as blank.
        for (int row = 1; row < rsRows; row++) {
            nullCellNum = 0
            for (int col = 0; col < rsCols; col++) {
                String val = sheet.getCell(col, row).getContents()
                val = StringUtils.trimToEmpty(val)
                if (StringUtils.isBlank(val)) {
                    nullCellNum++
                }
            }
            //如果某行值全为空，则认为其为空行，总行数减一
            if (nullCellNum >= rsCols) {
                afterRows--
            }
        }
        return afterRows
    }

    private InputStream inputStream
}
