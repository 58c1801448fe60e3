/*
 * Sets the HTTP response headers that make a browser download exported spreadsheet data as an
 * attachment. setHeader only reorders its arguments and delegates to the static
 * setFileDownloadHeader, which appends the extension, encodes the name for the browser and sets
 * the disposition and content type.
 */
package com.calriria.common.excle.exporter.jxl

import javax.servlet.http.HttpServletRequest
import javax.servlet.http.HttpServletResponse

import org.apache.commons.lang.StringUtils

class WebXlsTemplateExporter extends XlsTemplateExporter {

    def setHeader(HttpServletResponse response, HttpServletRequest request, String filename) {
        setFileDownloadHeader(request, response, filename)
    }

    /**
     * 数据导出到xls,下载时使用客户端自动匹配编码
     */
    static void setFileDownloadHeader(HttpServletRequest request, HttpServletResponse response, String fileName) {
        String userAgent = request.getHeader("USER-AGENT")
        try {
            fileName = fileName + ".xls"
            // Percent-encodes the name as UTF-8; URLEncoder turns a space into '+'.
            String finalFileName = java.net.URLEncoder.encode(fileName, "UTF-8")
            // Firefox instead gets the raw UTF-8 bytes read as ISO-8859-1; a null user agent
            // counts as not Firefox.
            if (StringUtils.contains(userAgent, "Firefox")) {
                // 火狐浏览器
                finalFileName = new String(fileName.getBytes("UTF-8"), "ISO8859-1")
            }
            response.setHeader("Content-Disposition", "attachment; filename=\"" + finalFileName + "\"")
            response.setHeader("Content-Type", "application/vnd.ms-excel")
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace()
        }
    }
}
