/*
 * Writes a template to memory with XlsTemplateExporter and reads it back with jxl, checking every
 * sheet named in the doExport call.
 */
package com.calriria.common.excle.exporter.jxl

import jxl.Sheet
import jxl.Workbook
import org.junit.Test

class XlsTemplateExporterTest {

    @Test
    void eachSheetGetsTheTitlesBlankRowsAndTheDropdownsOfListMap() {
        ByteArrayOutputStream out = new ByteArrayOutputStream()
        XlsTemplateExporter exporter = new XlsTemplateExporter(title: ['名称', '类型', '备注'] as String[], listMap: [1: ['甲', '乙']])
        exporter.doExport(out, '商品', '客户')

        Workbook workbook = Workbook.getWorkbook(new ByteArrayInputStream(out.toByteArray()))
        assert workbook.sheetNames == ['商品', '客户'] as String[]
        workbook.sheets.each { Sheet sheet ->
            assert sheet.getRow(0)*.contents == ['名称', '类型', '备注']
            // Each sheet has the title row plus 10000 blank rows, the last of them still three
            // empty cells.
            assert sheet.rows == 10001 && sheet.getRow(10000)*.contents == ['', '', '']
            // The dropdown reaches down to the last row of column 1.
            assert sheet.getCell(1, 10000).cellFeatures.dataValidationList.tokenize('"\0 ') == ['甲', '乙']
            // A column with no listMap entry and the title row itself carry no cell features.
            assert sheet.getCell(0, 1).cellFeatures == null && sheet.getCell(1, 0).cellFeatures == null
        }
    }
}
