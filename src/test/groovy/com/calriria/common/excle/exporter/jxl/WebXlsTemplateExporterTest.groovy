package com.calriria.common.excle.exporter.jxl

import org.junit.Test
import org.springframework.mock.web.MockHttpServletRequest
import org.springframework.mock.web.MockHttpServletResponse

class WebXlsTemplateExporterTest {

    @Test
    void theDownloadHeadersEncodeTheNameForTheBrowser() {
        ['Mozilla/5.0 Chrome/120.0': 'attachment; filename="%E6%8A%A5%E8%A1%A8+1.xlsx".xls;',
         'Mozilla/5.0 Firefox/120.0': "attachment; filename=\"${new String('报表 1.xlsx'.getBytes('UTF-8'), 'ISO8859-1')}\".xls;"].each { agent, disposition ->
            MockHttpServletRequest request = new MockHttpServletRequest()
            request.addHeader('USER-AGENT', agent)
            MockHttpServletResponse response = new MockHttpServletResponse()
            new WebXlsTemplateExporter().setHeader(response, request, '报表 1')
            assert response.getHeader('Content-Disposition') == disposition.toString()
            assert response.contentType == 'application/vnd.ms-excel'
        }
    }
}
