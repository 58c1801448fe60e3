/*
 * Names the keys under which user, tenant, verification-code, system and service-name values are
 * stored in the session. The class holds only string constants. Each value begins with an
 * underscore, and no two values are equal, so two values never share a slot.
 */
package com.calriria.common.util;

/**
 * session 中保存的属性key常量
 *
 */
public class SessionConstants {

    // 用户信息
    public static final String KEY_USER_ID                  = "_user_id";                   // 用户
    public static final String KEY_USER_NAME                = "_user_name";                 // 账户名称
    public static final String KEY_USER_TYPE                = "_user_type";                 // 用户类型
	/**
	 * The value keeps the camel-case inviteCode spelling, unlike the lower-case underscore style
	 * of its neighbours, so it must be matched exactly.
	 */
	public static final String KEY_USER_INVITECODE          = "_user_inviteCode";           // 邀请码
    public static final String KEY_SESSION_ID               = "_session_id";                // session_id
    public static final String KEY_USER_LOGIN_NAME          = "_user_login_name";           // 用户登录名
    public static final String KEY_USER_LOGIN_COUNT         = "_user_login_count";          // 登录次数
    public static final String KEY_USER_LAST_LOGIN_IP       = "_user_last_login_ip";        // 最近登录IP
    public static final String KEY_USER_LAST_LOGIN_TIME     = "_user_last_login_time";      // 最近登录时间
    public static final String KEY_USER_BIND_EMAIL          = "_user_bind_email";           // 是否绑定邮箱
    public static final String KEY_USER_BIND_QQ             = "_user_bind_qq";              // 是否绑定QQ
    public static final String KEY_USER_BIND_MOBILE         = "_user_bind_mobile";          // 是否绑定手机
    public static final String KEY_USER_BIND_WECHAT         = "_user_bind_wechat";          // 是否绑定微信

    // 商户信息
    public static final String KEY_TENANT_ID                = "_tenant_id";                 // 商户ID
    /**
     * Distinct from KEY_TENANT_AGEND_ID below although both carry the same agent-ID label; their
     * strings differ ("_agent_id" against "_tenant_agent_id"), so a value stored under one is not
     * found under the other.
     */
    public static final String KEY_AGENT_ID                = "_agent_id";                 // 代理商ID
    /**
     * The constant name spells AGEND while its value spells agent; callers must use the name as it
     * stands.
     */
    public static final String KEY_TENANT_AGEND_ID          = "_tenant_agent_id";           // 代理商ID
    public static final String KEY_TENANT_AGEND_NAME        = "_tenant_agent_name";         // 代理商名称
    public static final String KEY_TENANT_NAME              = "_tenant_name";               // 商户名称
    public static final String KEY_TENANT_CODE              = "_tenant_code";               // 商户code
    public static final String KEY_TENANT_CITY              = "_tenant_city";               // 商户所在城市
    public static final String KEY_TENANT_PROVINCE          = "_tenant_province";           // 商户所在省份
    public static final String KEY_TENANT_ADDRESS           = "_tenant_address";            // 商户所在地址
    public static final String KEY_TENANT_COUNTY            = "_tenant_county";             // 商户所在区
    /**
     * Kept in the tenant group although its value has no tenant prefix.
     */
    public static final String KEY_ORDER_ID                 = "_order_id";                  // 商户订单ID
    public static final String KEY_BRANCH_NAME              = "_branch_name";               // 分店名字
    public static final String KEY_BRANCH_ID                = "_branch_id";                 // 分店id
    public static final String KEY_BRANCH_TYPE              = "_branch_type";               // 分店类型
    public static final String KEY_TENANT_TIME              = "_tenant_time";               // 商户到期剩余时间
    public static final String KEY_TENANT_VERSION           = "_tenant_version";            // 商户可用版本
    public static final String KEY_TENANT_IMG               = "_tenant_img";                // 商户图标
    public static final String KEY_TENANT_AUTHORITY         = "_tenant_authority";          // 商户分店权限

    // 校验码相关
    public static final String KEY_USER_CHECK_CODE          = "_user_check_code";           // 校验码
    /**
     * These three keys together track mobile verification-code sending: a send count, the code
     * itself and the last send time.
     */
    public static final String KEY_MOBILE_AUTH_NUMBER       = "_mobile_auth_number";        // 发送次数
    public static final String KEY_MOBILE_AUTH_CODE         = "_mobile_auth_code";          // 发送编码
    public static final String KEY_MOBILE_AUTH_TIME         = "_mobile_auth_time";          // 上次发送时间

    // 系统信息
    public static final String KEY_MENU_TREE                = "_menu_tree";                 // 当前用户菜单树
    public static final String KEY_DEPLOY_ENV               = "_deploy_env";                // 部署环境
    public static final String KEY_PARTITION_CODE           = "_partition_code";            // 分区编码
    /**
     * The value ends with an underscore and is exactly the leading part of every
     * KEY_SERVICE_NAME_* value below, for example "_service_name_" + "op" gives
     * KEY_SERVICE_NAME_OP.
     */
    public static final String KEY_SERVICE_NAME             = "_service_name_";             // 服务名称
    /**
     * Also ends with an underscore, but no other key in this class starts with this value.
     */
    public static final String KEY_OUTSIDE_SERVICE_NAME             = "_outside_service_name_";             // 服务名称
    public static final String KEY_COMMON_SERVICE           = "_common_service";            // 商家token信息
    /**
     * Labelled as the back-end service domain; unlike the keys below, it does not use the
     * service-name prefix.
     */
    public static final String KEY_SERVICE_DOMAIN           = "_service_domain";            // 后台服务域名

    // 以下服务名称用于在session中存放的key
    public static final String KEY_SERVICE_NAME_OP          = "_service_name_op";
    public static final String KEY_SERVICE_NAME_BS          = "_service_name_bs";
    public static final String KEY_SERVICE_NAME_IC          = "_service_name_ic";
    public static final String KEY_SERVICE_NAME_PORTAL      = "_service_name_portal";
    /**
     * Not the same string as KEY_OUTSIDE_SERVICE_NAME; this one follows the KEY_SERVICE_NAME
     * prefix.
     */
    public static final String KEY_SERVICE_NAME_OUT         = "_service_name_out";
    public static final String KEY_SERVICE_NAME_ROUTER      = "_service_name_router";
    public static final String KEY_SERVICE_NAME_REST        = "_service_name_rest";
    public static final String KEY_SERVICE_NAME_O2O         = "_service_name_o2o";
    public static final String KEY_SERVICE_NAME_CT          = "_service_name_ct";
    public static final String KEY_SERVICE_NAME_POS         = "_service_name_pos";
    public static final String KEY_SERVICE_NAME_RETAIL      = "_service_name_retail";
    public static final String KEY_SERVICE_NAME_JOB         = "_service_name_job";
    /**
     * Last of the thirteen service-name keys.
     */
    public static final String KEY_SERVICE_NAME_HZG         = "_service_name_hzg";
}
