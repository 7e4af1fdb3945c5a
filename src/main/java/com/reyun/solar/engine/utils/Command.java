/*
 * Holds the SDK's shared constants, grouped into nested classes by use: preset event names, result
 * and error codes, report and database limits, HTTP header and method names, log and error texts,
 * network states, server domains with request paths, and the keys of locally stored values. Every
 * field is static final, so nothing here holds state. Other classes read these values directly.
 * CheckUtil logs DebugMessage and ErrorMessage texts, DomainNameManagement ends each domain with a
 * slash so a Request path can follow it, and GooglePlayServicesClient writes SPKEY entries.
 */
package com.reyun.solar.engine.utils;

public class Command {

    public static final String STAT_USER_ID                                               = "<STAT_USER_ID>";
    public static final String STAT_US_APPKEY                                             = "<STAT_US_APPKEY>";
    public static final String STAT_CN_APPKEY                                             = "<STAT_CN_APPKEY>";

    /**
     * Name of the single application-start event. Unlike the preset names from _applicationClick
     * to _diversion_service, it has no leading underscore.
     */
    public static final String TRACK_EVENT_NAME_APPLICATION_START_SINGLE                  = "track_event_name_application_start_single";
    /**
     * The names from here through _diversion_service begin with an underscore, the same prefix
     * CheckUtil drops from user-supplied property keys.
     */
    public static final String TRACK_EVENT_NAME_APPLICATION_CLICK                         = "_applicationClick";
    public static final String TRACK_EVENT_NAME_APP_START                                 = "_appStart";
    public static final String TRACK_EVENT_NAME_APP_REGISTER                              = "_appReg";
    public static final String TRACK_EVENT_NAME_APP_LOGIN                                 = "_appLogin";
    public static final String TRACK_EVENT_NAME_APP_ORDER                                 = "_appOrder";
    public static final String TRACK_EVENT_NAME_APP_PURCHASE                              = "_appPur";
    public static final String TRACK_EVENT_NAME_APP_CLICK                                 = "_appClick";
    public static final String TRACK_EVENT_NAME_APP_IMPRESSION                            = "_appImp";
    public static final String TRACK_EVENT_NAME_APP_VIEW_SCREEN                           = "_appViewScreen";
    public static final String TRACK_EVENT_NAME_APP_CRASH                                 = "_appCrash";
    public static final String TRACK_EVENT_NAME_APP_ATTR                                  = "_appAttr";
    public static final String TRACK_EVENT_NAME_ABTESTING_SHUNT                           = "_abtesting_shunt";
    public static final String TRACK_EVENT_NAME_DELETE                                    = "_delete";
    public static final String TRACK_EVENT_NAME_APP_INSTALL                               = "_appInstall";
    public static final String TRACK_EVENT_NAME_APP_END                                   = "_appEnd";
    public static final String TRACK_EVENT_NAME_DIVERSION_SERVICE                         = "_diversion_service";
    /**
     * custom_event and timer_event carry no underscore, like the application-start name above.
     */
    public static final String TRACK_EVENT_NAME_CUSTOM_EVENT                              = "custom_event";
    public static final String TRACK_EVENT_NAME_TIMER_EVENT                               = "timer_event";

    /**
     * Internal event names for request cost and log records, kept apart from the underscore group.
     */
    public static final String TRACK_EVENT_NAME_REQUEST_COST                              = "sdkRCRequestCost";
    public static final String TRACK_EVENT_NAME_SESDK_RECORD_LOG                          = "sesdk_record_log";

    public static class CODE {
        /**
         * Negative values, so they never overlap a real HTTP status. Each has a matching text in
         * ErrorMessage: RESPONSE_NULL, RESPONSE_OKHTTP and RESPONSE_IO.
         */
        public static final int RESPONSE_NULL_CODE            = -1;
        public static final int RESPONSE_OKHTTP_CODE          = -2;
        public static final int RESPONSE_IO_ERROR_CODE        = -3;
    }

    public static class Attribution{
        /**
         * Codes run from 1001 to 1004, apart from both the negative CODE values and HTTP statuses.
         */
        public final static int NETWORK_ERROR                                       = 1001;  //网络异常，不进行归因
        public final static int EXCEED_RETRY_TIMES                                  = 1002;  //归因请求超过上限次数
        public final static int ATTR_FREQUENT_REQUEST                               = 1003;  //归因请求频繁
        public final static int EXCEED_ATTR_DEADLINE                                = 1004;  //超出归因上传的有效期
    }

    /**
     * Zero, the same as the real-time task interval below.
     */
    public static final int DEFAULT_TRACK_EVENT_REPORT_TIMEOUT                      = 0;  //事件上报时间间隔

    public static final int REPORT_MAX_REPORT_TASK_TIMEOUT_REAL_TIME                = 0; // 实时模式下，最大间隔任务时间 s
    /**
     * Set to 30000, the same as the read and write timeouts below. Request.SE_REQUEST_TIMEOUT is
     * twice this, at 60 * 1000 = 60000.
     */
    public static final int REPORT_CONNECTION_TIMEOUT_DEFAULT                       = 30000; //包报上传连接时间
    /**
     * With a batch size of 1, real-time mode sends each event in its own package.
     */
    public static final int REPORT_MAX_EVENTS_SIZE_REAL_TIME                        = 1;  //单包上传最大事件数目，实时上传为1

    public static final int REPORT_READ_TIMEOUT_DEFAULT                             = 30000; //包报上传读数据时间
    public static final int REPORT_WRITE_TIMEOUT_DEFAULT                            = 30000; //包报上传写数据时间

    public static final int REPORT_MAX_RETRY_COUNT_DEFAULT                          = 1; //包报上传次数


    /**
     * The scheme prefixes include the colon and both slashes, so a host name can follow directly.
     * The test domains in Request start with the first and the official ones with the second.
     */
    public static final String HTTP                                                 = "http://";
    public static final String HTTPS                                                = "https://";

    /**
     * 1000 equals DB.RECORDLOG_DB_MAX_SIZE and is a tenth of DB.DB_MAX_SIZE.
     */
    public static final int REPORT_MAX_EVENTS_CACHE_SIZE                            = 1000;//单包事件上传最大值

    public static class DB {
        /**
         * Three separate caps: remote config 100000, events 10000 and record logs 1000. Each cap
         * is ten times the next smaller one.
         */
        public static final int DB_MAX_SIZE                 = 10000;
        public static final int RECORDLOG_DB_MAX_SIZE       = 1000;
        public static final int DB_RC_MAX_SIZE              = 100000;

        /**
         * These texts are logged exactly as written, so log searches must use the same spelling,
         * including the doubled spaces in some of them.
         */
        public static final String TABLE_CREATE_FAILED                  = "event table create failed";
        public static final String FIND_ONE_FAILED                      = "find event data failed";
        public static final String FIND_ALL_FAILED                      = "find event data by state failed";
        public static final String FIND_ALL_RECORD_LOG_FAILED           = "find record log data by state failed";
        public static final String FIND_AND_DELETE_FAILED               = "find event nums and delete failed";
        public static final String FIND_AND_DELETE_RECORD_LOG_FAILED    = "find record log nums and delete failed";
        public static final String FIND_RC_AND_DELETE_FAILED            = "find remote config nums and delete failed";
        public static final String UDATE_EVENT_FAILED                   = "update event db failed";
        public static final String UDATE_RECORD_LOG_FAILED              = "update  record log db failed";
        public static final String UDATE_REMOTE_CONFIG_FAILED           = "update remote config db failed";
        public static final String REMOVE_EVENT_FAILED                  = "remove event from db failed";
        public static final String REMOVE_RECORD_LOG_FAILED             = "remove  record log from db failed";
        public static final String REMOVE_REMOTE_CONFIG_FAILED          = "remove remote config from db failed";
        public static final String INSERT_EVENT_FAILED                  = "insert event to db failed";
        public static final String INSERT_RECORD_LOG_FAILED             = "insert recordlog to db failed";
        public static final String INSERT_REMOTE_CONFIG_FAILED          = "insert remote config to db failed";
        public static final String CONTEXT_IS_NULL                      = "database init falied,context is null";
        public static final String APPINSTALL_INSERT_SUCCESS            = "_appInstall event insert success";
    }

    /**
     * DEFAULT_CONTENT_TYPE_JSON names the same charset as UTF_8, so the two agree on body
     * encoding.
     */
    public static class HTTPHEADER {
        public static final String ACCEPT_ENCODING              = "Accept-Encoding";
        public static final String CONTENT_TYPE                 = "Content-Type";
        public static final String UTF_8                        = "UTF-8";
        public static final String DEFAULT_CONTENT_TYPE_JSON    = "application/json; charset=UTF-8";
    }

    /**
     * Only POST and GET are defined as request methods.
     */
    public static class METHOD {
        public static final String POST       = "POST";
        public static final String GET        = "GET";
    }

    /**
     * LIBS_ANDROID, PLATFORM_ANDROID and ANDROID_PHONE are all 1, so their value alone cannot tell
     * them apart. ANDROID_PHONE and ANDROID_TABLET are the two device-type values, 1 and 2.
     */
    public static class Common {
        public static final int LIBS_ANDROID                = 1;
        public static final int PLATFORM_ANDROID            = 1;
        public static final int ANDROID_PHONE               = 1;
        public static final int ANDROID_TABLET              = 2;
        /**
         * A string value, unlike the int codes above it in this class.
         */
        public static final String SOURCE_TYPE              = "sdk";
        public static final String UMENG_CHANNEL            = "UMENG_CHANNEL";
        public static final String APPINSTALL_SEND_SUCCESS  = "appinstall_send_success";
    }

    public static class DebugMessage {
        /**
         * CheckUtil logs CANNOT_STARTWITH_UNDERSCORE when it drops a property key,
         * PRESETEVENTPROPERTIES_CANNOT_BE_NULL through the Global logger, and
         * SUPERPROPERTIES_KEY_CANNOT_BE_NULL for an empty key.
         */
        public static final String EVENTNAME_CANNOT_BE_NULL                       = "eventname cannot be null";
        public static final String CANNOT_STARTWITH_UNDERSCORE                    = "properties cannot start with an underscore";
        public static final String CURRENCYTYPE_CANNOT_BE_NULL                    = "currencytype cannot be null";
        public static final String ORDERID_CANNOT_BE_NULL                         = "orderid cannot be null";
        public static final String ADPLATFORM_CANNOT_BE_NULL                      = "adplatform cannot be null";
        public static final String ADNETWORKADID_CANNOT_BE_NULL                   = "adnetworkadid cannot be null";
        public static final String SUPERPROPERTIES_KEY_CANNOT_BE_NULL             = "superproperties key cannot be null";
        public static final String PRESETEVENTPROPERTIES_CANNOT_BE_NULL           = "preset event properties cannot be null";
        public static final String DEBUG_MESSAGE_REPORT_SUCCESS                                     = "event report success!";
        /**
         * Names the same permission string as Permission.P_ACCESS_NETWORK_STATE, so a change to
         * one needs the same change to the other.
         */
        public static final String DEBUG_MESSAGE_NETWORK_STATE                 = "请在AndroidManifest.xml文件注册权限android.permission.ACCESS_NETWORK_STATE";
        public static final String DATA_IS_CLEAR = "db data is clear";
    }

    public static class ErrorMessage {
        public static final String ERROR_MESSAGE_ID_IS_EMPTY                      = "advertiserID appID userId or token can not be empty";
        public static final String ERROR_MESSAGE_CALL_INITIALIZE_MORE_TIMES       = "Please do not call init repeatedly";
        /**
         * Logged by both CheckUtil.isInit and CheckUtil.isInitWithReturnValue when the init flag
         * is false.
         */
        public static final String ERROR_MESSAGE_INIT_SDK_FRIST                   = "please initialize the SDK first";
        /**
         * Logged by CheckUtil.checkContext for a null context.
         */
        public static final String ERROR_MESSAGE_CONTEXT_IS_NULL                   = "context can not be null";
        /**
         * The limit of 128 in this text equals CheckUtil.MAX_ID_LENGTH. If the limit changes,
         * update both.
         */
        public static final String ERROR_MESSAGE_ILLEGAL_LENGTH                   = "The length of visitorID or accountID cannot exceed 128 characters! ";
        public static final String ERROR_MESSAGE_RULE_DOMAIN_NAME_IS_UNAPPROVED   = "rule domainname is unapproved";
        public static final String ERROR_MESSAGE_DOMAIN_NAME_IS_UNAPPROVED        = "domainname is unapproved";
        public static final String BODY_RESULT_IS_EMPTY                           = "body result is empty";
        public static final String HTTP_RESPONSE_IS_NULL                          = "http response is null";
        /**
         * TIMEOUT_ERROR and BODY_LENGTH_ERROR state their rule in the text: a timeout or body
         * length of zero or less is refused.
         */
        public static final String TIMEOUT_ERROR                                  = "The http timeout must be > 0";
        public static final String BODY_LENGTH_ERROR                              = "request body length must be > 0";
        public static final String HTTP_REQUEST_NULL                              = "The request argument is null";
        public static final String DISTINCTID_CREATE_FAILED                       = "distinctid create failed";
        public static final String SETTING_REQUEST_IS_NULL                        = "get setting request is null";
        public static final String GET_HMAC_FAILED                                = "get hmac failed";
        public static final String SAVE_TO_CACHE_FAILED                           = "save to cache failed";
        public static final String RESPONSE_BODY_IS_NULL                          = "response body is null";
        public static final String NO_NETWORK                                     = "没有网络连接";
        public static final String DATA_OBJECT_IS_NULL                            = "data object is null";
        public static final String DATA_OBJECT_NO_DATA                            = "data object no data";
        public static final String DATA_OBJECT_NO_STATUS                          = "data object no status";
        /**
         * RESPONSE_NULL, RESPONSE_OKHTTP and RESPONSE_IO are the texts for CODE values -1, -2 and
         * -3.
         */
        public static final String RESPONSE_NULL                                  = "Error,response is null";
        public static final String RESPONSE_OKHTTP                                = "Error,okhttp is null";
        public static final String RESPONSE_IO                                    = "Error,IO exception";
        public static final String SDCARD_INFO_READ_FAILED                        = "Failed to read configuration information (does not affect main business)";
        /**
         * Contains a %s placeholder for the HTTP status and is filled with String.format. For
         * status 500 the text ends in "http code is 500".
         */
        public static final String REPORT_EVENT_FAILED                            = "report event failed,http code is %s";
        public static final String TRACKEVENT_IS_NULL                             = "trackEvent is null";
    }



    public static class User {
      /**
       * Operation names for user-property calls, kept as plain strings.
       */
      public static final String  USER_ADD = "userAdd";
      public static final String  USER_DELETE_BY_ACCOUNTID = "userDeleteByAccountId";
      public static final String  USER_DELETE_BY_VISITORID = "userDeleteByVisitorId";
      public static final String  USER_UPDATE = "userUpdate";
      public static final String  USER_APPEND = "userAppend";
      public static final String  USER_UNSET  = "userUnset";
      public static final String  USER_INIT   = "userInit";
    }

    public static class File {
        public static final String  FILE_EDITING = "SE_EDITING";
    }

    public static class Tips {
        /**
         * The text logged after a successful init.
         */
        public static final String INIT_SUCCESS       = "solar engine SDK init success!";
    }

    public static class NetState {
        public static final String NETWORK_CAN_NOT_USE             = "network is can not use";
        /**
         * Values are not ordered by speed: 0 means no connection, 1 unknown, 2 to 5 the cellular
         * generation (a 4G link is 4) and 9 Wi-Fi. No constant takes 6 to 8.
         */
        public static final int UNCONNECTED               = 0;
        public static final int NETWORK_2G                = 2;
        public static final int NETWORK_3G                = 3;
        public static final int NETWORK_4G                = 4;
        public static final int NETWORK_5G                = 5;
        public static final int WIFI                      = 9;
        public static final int UNKNOWN                   = 1;
    }

    public static class Permission {
        /**
         * The permission the DebugMessage.DEBUG_MESSAGE_NETWORK_STATE text asks the app to
         * declare.
         */
        public static final String P_ACCESS_NETWORK_STATE = "android.permission.ACCESS_NETWORK_STATE";
    }

    /**
     * Every domain here ends with a slash and no path starts with one, so domain plus path gives
     * exactly one slash, for example a settings domain followed by rule/config/global/info. Test
     * domains use plain http, official ones https. SYS_RC_OFFICIAL_DOMAIN holds the same value as
     * SYS_SETTING_CN_DOMAIN, and SE_REQUEST_TIMEOUT is 60 * 1000 = 60000.
     */
    public static class Request {
        
        /**
         * 请求超时时间
         */
        public static final int SE_REQUEST_TIMEOUT = 60 * 1000;


        // 官方地址
        //CN
        // 获取设置api
        public static final String SYS_SETTING_CN_DOMAIN      = "https://rule.sdk-host.example/";
        // 远程配置api
        public static final String SYS_RC_OFFICIAL_DOMAIN     = "https://rule.sdk-host.example/";
        // US
        // 获取设置api
        public static final String SYS_SETTING_US_DOMAIN     = "https://vg-rule.sdk-host.example/";
        // 事件上报API
        public static final String SYS_OFFICIAL_US_DOMAIN     = "https://vg-api-receiver.sdk-host.example/";
        // 测试地址
        public static final String SYS_TEST_DOMAIN            = "http://test.sdk-host.example/";
        // 这是 RC测试环境的链接地址
        public static final String SYS_RC_TEST_DOMAIN         = "http://test5.sdk-host.example/";

        // 这是 Setting测试环境的链接地址
        public static final String SYS_SETTING_TEST       = "http://test4.sdk-host.example/";

        // 线上环境
        public static final String SYS_OFFICIAL_DOMAIN        = "https://api-receiver.sdk-host.example/";

    
        //获取归因结果 服务器地址
        public static final String SYS_GET_ATT                = "receiver/api/sdk/attr";
        //上传事件 服务器地址          
        public static final String SYS_REPORT_EVENT           = "datareceiver/receive/v1/api";
        //调试模式上传事件 服务器地址
        public static final Object DEBUG_REPORT_EVENT           = "datareceiver/receive/v1/debugApi";
        //获取SDK配置信息地址         
        public static final String SYS_GET_SETTING            = "rule/config/global/info";
        

    }

    /**
     * Keys for values saved through SPUtils. Renaming a key leaves any value already stored under
     * the old name unreachable on devices where it was saved.
     */
    public static class SPKEY {
        public static final String SOLAR_ENGINE_SP          = "solar_engine_sp";
        public static final String CURRENT_DATE              = "current_date";
        public static final String FIRST_ACTIVATION_TIME                         = "first_activation_time"; //首次安装激活时间
        public static final String INSTALL_VERSION                               = "install_version";       //安装时的版本号
        public static final String INSTALL_SEND                               = "install_send";       //appinstall 是否发生过；true：发生过
        public static final String INSTALL_INSERT                               = "install_insert";       //appinstall 是否插入缓存；true：插入过
        public static final String INSTALL_STATE                               = "install_state";       // 用于记录appInstall事件的状态，true 缓存成功，可以发送事件；false 不可发送
        public static final String IS_TRACK_APP_INSTALL                               = "is_track_appinstall";       // 是否关闭SE自动采集的 _appInstalll 事件。true，计入安装；false,不计入安装
        public static final String GOOGLE_PLAY_INSTANT                               = "google_play_instant";       // 用于区分GP/即时应用辅助工具
        public static final String INSTALL_BEGIN_TIMESTAMP_SECONDS                               = "install_begin_timestamp_seconds";       // 记录GP以秒为单位的安装时间
        public static final String REFERRER_CLICK_TIMESTAMP_SECONDS                               = "referrer_click_timestamp_seconds";       // 记录GP以秒为单位的点击时间
        public static final String INSTALL_BEGIN_TIMESTAMP_SERVER_SECONDS                               = "install_begin_timestamp_server_seconds";       // 记录GP以秒为单位的服务器安装时间
        public static final String REFERRER_CLICK_TIMESTAMP_SERVER_SECONDS                               = "referrer_click_timestamp_server_seconds";       // 记录GP以秒为单位的服务器时间
        public static final String VISITOR_ID                               = "visitor_id";    //访客ID
        public static final String ACCOUNT_ID                               = "account_id";    //用户ID
        public static final String DISTINCTID_TYPE                            = "distinct_id_type";    //DISTINCTID 类型，0 VISITORID 1 ACCOUNTID
        public static final String DISTINCTID                               = "distinct_id";    //DISTINCTID
        public static final String ATTRIBUTION_CACHE                               = "attribution_cache";    //是否缓存成功归因结果
        public static final String ANDROID_ID                               = "android_id";    //设备号
        /**
         * GooglePlayServicesClient writes an empty string here whenever its ad id lookup fails
         * after the main-thread check.
         */
        public static final String ADID                               = "adid";    //googleplay上传的adid
        public static final String VERSION_CODE                               = "version_code";    //本地保存的SDK版本号
        public static final String VERSION_NAME                               = "version_name";    //本地保存的SDK版本名称
        public static final String DEVICE_MODLE                               = "device_modle";    //本地保存的设备型号
        public static final String MANUFACTURER                               = "manufacturer";    //本地保存的生产厂家
        public static final String LOG_COUNT                                        ="log_count";           //日志落地数量
        /**
         * Set to true by GooglePlayServicesClient on each failure path, together with an empty
         * ADID. A stored true alone therefore does not mean a real id was saved.
         */
        public static final String IS_SAVE_ADID                                        ="is_save_adid";           //是否已经保存google_play的adid；true：保存过
        public static final String IS_SAVE_INSTALLREFERRER                              = "is_save_installreferrer";           //是否已经保存google_play的installreferrer；true：保存过
        public static final String INSTALL_REFERRER                                        ="install_referrer";           //install_referrer的参数
        public static final String IS_CLEAR_RC_CACHE                                        ="is_clear_rc_cache";           //是否已经清理过RC缓存
        public static final String RECIEVER_RESULT                                        ="reciever_result";           //匹配接收结果
        public static final String SETTING_DATA                                        ="setting_data";           //接收SETTING数据
        /**
         * The only key written in upper case. Stored values are looked up by this exact text.
         */
        public static final String SP_UUID                                        ="UUID";
        public static final String ATTRIBUTION_REQUEST_TIMES                                        ="attribution_request_times";           //归因请求次数
        public static final String ATTRIBUTION_FAILED_TIME                                        ="attribution_failed_time";           //归因首次失败时间
        public static final String ATTRIBUTION_RETRY_TIMES                                        ="attribution_retry_times";           //归因重试次数
        public static final String ATTRIBUTION_RECORD_DAYTIME                                        ="attribution_record_daytime";           //每天允许请求的时间段
        /**
         * FRIST_DAY_START_TIME and IS_FRIST_DAY keep this spelling in their stored key text, so
         * changing it would miss existing values.
         */
        public static final String FRIST_DAY_START_TIME                                        ="frist_day_start_time";
        public static final String FIRST_REQUEST_ATTR_TIME                                        ="first_request_attr_time";           //首次请求attr的时间
        public static final String IS_SAVE_OAID                                        ="is_save_oaid";           //是否已经保存oaid；
        public static final String OAID                                        ="oaid";           //oaid的参数；
        public static final String IS_FRIST_DAY                                        ="is_frist_day";           //是否在安装的首日；true：首日
        public static final String IMEI2                                        ="imei2";           //双sim卡时，sim2卡的imei；
        /**
         * IMEI holds the first SIM's value and IMEI2 the second.
         */
        public static final String IMEI                                        ="imei";           //sim1卡的imei；
        public static final String ONE_ID                                        ="one_id";
        public static final String GROUP_ID_LIST                                        ="group_id_list";           //服务端实验组id；
        public static final String OS_VERSION                                        ="os_version";           //操作系统版本号；
        public static final String SE_USER_PROPERTY                                        ="se_user_property";           //自定义用户属性；
        public static final String COMBINATION_ID                                        ="combination_id";           //是否组合实验；
        public static final String UA                                        ="ua";
        public static final String EXPERIMENTS_GROUP_ID_LIST                                        ="experiments_group_id_list";           //sdk本地实验组id；

    }

}
