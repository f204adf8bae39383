/*
 * Declares native methods for storage paths, request signing, URLs, app info and encryption,
 * selected by the int constants below. It also builds URL query strings in Java. DeviceUtil uses
 * getDataPath with PATH_NATIVE, plus encrypt and decrypt with CRYPT_TYPE_MD5 and
 * CRYPT_TYPE_DES_CBC.
 */
package cn.talritec.platform.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class EvpUtil {

    /**
     * Values passed as pathType to getDataPath.
     */
    public static final int PATH_DB = 1;
    public static final int PATH_HEAD = 2;
    public static final int PATH_NATIVE = 3;
    public static final int PATH_SPEAK = 4;

    /**
     * 加解密方式
     */
    public static final int CRYPT_TYPE_MD5 = 1;
    /**
     * Values passed as cryptType to encrypt and decrypt.
     */
    public static final int CRYPT_TYPE_DES_CBC = 2;
    public static final int CRYPT_TYPE_DES_ECB = 3;

    /**
     * 根据{@link EvpUtil#PATH_DB}, 获取各类存储的路径
     */
    public static native String getDataPath(int pathType);

    public static native String getSign(String[] keys, String[] values, String url);

    public static native String getHttpUrl(int index);


    public static native String getAppInfo(String param);

    public static native String httpSignedQuery(String[] keys, String[] values, String appSecret);

    public static native String encrypt(int cryptType, String str);

    public static native String decrypt(int cryptType, String str);

    public static String httpGetQuery(HashMap<String, String> params) {
        try {
            Set<Map.Entry<String, String>> entrySet = params.entrySet();
            StringBuffer sb = new StringBuffer();

            for (Map.Entry<String, String> entry : entrySet) {
                String key = entry.getKey();
                String val = entry.getValue();

                // Pairs with an empty or null key or value are left out entirely.
                if (TextUtils.isEmpty(key) || TextUtils.isEmpty(val)) {
                    continue;
                }

                // Only values are URL-encoded; keys are appended as given. HashMap order is
                // unspecified, so parameter order can vary. Example: {a="x y", b=""} gives
                // "a=x+y".
                String encode = URLEncoder.encode(val, "UTF-8");
                sb.append(key).append('=').append(encode).append('&');
            }

            // 删除最后一个’&‘符号
            if (sb.length() > 0) {
                // Removes the trailing '&'; an empty result stays empty.
                sb.deleteCharAt(sb.length() - 1);
            }
            return sb.toString();

        } catch (UnsupportedEncodingException e) {
            LogUtil.log(e);
        }
        return "";
    }
}
