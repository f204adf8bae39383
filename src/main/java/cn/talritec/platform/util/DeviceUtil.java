/*
 * Reports device facts and keeps a persistent device identifier. getUUID reads the identifier from
 * two copies of one file, on external storage under the directory EvpUtil.getDataPath gives, and
 * in app-private internal storage. It prefers the external copy and rewrites the other copy when
 * they differ. If neither copy is valid, it derives a new value from the Android ID and the device
 * ID, passes it through EvpUtil with CRYPT_TYPE_MD5, and saves both copies. Each record is the
 * identifier, a separator and a check value, encrypted with EvpUtil's CRYPT_TYPE_DES_CBC. Reading
 * rejects records that fail the check. Failures are logged and turn into null or an empty string
 * rather than exceptions.
 */
package cn.talritec.platform.util;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * 获取与当前设备信息有关的接口
 */
public class DeviceUtil {
    private static final String OS = "android";

    public static String getOS() {
        return OS;
    }

    /**
     * 获取deviceId
     */
    public static String getDeviceId(Context context) {
        // Always returns an empty string, so in getUUID its hash is 0.
        return "";
    }

    /**
     * 获取androidId
     */
    public static String getAndroidId(Context context) {
        String id = null;
        try {
            ContentResolver contentResolver = context.getContentResolver();
            id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            LogUtil.log(e);			// 捕获意外的异常
        }

        // Every device without a readable Android ID gets the same fixed placeholder.
        return id == null ? "unknow-androidId" : id;
    }

    /**
     * 获取设备的类型, 格式：小米4_18
     */
    public static String getDeviceType() {
        String deviceType = Build.MODEL;
        String model = deviceType == null ? "unknowMobile" : deviceType;

        // Example: model "MI 4LTE" on SDK 23 gives "MI 4LTE_23", which URL-encodes to
        // "MI+4LTE_23".
        deviceType = String.format("%s_%d", model, Build.VERSION.SDK_INT);
        try {
            deviceType = URLEncoder.encode(deviceType, "UTF-8");

        } catch (UnsupportedEncodingException e) {
            LogUtil.log(e);
        }
        return deviceType;
    }

    // 检查是否已保存某个UUID
    public static boolean isSaveUUID(Context context) {
        // Both lookups run; the result is true if either copy exists and passes the checks in
        // getUUIDFromStream.
        String uuidContext = getUUIDFromContext(context);
        String uuidCard = getUUIDFromCard();

        if (uuidCard != null)
            return true;

        return uuidContext != null;
    }
    
    /**
     * 获取下载Mac地址
     */
    public static String getMacAddressFromWifi(Context context) {
    	// Always returns an empty string whatever the context.
    	return "";
    }

    /**
     * 生成UUID, 为设备唯一标识
     */
    public static String getUUID(Context context) {
        // 再尝试从内部存储器上读取
        String uuidContext = getUUIDFromContext(context);
        // Both reads return null for an absent, unreadable or invalid copy, so null here means "no
        // usable copy".
        String uuidCard = getUUIDFromCard();

        //优先: sdcard存储
        if (uuidCard != null) {
            LogUtil.log("get card uuid:" + uuidCard);
            // A missing or different internal copy is overwritten with the external value, so the
            // two converge on the external one.
            if (!TextUtils.equals(uuidCard, uuidContext)) {
                // 创建异常时, 保存到内部存储一份
                saveUUID2Context(uuidCard, context);
            }
            return uuidCard;
        }

        // 其次: 内部存储
        if (uuidContext != null) {
            LogUtil.log("get context uuid:" + uuidContext);
            // uuidCard is null at this point, so this comparison always fails and the internal
            // copy is written to external storage whenever it is mounted.
            if (!TextUtils.equals(uuidCard, uuidContext)) {
                // 创建异常时, 保存到SdCard
                saveUUID2Card(uuidContext);
            }

            // 从内部存储上读取到
            return uuidContext;
        }

        String deviceId = getDeviceId(context);
        String androidId = getAndroidId(context);
        // Example: androidId hashing to 0x12345678 and deviceId "" (hash 0) give
        // "00000000-1234-5678-0000-000000000000". A negative hash sign-extends, filling the top 32
        // bits with ones.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) deviceId.hashCode() << 32));

        String uuid = deviceUuid.toString();
        // The stored value is this transformed string, not the raw UUID; getUUIDFromStream later
        // requires 32 hex characters.
        uuid = EvpUtil.encrypt(EvpUtil.CRYPT_TYPE_MD5, uuid);
        saveUUID2Context(uuid, context);
        saveUUID2Card(uuid);
        LogUtil.log("Log", "deviceId=%s, androidId=%s, uuid=%s", deviceId, androidId, uuid);
        return uuid;
    }

    private final static String DEVICE_FILE = "devicesData.data";

    /**
     * 从SdCard上读取, 可能抛出异常
     */
    private static String getUUIDFromCard() {
        // Without mounted external storage, only the internal copy can be used.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }

        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard, EvpUtil.getDataPath(EvpUtil.PATH_NATIVE));
        File file = new File(dir, DEVICE_FILE);

        if (!file.exists()) {
            return null;
        }

        try {
            // getUUIDFromStream closes the stream, so it is not closed here.
            FileInputStream fis = new FileInputStream(file);
            return getUUIDFromStream(fis);

        } catch (IOException e) {
            LogUtil.log(e);		//捕获异常
        }
        return null;
    }

    /**
     * 从内部存储设备上读取, 可能抛出异常
     */
    private static String getUUIDFromContext(Context context) {
        try {
            // An absent file raises FileNotFoundException, an IOException, so the result is null.
            FileInputStream fis = context.openFileInput(DEVICE_FILE);
            return getUUIDFromStream(fis);

        } catch (IOException e) {
            LogUtil.log(e);
        }
        return null;
    }

    private static String getUUIDFromStream(FileInputStream fis) {
        byte[] array = null;

        try {
            // The buffer is sized from available(), which for a local file is the remaining
            // length, and is filled in one read.
            array = new byte[fis.available()];
            fis.read(array);

        } catch (IOException e) {
            LogUtil.log(e);

        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    LogUtil.log(e);
                }
            }
        }

        // 检查读取的正确
        if (array == null || array.length == 0) {
            return null;
        }

        String data = EvpUtil.decrypt(EvpUtil.CRYPT_TYPE_DES_CBC, new String(array));
        // String.split treats SEPARATOR as a regex. Exactly two parts, the identifier and its
        // check value, are accepted.
        String[] arr = data.split(StringUtil.SEPARATOR);
        if (arr == null || arr.length != 2) {
            return null;
        }

        String uuid = arr[0];
        String maybe = arr[1];
        // The check value is the identifier plus a fixed suffix through CRYPT_TYPE_MD5;
        // saveUUID2Stream builds it the same way, so both must change together.
        String source = String.format("%s98pk", uuid);
        String md5 = EvpUtil.encrypt(EvpUtil.CRYPT_TYPE_MD5, source);
        // Only the first 32 characters of the stored check value are compared; any characters
        // after them are ignored.
        if (maybe.length() > 32) {
            maybe = maybe.substring(0, 32);
        }

        if (!TextUtils.equals(maybe, md5)) {
            // 校验不通过
            return null;
        }

        if (uuid.length() != 32 || !StringUtil.isHex(uuid)) {
            // 不是有效的UUID，理论上不可能; 以防万一
            return null;
        }
        return uuid;
    }

    /**
     * 保存到SdCard上, 可能抛出异常
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static void saveUUID2Card(String uuid) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // 还未安装SdCard, 放弃保存
            return;
        }

        File sdCard = Environment.getExternalStorageDirectory();
        File dir = new File(sdCard, EvpUtil.getDataPath(EvpUtil.PATH_NATIVE));
        File file = new File(dir, DEVICE_FILE);

        // The mkdirs result is ignored; if the directory cannot be made, opening the file fails
        // and is logged.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        try {
            // false opens the file for overwriting, so the file holds a single record.
            FileOutputStream fos = new FileOutputStream(file, false);
            saveUUID2Stream(uuid, fos);

        } catch (IOException e) {
            LogUtil.log(e);			// 捕获输出流创建异常
        }
    }

    /**
     * 保存到应用的内部存储设备上, 可能抛出异常
     */
    private static void saveUUID2Context(String uuid, Context context) {
        try {
            // MODE_PRIVATE replaces any earlier content and keeps the file private to the app.
            FileOutputStream fos = context.openFileOutput(DEVICE_FILE, Context.MODE_PRIVATE);
            saveUUID2Stream(uuid, fos);

        } catch (IOException e) {
            LogUtil.log(e);		//捕获异常
        }
    }

    private static void saveUUID2Stream(String uuid, FileOutputStream fos) {
        String source = String.format("%s98pk", uuid);
        String md5 = EvpUtil.encrypt(EvpUtil.CRYPT_TYPE_MD5, source);
        String data = String.format("%s%s%s", uuid, StringUtil.SEPARATOR, md5);
        // Written with the platform default charset, the same charset getUUIDFromStream uses to
        // read the bytes back.
        data = EvpUtil.encrypt(EvpUtil.CRYPT_TYPE_DES_CBC, data);

        try {
            fos.write(data.getBytes());
            fos.flush();

        } catch (IOException e) {
            LogUtil.log(e);			// 捕获FileOutputStream的异常

        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogUtil.log(e);
                }
            }
        }
    }


    /**
     * 获取MacAddress
     */
    public static String getMacAddress() {
        String macAddress = "";
        try {
            String ipAddress = getIpAddress();
            if (TextUtils.isEmpty(ipAddress)) {
                return macAddress;
            }

            // Finds the interface that owns the first IPv4 address from getIpAddress. A null
            // interface throws, is caught, and yields an empty string.
            NetworkInterface network = NetworkInterface.getByInetAddress(InetAddress.getByName(ipAddress));
            byte[] bytes = network.getHardwareAddress();
            if (bytes != null)
                macAddress = byte2MacString(bytes);

        } catch (Exception e) {
            LogUtil.log(e);
        }

        return macAddress;
    }

    private static String byte2MacString(byte[] bytes) {
        StringBuffer sb = new StringBuffer(bytes.length);
        int len = bytes.length;
        for (int i = 0; i < len; i++) {
            // Masking with 0xff stops sign extension: byte -1 gives "ff", not "ffffffff". Example:
            // {0x0A, 0xFF, 0x01} becomes "0a:ff:01".
            String str = Integer.toHexString(bytes[i] & 0xff);
            if (str.length() == 1) {
                sb.append('0').append(str);

            } else {
                sb.append(str);
            }

            if (i != len - 1) {
                sb.append(':');
            }
        }

        return sb.toString();
    }

    public static String getIpAddress() {
        try {
            String ipAddress = "";
            Pattern pattern = Pattern.compile("((25[0-5])|(2[0-4]\\d)|(1\\d\\d)" +
                    "|([1-9]\\d)|\\d)(\\.((25[0-5])|(2[0-4]\\d)|(1\\d\\d)" +
                    "|([1-9]\\d)|\\d)){3}");

            Enumeration<NetworkInterface> netIp = NetworkInterface.getNetworkInterfaces();
            while (netIp.hasMoreElements()) {
                NetworkInterface network = netIp.nextElement();
                Enumeration<InetAddress> inetAddresses = network.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress inetAddr = inetAddresses.nextElement();
                    // Loopback and IPv6 addresses are skipped. The first remaining match, in the
                    // order the system lists interfaces, is returned.
                    if (inetAddr.isLoopbackAddress()) {
                        continue;
                    }

                    ipAddress = inetAddr.getHostAddress();
                    if (InetAddressUtils.isIPv6Address(ipAddress)) {
                        continue;
                    }
                    if (pattern.matcher(ipAddress).matches()) {
                        return ipAddress;
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.log(e);
        }
        return "";
    }
}
