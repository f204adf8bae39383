/*
 * Defines package-visible int constants named as HTTP request codes for account, sync, feedback,
 * upload, and per-channel login and payment calls, and no two of them share a value. Most channel
 * groups follow a tens pattern: the login code ends in 0, its pay submit code is one higher, and a
 * notify code, where present, is one higher again, as with 360, 361 and 362.
 */
package cn.talritec.platform;

/**
 * Only classes in cn.talritec.platform can read these. As static final int constants they are
 * inlined into referencing classes at compile time, so a changed value takes effect only where
 * those classes are recompiled.
 */
class WebConsts
{
    // 上传头像
    static final int HTTP_UPLOAD_IMAGE = 1;

    // 下发头像
    static final int HTTP_DOWNLOAD_IMAGE_PREFIX = 2;

    // 同步服务器时间
    static final int HTTP_SERVICE_SYNC_TIME = 3;

    // 同步服务器列表
    static final int HTTP_SERVICE_SYNC_SERVERLIST = 4;

    // 游客账号登陆
    static final int HTTP_SERVICE_ACCOUNT_GUESTLOGIN = 6;

    // 帐号登陆
    static final int HTTP_SERVICE_ACCOUNT_LOGIN = 5;

    // 登陆合并
    static final int HTTP_SERVICE_ACCOUNT_LOGINMERGE = 7;

    // 新账号接口
    static final int HTTP_SERVICE_ACCOUNT_CHECKUSERNAME = 27;

    /**
     * Values here are not in numeric order: 28 follows 27, while 25 sits below both. Check every
     * block for a number before adding a new one.
     */
    static final int HTTP_SERVICE_ACCOUNT_RESETACCOUNT = 28;
    static final int HTTP_SERVICE_DUOLEACCOUNT_LOGIN = 25;

    // 账号接口
    static final int HTTP_SERVICE_ACCOUNT_PHONEREGSMS = 8;
    /**
     * Account codes are interleaved across 8 to 17 and 29 to 31, so the next free number cannot be
     * read from the declaration order.
     */
    static final int HTTP_SERVICE_ACCOUNT_PHONEREG = 9;
    static final int HTTP_SERVICE_ACCOUNT_BINDPHONESMS = 12;
    static final int HTTP_SERVICE_ACCOUNT_BINDPHONE = 13;
    static final int HTTP_SERVICE_ACCOUNT_FINDPWDSMS = 15;
    static final int HTTP_SERVICE_ACCOUNT_FINDPWDEMAIL = 17;
    static final int HTTP_SERVICE_ACCOUNT_FINDPWD = 16;
    static final int HTTP_SERVICE_ACCOUNT_CHANGEPWDE = 14;
    static final int HTTP_SERVICE_ACCOUNT_RESSETPASSWORD = 29;
    static final int HTTP_SERVICE_ACCOUNT_RESSETPASSWORDEMAIL = 31;

    static final int HTTP_SERVICE_ACCOUNT_BINDEMAIL = 30;

    /**
     * 26 fills the gap between the sync block at 20 to 24 and the login code 25.
     */
    static final int HTTP_SERVICE_ACTIVATIONCODE_SUBMIT = 26;

    // 同步消息
    static final int HTTP_SERVICE_SYNC_MESSAGE = 20;

    // 在线参数
    static final int HTTP_SERVICE_SYNC_ONLINECONFIG = 21;

    // 同步推荐APP
    static final int HTTP_SERVICE_SYNC_APPRECOMMEND = 22;

    // 同步APP版本
    static final int HTTP_SERVICE_SYNC_APPVERSION = 23;

    // APP资源更新
    static final int HTTP_SERVICE_SYNC_APPRESVERSION = 24;

    // 玩家反馈
    static final int HTTP_SERVICE_FEEDBACK = 18;

    // 账号管理
    static final int HTTP_SERVICE_ACCOUNT_LIST = 19;

    // 登录QQ账号
    static final int HTTP_SERVICE_ACCOUNT_LOGIN_QQ = 10;

    // 登录微信
    static final int HTTP_SERVICE_ACCOUNT_LOGIN_WX = 11;

    // 语音上传
    static final int HTTP_VOIVE_UPLOAD = 50;

    // 1sdk
    static final int HTTP_SERVICE_1SDK_LOGIN = 2000;

    // QQ
    static final int HTTP_SERVICE_QQ_LOGIN = 1000;

    // yyh_UC
    static final int HTTP_SERVICE_UC_LOGIN = 310;

    // yyh_小米
    static final int HTTP_SERVICE_XIAOMI_LOGIN = 320;

    // yyh_华为
    static final int HTTP_SERVICE_HUAWEI_LOGIN = 330;

    // yyh_oppo
    static final int HTTP_SERVICE_OPPO_LOGIN = 360;

    // yyh_360
    static final int HTTP_SERVICE_360_LOGIN = 340;

    // yyh_多酷
    static final int HTTP_SERVICE_DUOKU_LOGIN = 350;

    // yyh_安智
    static final int HTTP_SERVICE_ANZHI_LOGIN = 300;

    // yyh_百度
    static final int HTTP_SERVICE_BAIDU_LOGIN = 400;

    // yyh_酷派
    static final int HTTP_SERVICE_COOLPAD_LOGIN = 410;

    // yyh_gfan
    static final int HTTP_SERVICE_GFAN_LOGIN = 420;

    // yyh_豌豆夹
    static final int HTTP_SERVICE_WANDOUJIA_LOGIN = 430;

    // yyh_应用汇
    static final int HTTP_SERVICE_APPCHINA_LOGIN = 440;

    // yyh_联想
    static final int HTTP_SERVICE_LENOVO_LOGIN = 380;

    // yyh_金立
    static final int HTTP_SERVICE_GIONEE_LOGIN = 390;

    //移动基地登陆
    static final int HTTP_SERVICE_MOBILE_GAME_LOGIN = 211;

    // mmp_UC
    static final int HTTP_MOBILEPAY_UCPAY_SUBMIT = 311;

    // mmp_小米
    static final int HTTP_MOBILEPAY_XIAOMIPAY_SUBMIT = 321;

    // mmp_华为
    static final int HTTP_MOBILEPAY_HUAWEI_SUBMIT = 331;

    // mmp_oppo
    static final int HTTP_MOBILEPAY_OPPO_SUBMIT = 361;
    /**
     * One above the submit code 361, which keeps all three oppo codes in the 360s.
     */
    static final int HTTP_MOBILEPAY_OPPO_NOTIFY = 362;

    // mmp_360
    static final int HTTP_MOBILEPAY_360PAY_SUBMIT = 341;
    static final int HTTP_MOBILEPAY_360PAY_NOTIFY = 342;

    // mmp_多酷
    static final int HTTP_MOBILEPAY_DUOKU_SUBMIT = 351;

    // mmp_安智
    static final int HTTP_MOBILEPAY_ANZHI_SUBMIT = 301;

    // mmp_百度
    static final int HTTP_MOBILEPAY_BAIDU_SUBMIT = 401;

    // mmp_酷派
    static final int HTTP_MOBILEPAY_COOLPAD_SUBMIT = 411;

    // mmp_gfan
    static final int HTTP_MOBILEPAY_GFAN_SUBMIT = 421;

    // mmp_豌豆夹
    static final int HTTP_MOBILEPAY_WANDOUJIA_SUBMIT = 431;

    // mmp_应用汇
    static final int HTTP_MOBILEPAY_APPCHINA_SUBMIT = 441;

    // mmp_联想
    static final int HTTP_MOBILEPAY_LENOVO_SUBMIT = 381;

    // mmp_金立
    static final int HTTP_MOBILEPAY_GIONEE_SUBMIT = 391;

    // mmp_KK
    static final int HTTP_MOBILEPAY_KK_SUBMIT = 371;

    // mmp_电信网游
    static final int HTTP_MOBILEPAY_TELECOM_EGAME_SUBMIT = 230;

    // mmp_联通沃商店
    static final int HTTP_MOBILEPAY_UNICOM_WO_SUBMIT = 220;
    /**
     * One above the Wo submit code; no login constant uses the 220s.
     */
    static final int HTTP_MOBILEPAY_UNICOM_WO_NOTIFY = 221;

    // 1SDK
    static final int HTTP_MOBILEPAY_1SDK_SUBMIT = 2001;

    // mobilegame
    static final int HTTP_MOBILEPAY_MOBILE_GAME_SUBMIT = 210;

    // mobileMM
    static final int HTTP_MOBILEPAY_MOBILE_MM_SUBMIT = 200;
    
    // goole游戏内购买
    static final int HTTP_MOBILEPAY_GOOGLE_SUBMIT = 2010;
    /**
     * Submit plus one. The 2000 to 2041 range gives each of these channels its own block of ten.
     */
    static final int HTTP_MOBILEPAY_GOOGLE_NOTIFY = 2011;
    // FaceVisa
    static final int HTTP_MOBILEPAY_FACEVISA_SUBMIT = 2021;
    // 微信第三方支付
    static final int HTTP_MOBILEPAY_WEIXIN_SUBMIT = 2031;
    // 支付宝第三方支付
    static final int HTTP_MOBILEPAY_ALIPAY_SUBMIT = 2041;
    
    /**
     * Pairs with submit code 2021, the same login-plus-one rule as 1SDK at 2000 and 2001.
     */
    static final int HTTP_SERVICE_FACEVISA_LOGIN = 2020;

    // 支付页面
    static final int HTTP_MOBILEPAY_PAY_INDEX = 100;
    /**
     * Pay-page codes 100 to 103 are consecutive.
     */
    static final int HTTP_MOBILEPAY_PAY_HISTORY = 101;
    static final int HTTP_MOBILEPAY_PAY_BANK = 102;
    static final int HTTP_MOBILEPAY_PAY_PACKAGE = 103;
}
