/*
 * Gathers the constants the package shares: request kinds, data and command request codes, request
 * parameter key names, SDK identifiers and result codes. All are static final fields of a class
 * that cannot be instantiated.
 */
package cn.talritec.platform;

public final class Consts {
	/**
	 * The private constructor blocks instances, and the final class blocks subclasses, so the
	 * class only serves as a holder of constants.
	 */
	private Consts() {}
	
	public final static String UNITY_STRING_SPLIT = "@PKPK@";
	
	public final static int LOGIN_PLATFORM = 1;
	public final static int LOGIN_THIRD = 2;
	
	/**
	 * The request kinds have no access modifier, unlike the public codes around them, so only
	 * classes in this package can refer to them.
	 */
	final static int REQUEST_LOGIN = 1;
	final static int REQUEST_DATA = 2;
	final static int REQUEST_CMD = 3;
	
	
	/**
	 * These status strings are package-private as well, and they are compared as exact literal
	 * text.
	 */
	final static String WEB_SUCCESS = "success";
	final static String WEB_FAILURE = "failure";
	
	/**
	 * This file name has the same ".dt" ending as ConfOfOnline.FILE.
	 */
	final static String GUEST_DATA_FILE = "gdf.dt";
	
	// request data
    public final static int DATA_ACCOUNT_LIST = 1;
    /**
     * The data request codes run from 1 to 9, each value used once, so any two of them can be told
     * apart by value alone.
     */
    public final static int DATA_VERSION_UPDATE = 2;
    public final static int DATA_SERVERLIST = 3;
    public final static int DATA_ONLINE_CONFIG = 4;
    public final static int DATA_APP_LIST = 5;
    public final static int DATA_MESSAGE = 6;
    public final static int DATA_PAY_ORDERID = 7;
    public final static int DATA_RES_VERSION = 8;
    public final static int DATA_GOOGLEPAY_NOTIFY = 9;
    
	
	
	// request cmd
    public final static int CMD_BIND_PHONE_SMS = 1;
	/**
	 * The command codes use the values 1 to 8 and 10 to 14, each once; no constant here has the
	 * value 9.
	 */
	public final static int CMD_BIND_PHONE = 2;
	public final static int CMD_FIND_PWD_SMS = 3;
	public final static int CMD_FIND_PWD = 4;
	public final static int CMD_FIND_PWD_EMAIL = 5;
	public final static int CMD_PHONE_REG_SMS = 6;
	public final static int CMD_CHANGE_PWD = 7;
	public final static int CMD_ACTIVATION_CODE = 8;
	public final static int CMD_CHECK_USERNAME = 10;
	public final static int CMD_RESET_ACCOUNT = 11;
	public final static int CMD_RESET_PASSWORD = 12;
	public final static int CMD_BIND_EMAIL = 13;
	public final static int CMD_RESET_PWD_EMAIL = 14;
	
	
	// request param
	public  final static String PARAM_UID = "uid";
	/**
	 * The parameter names are the exact key strings. All are lower case except PARAM_TOKEN_SECRET,
	 * which is camel case, so a key must match that spelling.
	 */
	public  final static String PARAM_PACKAGEID = "packageid";
	public  final static String PARAM_PASSWORD = "password";
	public  final static String PARAM_PHONE = "phone";
	public  final static String PARAM_FEE = "fee";
	public  final static String PARAM_TYPE = "type";
	public  final static String PARAM_CODE = "code";
	public  final static String PARAM_EMAIL = "email";
	public  final static String PARAM_PRODUCTID = "productid";
	public  final static String PARAM_CHANNELID = "channelid";
	public  final static String PARAM_TOKEN = "token";
	public  final static String PARAM_TOKEN_SECRET ="tokenSecret";
	public  final static String PARAM_OPENID = "openid";
	public  final static String PARAM_ISCHILD = "ischild";
	
	
	/**
	 * This second group of parameter key names follows the same exact-spelling rule.
	 */
	public  final static String PARAM_SESSION = "session";
	public  final static String PARAM_SID = "sid";
	public  final static String PARAM_ORDERCOUNT = "ordercount";
	public  final static String PARAM_CONSUMECODE = "consumecode";
	
	
	// sdk
	public final static int SDK_NULL = 0;
	
	/**
	 * The SDK identifiers are not declared in value order: 1 to 4, 17, 32 and 31 come first, then
	 * the values 5 to 26 and 100 to 102. Each value appears once, and 23 and 27 to 30 are
	 * unassigned.
	 */
	public final static int SDK_MOBILE_MM = 1; // 移动MM
	public final static int SDK_MOBILE_GAME = 2; // 移动游戏基地
	public final static int SDK_UNICOM_WO = 3; // 联通沃商店
	public final static int SDK_TELECOM_EGAME = 4; // 电信爱游戏（翼支付）
	public final static int SDK_BAIDU = 17; // 百度多酷
	public final static int SDK_WXIN = 32; //微信
	public final static int SDK_ALIPAY = 31; //支付宝
	
	public static final int SDK_XIAOMI = 5; //小米
	public static final int SDK_UC = 6;	 //9game
	public static final int SDK_HUAWEI = 7;	 //华为
	public static final int SDK_OPPO = 8;	 //oppo
	public static final int SDK_360 = 9;	 //360
	public static final int SDK_DUOKU = 10;  //多酷
	public static final int SDK_91 = 11;	 //91
	public static final int SDK_ANZHI = 12;	 //安智
	public static final int SDK_KY = 13;	 //ky
	public static final int SDK_KK = 14;	 //kk
	public static final int SDK_LENOVO = 15; //联想
	public static final int SDK_GIONEE = 16; //金立
	public static final int SDK_COOLPAD = 18; //酷派
	public static final int SDK_GFAN = 19;	// gfan
	public static final int SDK_WANDOUJIA = 20;	//wandoujia
	public static final int SDK_APPCHINA = 21;	//appchina
	public static final int SDK_WECHAT = 22;	//wechat
	public static final int SDK_UUC = 24;	//UU应用GameApp
	public static final int SDK_QQ = 100;	//SDK_QQ
	public static final int SDK_1SDK = 101;	//1SDK
	public static final int SDK_GOOGLE = 102;	//GOOGLE
	public static final int SDK_SIKAI = 25;	//SIKAI
	public static final int SDK_BAIDUSINGLE = 26;	//百度单机游戏
	
	// return message
	public final static int SUCCESS = 1;
	/**
	 * The result codes start at 1, so a zero value is none of them.
	 */
	public final static int FAILURE = 2;
	public final static int TIMEOUT = 3;
	public final static int ERROR = 4;
	
	
	
	
	
	
}
