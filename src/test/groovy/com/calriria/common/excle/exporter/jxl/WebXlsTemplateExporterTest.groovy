/*
 * Drives WebXlsTemplateExporter the way a servlet controller would: setHeader with a mock request
 * and response, then doExport into the response's output stream, after which the bytes are parsed
 * back with jxl. The User-Agent header decides how the file name is encoded in
 * Content-Disposition.
 */
package com.calriria.common.excle.exporter.jxl

import jxl.Sheet
import jxl.Workbook
import org.junit.Test
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.mock.web.MockHttpServletResponse

class WebXlsTemplateExporterTest {

    /**
     * listMap key 1 puts a dropdown of the two values on column 1 of each sheet.
     */
    private final WebXlsTemplateExporter exporter = new WebXlsTemplateExporter(title: ['名称', '类型'] as String[], listMap: [1: ['甲', '乙']])
    private final MockHttpServletResponse response = new MockHttpServletResponse()

    private void setHeader(String agent) {
        MockHttpServletRequest request = new MockHttpServletRequest()
        request.addHeader('USER-AGENT', agent)
        exporter.setHeader(response, request, '报表 1')
    }

    @Test
    void aControllerSendsTheTemplateAsAnXlsAttachment() {
        setHeader('Mozilla/5.0 Chrome/120.0')
        exporter.doExport(response.outputStream, '商品', '客户')
        // A Chrome agent gets the name URL-encoded as UTF-8, the space as '+', with .xls appended.
        assert response.getHeader('Content-Disposition') == 'attachment; filename="%E6%8A%A5%E8%A1%A8+1.xls"'
        assert response.contentType == 'application/vnd.ms-excel'

        Workbook workbook = Workbook.getWorkbook(new ByteArrayInputStream(response.contentAsByteArray))
        assert workbook.sheetNames == ['商品', '客户'] as String[]
        Sheet sheet = workbook.getSheet(1)
        assert sheet.getRow(0)*.contents == ['名称', '类型']
        // jxl returns the validation list as one string; splitting on quotes, NUL and spaces
        // leaves just the entries.
        assert sheet.getCell(1, 1).cellFeatures.dataValidationList.tokenize('"\0 ') == ['甲', '乙']
    }

    @Test
    void firefoxGetsTheNameAsRawUtf8() {
        // Firefox gets the UTF-8 bytes of the name passed through as ISO-8859-1 characters, so the
        // header carries the raw bytes.
        String name = new String('报表 1.xls'.getBytes('UTF-8'), 'ISO8859-1')
        setHeader('Mozilla/5.0 Firefox/120.0')
        assert response.getHeader('Content-Disposition') == "attachment; filename=\"$name\"".toString()
    }
}
