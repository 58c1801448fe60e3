/*
 * Holds application-wide constants and settings, some of them computed once when the class loads.
 * The static initializer first checks whether the Grails Metadata class can be loaded and sets
 * SYSTEM_TYPE to match. It then reads the package and app names either from Grails metadata or
 * from PropertyUtils defaults. Last, it loads the Redis and Kafka connection settings from the
 * default property map. Those settings can be re-read later through reloadProperties, while the
 * names and system type stay fixed.
 */
package com.calriria.common;

import com.calriria.common.util.PropertyUtils;

import grails.util.Metadata;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constants {

	/**
	 * The logger is not used by any code in this class.
	 */
	private static Logger log = LoggerFactory.getLogger(Constants.class);

    public static final String SERVICE_NAME_RETAIL = "retail";
    public static final String SERVICE_NAME_REST = "rest";
    public static final String SERVICE_NAME_OUT = "out";
    public static final String SERVICE_NAME_IC = "ic";
    public static final String SERVICE_NAME_JOB = "job";
    public static final String SERVICE_NAME_O2O = "o2o";
    public static final String SERVICE_NAME_O2O_OP = "o2o-op";
    public static final String SERVICE_NAME_CT = "ct";
    public static final String SERVICE_NAME_HZG = "hzg";
    public static final String SERVICE_NAME_POS = "pos";
    public static final String SERVICE_NAME_OP = "op";
	public static final String SERVICE_NAME_PORTAL = "portal";
	public static final String SERVICE_NAME_BS = "bs";
	public static final String SERVICE_NAME_ROUTER = "router";
	public static final String SERVICE_NAME_STORE="erp-store";

	public static final String GRAILS = "Grails";
	public static final String SPRING = "Spring";
	
	/**
	 * Set exactly once, by the static initializer, to either GRAILS or SPRING.
	 */
	public static String SYSTEM_TYPE;
	
	/**
	 * These four connection values are public and mutable, so readers see whatever the most recent
	 * load assigned. A field stays null if its key is absent.
	 */
	public static String REDIS_SENTINEL_CONNECT;
	public static String REDIS_REQUIREPASS;
	public static String KAFKA_ZOOKEEPER_CONNECT;
	public static String KAFKA_BROKER_CONNECT;
	public static String PACKAGE_NAME;
	public static String APP_NAME;
	
	static {
		boolean isGrails = false;
		try {
			// If the class cannot be found, the exception is swallowed and isGrails stays false,
			// so any runtime without Grails on the classpath falls back to SPRING.
			Class.forName("grails.util.Metadata");
			isGrails = true;
		} catch (Exception e) {
		}
		if (isGrails) {
			SYSTEM_TYPE = GRAILS;
		} else {
			SYSTEM_TYPE = SPRING;
		}
		
		if (GRAILS.equals(SYSTEM_TYPE)) {
			String packageName = null;
			String appName = null;
			try {
				// Any failure while reading the metadata sets both names to empty strings instead
				// of leaving them null.
				packageName = (String)Metadata.getCurrent().get("grails.codegen.defaultPackage");
				appName = (String)Metadata.getCurrent().get("info.app.name");
			} catch (Exception e) {
				e.printStackTrace();
				packageName = "";
				appName = "";
			}
			PACKAGE_NAME = packageName;
			APP_NAME = appName;
		} else {
			String packageName = null;
			String appName = null;
			try {
				// An IOException from PropertyUtils gives empty strings, the same fallback the
				// Grails branch uses.
				packageName = PropertyUtils.getDefault("package.name");
				appName = PropertyUtils.getDefault("app.name");
			} catch (IOException e) {
				e.printStackTrace();
				packageName = "";
				appName = "";
			}
			PACKAGE_NAME = packageName;
			APP_NAME = appName;
		}
		
		// This runs after the names are set. If loading throws, the four connection fields keep
		// their default null values.
		try {
			loadProperties();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * This method reads every value into a local first and assigns the static fields only at the
	 * end. If getDefault throws, the previously loaded values stay in place.
	 */
	private static void loadProperties() throws IOException {
		Map<String, String> propMap = PropertyUtils.getDefault();
		
		String redisSentinelConnect = null;
		String redisRequirepass = null;
		String kafkaZookeeperConnect = null;
		String kafkaBrokerConnect = null;
		// With a null map, all four locals stay null, but the password still gets its default two
		// lines below.
		if (propMap != null) {
			redisSentinelConnect = propMap.get("redis.sentinel.connect");
			redisRequirepass = propMap.get("redis.requirepass");
			kafkaZookeeperConnect = propMap.get("kafka.zookeeper.connect");
			kafkaBrokerConnect = propMap.get("kafka.broker.connect");
		}
		// isEmpty is true for both null and "". A missing or blank password therefore falls back
		// to the fixed string.
		if (StringUtils.isEmpty(redisRequirepass)) {
			redisRequirepass = "REDIS_PASSWORD_PLACEHOLDER";
		}
		
		REDIS_SENTINEL_CONNECT = redisSentinelConnect;
		REDIS_REQUIREPASS = redisRequirepass;
		KAFKA_ZOOKEEPER_CONNECT = kafkaZookeeperConnect;
		KAFKA_BROKER_CONNECT = kafkaBrokerConnect;
	}
	
	/**
	 * KafkaConsumer reads KAFKA_ZOOKEEPER_CONNECT each time it builds a connector. Calling this
	 * before KafkaUtils.restart lets the rebuilt connectors use new values.
	 */
	public static void reloadProperties() throws IOException {
		loadProperties();
	}
	
    public static final String HTTP_HEAD = "http://";
    public static final String HTTPS_HEAD = "https://";

    public static final String CHARSET_UTF8 = "UTF-8";
    public static final String CHARSET_GBK = "GBK";

    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String FORMAT_JSON = "json";
    public static final String FORMAT_XML = "xml";

    /**
     * User type codes. The values 5 and 6 are not assigned here.
     */
    public static final Integer USER_TYPE_GENERAL = 0;
    public static final Integer USER_TYPE_TENANT = 1;
    public static final Integer USER_TYPE_AGENT = 2;
    public static final Integer USER_TYPE_TENANT_EMPLOYEE = 3;
    public static final Integer USER_TYPE_OPERATION = 4;
    public static final Integer USER_TYPE_TENANT_HZG = 7;
    public static final Integer USER_TYPE_TENANT_EMPLOYEE_HZG = 8;
    

    public static final Integer USER_STATE_UNACTIVATED = 0;
    public static final Integer USER_STATE_ENABLED = 1;
    public static final Integer USER_STATE_DISABLED = 2;

    public static final String REST_RESULT_SUCCESS = "SUCCESS";
    public static final String REST_RESULT_FAILURE = "FAILURE";
    public static final String REST_RESULT_RESET = "RESET";

    public static final String RENDER_RESULT_VIEW = "view";
    public static final String RENDER_RESULT_JSON = "json";

    public static final String SECURITY_DEFAULT_PASSWORD = "0";

    public static final String SECURITY_GRANTED_AUTHORITY = "SECURITY_GRANTED_AUTHORITY";

    public static final int SYS_RES_STATUS_AVAILABLE = 0;
    public static final int SYS_RES_STATUS_UNAVAILABLE = 1;

    public static final int SYS_PRIVILEGE_IS_FREE = 1;
    public static final int SYS_PRIVILEGE_IS_NOT_FREE = 0;

    /**
     * Not final, so any code can switch this flag at runtime.
     */
    public static boolean LOG_PRINT = true;

    public static final String ROLE_DEFAULT = "ROLE_ANYONE";


    public static final String TENANT_EMPLOYEE_SEPARATOR = ":";

    public static final String POS_CHECK_STATUS_CHECK = "1"; //检查版本中
    public static final String POS_CHECK_STATUS_DATA = "2"; //检查数据中
    public static final String POS_CHECK_STATUS_NO_DATA = "3"; //检查数据无可下载

    public static final String POS_NEW_DATA = "true";
    public static final String POS_NO_NEW_DATA = "false";

    public static final String POS_DATA_CHECK = "check";
    public static final String POS_DATA_DOWNLOAD = "download";
    public static final String POS_DATA_UPLOAD = "upload";
    public static final String POS_DATA_REGISTER = "register";
    public static final String POS_DATA_CHANGE = "change";
    /**
     * Not final, so other code can change this value at runtime.
     */
    public static int POS_DATA_MAX_ROWS = 4;

    /**
     * Key prefixes for Redis entries, which are built by appending an identifier to the prefix.
     */
    public static final String POS_DATA_REDIS_PREFIX = "pos_data_";
    public static final String POS_ORDER_REDIS_PREFIX = "pos_order_";  //订单缓存
    public static final String POS_MESSAGE_REDIS_PREFIX = "pos_message_";
    public static final String POS_TABLE_REDIS_PREFIX = "pos_table_";  //桌位缓存

    public static final String CACHE_BIND_PREFIX = "bind_";
    public static final String USER_BIND_TYPE_EMAIL = "email";
    public static final String USER_BIND_TYPE_QQ = "qq";
    public static final String USER_BIND_TYPE_MOBILE = "mobile";
    public static final String USER_BIND_TYPE_WECHAT = "wechat";
    public static final String QQ_EMAIL_SUFFIX = "@qq.com";
    
    public static final String POS_MESSAGE_CODE_VERSION = "101";  //pos_message的version版本提示
    public static final String POS_MESSAGE_CODE_ORDER = "102";  //pos_message的order订单提示
    
    //关于角色的识别码
    public static final String ROLE_COLE_ADMIN = "01";  //管理员
    public static final String ROLE_COLE_CASHIER = "02"; //收银员
    
    /*系统发布环境*/
    public static final String DEPLOY_ENV_TEST = "test"; //测试环境
    public static final String DEPLOY_ENV_DEV = "dev"; //开发环境
    public static final String DEPLOY_ENV_WWW = "www"; //正式环境
    public static final String DEPLOY_ENV_BATE = "bate"; //公测环境
}
