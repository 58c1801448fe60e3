/*
 * Static helpers that format the current time as digit strings and dashed forms, turn date strings
 * into start-of-day or end-of-day Dates, read the host OS name and a MAC address from shell
 * command output, report online and login counts, and resolve base URLs for named services. URL
 * resolution first reads a connect property, chosen through s_map, and prefixes it with HTTP_HEAD.
 * Only when that is empty does getDomain search a cache hash by environment, service and partition
 * code. The static block fetches the session registry bean only on Grails and swallows any error,
 * so the registry may stay null and the login counts then return 0.
 */
package com.calriria.common.util

import com.calriria.common.Constants
import com.calriria.common.session.SaasSessionRegistryImpl

import grails.web.context.ServletContextHolder

import java.text.SimpleDateFormat

import org.apache.commons.lang.StringUtils
import org.apache.commons.lang.time.FastDateFormat
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.web.context.request.RequestContextHolder
import org.springframework.web.context.support.WebApplicationContextUtils

class Common {



	/**
	 * Stays null unless the static block's bean lookup succeeds; getLoginCount and
	 * getValidLoginCount check for null before using it.
	 */
	private static SaasSessionRegistryImpl sessionRegistry

	private static SimpleDateFormat year = new SimpleDateFormat("yyyy")
	private static SimpleDateFormat month = new SimpleDateFormat("MM")
	private static SimpleDateFormat day = new SimpleDateFormat("dd")
	private static SimpleDateFormat HH = new SimpleDateFormat("HH")
	private static SimpleDateFormat mm = new SimpleDateFormat("mm")
	private static SimpleDateFormat SSS = new SimpleDateFormat("SSS")
	// Shared by every request thread, so these are the thread-safe FastDateFormat
	private static FastDateFormat yMd = FastDateFormat.getInstance("yyyyMMdd")
	private static FastDateFormat secondFormat = FastDateFormat.getInstance("yyyyMMddHHmmss")
	private static FastDateFormat millisecondFormat = FastDateFormat.getInstance("yyyyMMddHHmmssSSS")
	
	
	private static Logger log= LoggerFactory.getLogger(Common.class)

	/**
	 * Changed only by the synchronized plusOnlineCount and minusOnlineCount; nothing bounds it, so
	 * more decrements than increments make it negative.
	 */
	private static int ONLINE_COUNT = 0

	/**
	 * Maps service-name constants to property keys; names missing from it fall back to serviceName
	 * + ".service.connect".
	 */
	private static Map<String, String> s_map = new HashMap<>()
	/**
	 * Prepended to the mapped property key, and only in getOutsideFromProperties.
	 */
	private static final String outside = "outside."

	static  {
		try {
			// Any exception from the context or bean lookup is caught and ignored, leaving
			// sessionRegistry null.
			if(Constants.GRAILS.equals(Constants.SYSTEM_TYPE)) {
				sessionRegistry = (SaasSessionRegistryImpl)WebApplicationContextUtils.getWebApplicationContext(ServletContextHolder.getServletContext()).getBean("sessionRegistry")
			}
		} catch(Exception e) {

		}

		// 获取服务器连接参数错误时，可查询该map是否有key存在
		s_map.put(Constants.SERVICE_NAME_RETAIL, "erp.retail.connect")
		s_map.put(Constants.SERVICE_NAME_REST, "jxc.service.connect")
		s_map.put(Constants.SERVICE_NAME_OUT, "http.service.connect")
		s_map.put(Constants.SERVICE_NAME_IC, "ic.service.connect")
		s_map.put(Constants.SERVICE_NAME_JOB, "job.service.connect")
		s_map.put(Constants.SERVICE_NAME_O2O_OP, "o2o.service.connect")
		s_map.put(Constants.SERVICE_NAME_O2O, "o2o.web.service.connect")
		s_map.put(Constants.SERVICE_NAME_CT, "o2o.wechat.service.connect")
		s_map.put(Constants.SERVICE_NAME_HZG, "o2o.wechatmanage.service.connect")
		s_map.put(Constants.SERVICE_NAME_POS, "pos.service.connect")
		s_map.put(Constants.SERVICE_NAME_OP, "saas.service.connect")
		s_map.put(Constants.SERVICE_NAME_PORTAL, "saas.portal.connect")
		s_map.put(Constants.SERVICE_NAME_BS, "webservice.connect")
		s_map.put(Constants.SERVICE_NAME_STORE, "erp.store.connect")
	}

	/**
	 * 获取Session唯一标识
	 * @return
	 */
	static String getSessionId() {
		return RequestContextHolder.currentRequestAttributes().getSessionId()
	}

	static String getNowCorrect2Second(){
		// Produces 14 digits: chars 0-3 are the year, 4-5 the month, 6-7 the day, 8-9 the hour,
		// 10-11 the minute and 12-13 the second; the methods below slice by these positions.
		return secondFormat.format(new Date())
	}
	static Integer getNowYear(){
		String now = getNowCorrect2Second()
		// Takes the first four digits of the 14-digit string, which hold the year.
		return Integer.valueOf(now.substring(0,4))
	}

	static String getNowCorrect2Millisecond(){
		return millisecondFormat.format(new Date())
	}

	static String getNowCorrect2SecondWithWord(){
		String now = getNowCorrect2Second()
		// Builds yyyy-MM-dd-HH:mm:ss; a dash, not a space, separates the day from the hour.
		return now.substring(0,4)+'-'+now.substring(4,6)+'-'+now.substring(6,8)+'-'+now.substring(8,10)+':'+now.substring(10,12)+':'+now.substring(12,14)
	}

	static String getNowCorrect2MillisecondWithWord(){
		String now = getNowCorrect2Millisecond()
		// Uses the 17-digit string but keeps only the first 14 digits, so the milliseconds are
		// dropped and a trailing space is added.
		return now.substring(0,4)+'-'+now.substring(4,6)+'-'+now.substring(6,8)+'-'+now.substring(8,10)+':'+now.substring(10,12)+':'+now.substring(12,14)+' '
	}


	static String getToday(){
		return yMd.format(new Date())
	}

	static String getTodayWithWord(){
		String today = getToday()
		// Turns the 8-digit yyyyMMdd string into yyyy-MM-dd; getTodayDBWithWord returns the same
		// text.
		return today.substring(0,4)+'-'+today.substring(4,6)+'-'+today.substring(6,8)
	}

	static String getTodayDBWithWord(){
		String today = getToday()
		return today.substring(0,4)+'-'+today.substring(4,6)+'-'+today.substring(6,8)
	}

	static Date getStringToDateStart(String dateString){
		Date date = new Date()
		// Appends midnight; if parsing fails, the message is printed and the Date created at the
		// top, the current moment, is returned.
		dateString = dateString + " 00:00:00"
		System.out.println(dateString)
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
			date = sdf.parse(dateString)
		}catch(Exception e){
			System.out.println(e.getMessage())
		}
		return date
	}

	static Date getStringToDateEnd(String dateString){
		Date date = new Date()
		// Appends the last second of the day; on a parse failure it likewise returns the current
		// moment.
		dateString = dateString + " 23:59:59"
		System.out.println(dateString)
		try{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
			date = sdf.parse(dateString)
		}catch(Exception e){
			System.out.println(e.getMessage())
		}
		return date
	}

	static String getGUID() {
		return UUID.randomUUID().toString()
	}

	/**
	 * 获取localhost操作系统
	 * @return osName 操作系统名称
	 */
	static String getOsName() {
		return System.getProperty("os.name")
	}

	/**
	 * 取得MAC地址
	 * @return macAddress MAC地址
	 */
	static String getMACAddress(){
		String address = ""
		String os = getOsName()

		// 全操作系统的Windows和Linux的服务器操作系统并且只有一个网卡
		if (os.startsWith("Windows")) {
			try {
				String command = "cmd.exe /c ipconfig /all"
				Process p = Runtime.getRuntime().exec(command)
				InputStream is = p.getInputStream()
				InputStreamReader iReader = new InputStreamReader(is , "GBK")
				BufferedReader br = new BufferedReader(iReader)
				String line = null
				while((line = br.readLine()) != null){
					if(line.indexOf("Physical Address") > 0 || line.indexOf("物理地址") > 0){
						int index = line.indexOf(":")
						index += 2
						address = line.substring(index)
						break
					}
				}
				br.close()
			}catch (IOException e){
			}
		}else if(os.startsWith("Linux")){
			// Takes the address after "HWaddr" (older ifconfig) or "ether" (net-tools 2.x) on the
			// first line that has one; on other operating systems, or with no match or an
			// IOException, the result stays empty.
			String command = "/bin/sh -c ifconfig -a"
			Process p = null
			try {
				p = Runtime.getRuntime().exec(command)
				BufferedReader br = new BufferedReader(
						new InputStreamReader(p.getInputStream()))
				String line = null
				while ((line = br.readLine()) != null) {
					java.util.regex.Matcher matcher = line =~ /(?:HWaddr|ether)\s+(\S+)/
					if (matcher.find()) {
						address = matcher.group(1)
						break
					}
				}
				br.close()
			} catch (IOException e) {
			}
		}
		// Removes the leading space left after the colon, and any line-end spaces.
		address = address.trim()
		return address
	}
	
	/**
	 * 获取线上访问人数(未托管业务session)
	 * @return 访问人数
	 */
	static int getOnlineCount(){
		return ONLINE_COUNT
	}

	/**
	 * 获取登录人数(托管业务session)
	 * @return 登录人数
	 */
	static int getLoginCount(){
		if(null != sessionRegistry){
			// Counts every session, so one principal with two sessions counts twice;
			// getValidLoginCount counts principals instead.
			return sessionRegistry.getAllSessions().size()
		}
		return 0
	}


	/**
	 * 获取登录人数（去重）
	 * @return 登录人数
	 */
	static int getValidLoginCount(){
		if(null != sessionRegistry){
			return sessionRegistry.getAllPrincipals().size()
		}
		return 0
	}

	/**
	 * 累加在线人数
	 */
	static synchronized void plusOnlineCount() {
		ONLINE_COUNT ++
	}
	/**
	 * 减少在线人数
	 */
	static synchronized void minusOnlineCount() {
		ONLINE_COUNT --
	}

	/**
	 * 
	 * @return sessionRegistry
	 */
	static SaasSessionRegistryImpl getSessionRegistry() {
		return sessionRegistry
	}

	/**
	 * 获取指定服务名称的域名
	 * @param serviceName
	 * @param partitionCode
	 * @return
	 */
	static String getServiceDomain(String serviceName, String partitionCode = null) {
		String domain = null

		// Exceptions are logged and swallowed, so callers get null or whatever domain was set
		// before the failure.
		try {
			domain = getFromProperties(serviceName)
			if(StringUtils.isEmpty(domain)) {
				// 获取全域名
				domain = getDomain(SessionConstants.KEY_SERVICE_NAME, serviceName, partitionCode)
			}
		} catch (Exception e) {
			LogUtil.logError("Common.getServiceDomain(" + serviceName + ") - " + e.getMessage())
		}

		return domain
	}

	/**
	 * 获取指定服务名称的域名（外部服务地址）
	 * @param serviceName
	 * @param partitionCode
	 * @return
	 */
	static String getOutsideServiceDomain(String serviceName, String partitionCode = null) {
		String domain = null

		try {
			// Same flow as getServiceDomain, but properties carry the outside prefix and the cache
			// field uses KEY_OUTSIDE_SERVICE_NAME.
			domain = getOutsideFromProperties(serviceName)
			if(StringUtils.isEmpty(domain)) {
				// 获取全域名
				domain = getDomain(SessionConstants.KEY_OUTSIDE_SERVICE_NAME, serviceName, partitionCode)
			}
		} catch (Exception e) {
			LogUtil.logError("Common.getOutsideServiceDomain(" + serviceName + ") - " + e.getMessage())
		}

		return domain
	}
	
	private static String getFromProperties(String serviceName) {
		String connect = null
		String domain = null
	
		// For SERVICE_NAME_REST the key is "jxc.service.connect"; for an unmapped "abc" it is
		// "abc.service.connect". A non-empty value becomes HTTP_HEAD + value, and an empty one
		// leaves null.
		if(s_map.containsKey(serviceName)) {
			connect = PropertyUtils.getDefault(s_map.get(serviceName))
		} else {
			// 如果map中没有配置，则按照规则配置
			connect = PropertyUtils.getDefault(serviceName + ".service.connect")
		}
	
		if(StringUtils.isNotEmpty(connect)) {
			domain = Constants.HTTP_HEAD + connect
		}
		
		return domain
	}

	private static String getOutsideFromProperties(String serviceName) {
		String connect = null
		String domain = null
	
		// Only mapped names get the outside prefix; unmapped names read the same key as
		// getFromProperties.
		if(s_map.containsKey(serviceName)) {
			connect = PropertyUtils.getDefault(outside + s_map.get(serviceName))
		} else {
			// 如果map中没有配置，则按照规则配置
			connect = PropertyUtils.getDefault(serviceName + ".service.connect")
		}
	
		if(StringUtils.isNotEmpty(connect)) {
			domain = Constants.HTTP_HEAD + connect
		}
		
		return domain
	}

	/**
	 * Looks up hash KEY_SERVICE_DOMAIN using field key + env + "_" + serviceName, adding "_" +
	 * partition code where needed; the first non-empty result wins.
	 */
	private static String getDomain(String key, String serviceName, String partitionCode) {
		if(serviceName != null) {
			serviceName = serviceName.trim()
		}
		if(partitionCode != null) {
			partitionCode = partitionCode.trim()
		}
		
		String domain = null
		String env = PropertyUtils.getDefault("deploy.env")

		// An empty deploy.env falls back to DEPLOY_ENV_DEV, so the fields are always built with
		// some environment part.
		if(StringUtils.isEmpty(env)) {
			env = Constants.DEPLOY_ENV_DEV
		}
		// The caller's partition code is tried before the plain field.
		if(StringUtils.isNotEmpty(partitionCode)) {
			// 带入机构号直接取址（如果取不到则继续使用通用配置） - 便于基础服务(用户/机构/商户)跨单位获取
			domain = CacheUtils.hget(SessionConstants.KEY_SERVICE_DOMAIN, key + env + "_" + serviceName + "_" + partitionCode)
		}
		if(StringUtils.isEmpty(domain)) {
			domain = CacheUtils.hget(SessionConstants.KEY_SERVICE_DOMAIN, key + env + "_" + serviceName)
		}
		
		// 使用系统中配置的机构号
		String code = PropertyUtils.getDefault("partition.code")
		// The configured partition.code is tried last, even when the caller gave a different code.
		if(StringUtils.isEmpty(domain) && StringUtils.isNotEmpty(code)) {
			domain = CacheUtils.hget(SessionConstants.KEY_SERVICE_DOMAIN, key + env + "_" + serviceName + "_" + code)
		}

		// 如果当前环境为部署环境，找不到该环境相对应的地址，则看生产环境是否有地址存在（一般用于上线前调试）
		if(StringUtils.isEmpty(domain) && Constants.DEPLOY_ENV_BATE.equals(env)) {
			env = Constants.DEPLOY_ENV_WWW
			
			if(StringUtils.isNotEmpty(partitionCode)) {
				domain = CacheUtils.hget(SessionConstants.KEY_SERVICE_DOMAIN, key + env + "_" + serviceName + "_" + partitionCode)
			}
			if(StringUtils.isEmpty(domain)) {
				domain = CacheUtils.hget(SessionConstants.KEY_SERVICE_DOMAIN, key + env + "_" + serviceName)
			}
			
			// 使用系统中配置的机构号
			if(StringUtils.isEmpty(domain) && StringUtils.isNotEmpty(code)) {
				domain = CacheUtils.hget(SessionConstants.KEY_SERVICE_DOMAIN, key + env + "_" + serviceName + "_" + code)
			}
		}
		
		return domain
	}

}
