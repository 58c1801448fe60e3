/*
 * Plain HTTP helpers: doGet appends the params, URL-encoded, as the query string and returns the
 * response body as UTF-8 text.
 */
package com.calriria.common.util

class WebUtils {

	static String doGet(String url, Map params) throws IOException {
		String query = params?.collect { k, v ->
			URLEncoder.encode(String.valueOf(k), "UTF-8") + "=" + URLEncoder.encode(String.valueOf(v), "UTF-8")
		}?.join("&")
		if (query) {
			url += (url.contains("?") ? "&" : "?") + query
		}
		return new URL(url).getText("UTF-8")
	}
}
