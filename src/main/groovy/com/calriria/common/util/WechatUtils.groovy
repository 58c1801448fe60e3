/*
 * Obtains a WeChat official-account access token from the cgi-bin/token endpoint and caches it,
 * with its lifetime and fetch time, under keys suffixed by originalId. askToken serves the cached
 * token. It calls flushToken only when the token or its timestamp is missing, or when the elapsed
 * seconds reach the cached expires_in. flushToken throws when the response carries an errcode.
 */
package com.calriria.common.util

import java.text.SimpleDateFormat

import net.sf.json.JSONObject

class WechatUtils {


	/**
	 * 刷新授权token
	 * appid secret 都是公众号的参数
	 * @param originalId
	 * @param appid
	 * @param secret
	 * @return access_token
	 * @throws Exception
	 */
	public static String flushToken(String originalId, String appid, String secret) throws Exception
	{
		String url = PropertyUtils.getDefault("wechat.token.url") ?: "https://api.weixin.qq.com/cgi-bin/token"
		Map map = new HashMap()
		map.put("grant_type", "client_credential")

		map.put("appid", appid)

		map.put("secret", secret)

		String json = WebUtils.doGet(url,map)
		JSONObject jk = JSONObject.fromObject(json)
		Map m = new HashMap()
		if (jk.get("errcode")!=null) {
			LogUtil.logWarn("WechatUtils.flushToken(${appid}, ${originalId}) - ${jk.get("errcode")}-${jk.get("errmsg")}")
			throw new Exception(jk.get("errcode") + " - " + jk.get("errmsg"))
		}
		m.put("access_token", (String) jk.get("access_token"))

		m.put("expires_in", jk.get("expires_in").toString())
		CacheUtils.set("access_token_wechat" + originalId, m.get("access_token"))
		CacheUtils.set("expires_in_wechat" + originalId, m.get("expires_in"))
		// The fetch time is stored as a "yyyy-MM-dd HH:mm:ss" string, which askToken parses back
		// with the same pattern, so both patterns must stay identical.
		CacheUtils.set("access_token_date" + originalId, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
		return m.get("access_token")
	}

	public static String askToken(String originalId, String appid, String secret) throws Exception {
		String access_token_wechat = CacheUtils.get("access_token_wechat" + originalId)
		String access_token_date = CacheUtils.get("access_token_date" + originalId)
		String expires_in = CacheUtils.get("expires_in_wechat" + originalId)
		if ((access_token_wechat == null)
				|| (access_token_wechat.equals(""))
				|| (access_token_date == null)) {
			access_token_wechat = flushToken(originalId, appid, secret)
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
			Date oldDate = sdf.parse(access_token_date)
			Date newDate = new Date()
			// This is the number of whole seconds since the fetch; for example, a token fetched
			// 7000 seconds ago with expires_in 7200 is still served from the cache.
			long time = ((newDate.getTime() - oldDate.getTime()) / 1000)
			// refresh once the cached token has reached its lifetime
			if (time >= Integer.valueOf(expires_in)) {
				access_token_wechat = flushToken(originalId, appid, secret)
			}
		}
		return access_token_wechat
	}

}
