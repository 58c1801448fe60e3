/*
 * Builds an .xls in memory with jxl's writable API and imports it with WebXlsImporter, whose
 * getExcelToObject calls the closure once per sheet with the sheet and a row count and returns the
 * objects of all sheets as one flat list, in sheet order. The second test feeds plain text to
 * check that a stream holding no workbook ends in jxl's BiffException.
 */
package com.calriria.common.excle.importer.jxl

import jxl.Sheet
import jxl.Workbook
import jxl.read.biff.BiffException
import jxl.write.Label
import jxl.write.WritableWorkbook
import org.junit.Test

import static groovy.test.GroovyAssert.shouldFail

class WebXlsImporterTest {

    @Test
    void eachSheetGivesTheObjectsOfItsNonBlankRows() {
        ByteArrayOutputStream out = new ByteArrayOutputStream()
        WritableWorkbook workbook = Workbook.createWorkbook(out)
        // The last goods row is blank, one empty cell and one space, and must not produce an
        // object.
        [goods: [['name', 'qty'], ['pen', '2'], ['ink', '5'], ['', ' ']], users: [['name', 'qty'], ['li', '1']]]
                .eachWithIndex { name, rows, int index ->
                    def sheet = workbook.createSheet(name, index)
                    rows.eachWithIndex { List row, int r -> row.eachWithIndex { String v, int c -> sheet.addCell(new Label(c, r, v)) } }
                }
        workbook.write()
        workbook.close()

        // rows counts the header, so 1..<rows skips it; for goods it is 3, not 4, because the
        // trailing blank row is left out of the count.
        List objects = new WebXlsImporter<Map>(new ByteArrayInputStream(out.toByteArray())).getExcelToObject { Sheet sheet, int rows ->
            (1..<rows).collect { [sheet: sheet.name, name: sheet.getCell(0, it).contents, qty: sheet.getCell(1, it).contents as int] }
        }
        assert objects == [[sheet: 'goods', name: 'pen', qty: 2], [sheet: 'goods', name: 'ink', qty: 5], [sheet: 'users', name: 'li', qty: 1]]
    }

    @Test
    void aFileThatIsNoWorkbookFailsTheImport() {
        shouldFail(BiffException) {
            new WebXlsImporter<Map>(new ByteArrayInputStream('name,qty'.bytes)).getExcelToObject { Sheet sheet, int rows -> [] }
        }
    }
}
