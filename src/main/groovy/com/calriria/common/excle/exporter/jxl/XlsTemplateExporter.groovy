/*
 * Builds a blank Excel (.xls) input template with JXL: each sheet gets a bold grey header row from
 * title and 10000 bordered blank rows, with dropdown lists on the columns keyed in listMap.
 * doExport opens the workbook on the given stream, adds one sheet per name in order, and fills
 * each with buildTitle and then buildBlankBody before writing and closing. The title and listMap
 * fields are read by both builders, so set them before exporting.
 */
package com.calriria.common.excle.exporter.jxl

import jxl.Workbook
import jxl.format.Alignment
import jxl.format.Border
import jxl.format.BorderLineStyle
import jxl.format.VerticalAlignment
import jxl.write.Colour
import jxl.write.Label
import jxl.write.WritableCellFeatures
import jxl.write.WritableCellFormat
import jxl.write.WritableFont
import jxl.write.WritableSheet
import jxl.write.WritableWorkbook

import org.apache.commons.lang.Validate

class XlsTemplateExporter {
    WritableWorkbook workbook
    String[] title
    /**
     * Keys are zero-based column indexes and values are the choices offered in that column's
     * dropdown.
     */
    Map<Integer, List> listMap = new HashMap()

    void doExport(OutputStream outputStream, String... sheetNames) throws IOException {
        Validate.notNull(outputStream, "outputStream is null")
        Validate.notNull(sheetNames, "sheetNames is null")
        workbook = Workbook.createWorkbook(outputStream)
        (1..sheetNames.length).each {
            int index = it
            // The sheet position comes from a counter starting at 1, so two names give positions 1
            // and 2.
            WritableSheet ws = workbook.createSheet(sheetNames[index - 1], index)
            buildTitle(ws)
            buildBlankBody(ws)
        }
        // Nothing reaches the stream until write runs, and close must follow it.
        workbook.write()
        workbook.close()
    }

    public buildTitle(WritableSheet sheet) {
        title?.eachWithIndex { String entry, int i ->
            Label titleLabel = new Label(i, 0, entry, getHeadFormat())
            sheet.addCell(titleLabel)
            // Each header column is widened to 20 characters.
            sheet.setColumnView(i, 20)
        }
    }

    // Fills rows 1..10000 with blank cells; columns listed in listMap get a dropdown validation list
    public buildBlankBody(WritableSheet sheet) {
        Validate.notNull(listMap, "listMap is null")
        for (i in 1..10000) {
            // One blank cell per header column; three titles fill columns 0 to 2.
            for (j in 0..(title.size() - 1)) {
                Label label = new Label(j, i, "", getFormat())
                sheet.addCell(label)
            }
            listMap?.eachWithIndex { Map.Entry<Integer, List<Object>> entry, int c ->
                // Added after the plain blanks, so this cell takes the same row and column and
                // carries the dropdown.
                Label blankLabel = new Label(entry.key, i, "", getFormat())
                WritableCellFeatures wcf = new WritableCellFeatures()
                wcf.setDataValidationList(entry.value)
                blankLabel.setCellFeatures(wcf)
                sheet.addCell(blankLabel)
            }
        }
    }

    WritableCellFormat getHeadFormat() throws Exception {
        WritableFont wf = new WritableFont(WritableFont.ARIAL, 12, WritableFont.BOLD)
        WritableCellFormat wcf = new WritableCellFormat(wf)
        wcf.setAlignment(Alignment.CENTRE)
        wcf.setVerticalAlignment(VerticalAlignment.CENTRE)
        // Locking only takes effect once the sheet is protected.
        wcf.setLocked(true)
        wcf.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GREY_25_PERCENT)
        wcf.setBackground(Colour.GREY_25_PERCENT)
        return wcf
    }

    /**
     * Body cells are left-aligned with hairline borders, and a new format is built on every call.
     */
    WritableCellFormat getFormat() throws Exception {
        WritableFont wf = new WritableFont(WritableFont.ARIAL, 12)
        WritableCellFormat wcf = new WritableCellFormat(wf)
        wcf.setAlignment(Alignment.LEFT)
        wcf.setVerticalAlignment(VerticalAlignment.CENTRE)
        wcf.setLocked(true)
        wcf.setBorder(Border.ALL, BorderLineStyle.HAIR)
        return wcf
    }
}
