/*
 * Static helpers for hex conversion, decoding zero-terminated bytes, measuring encoded length,
 * pattern checks, MD5 hashing and query parsing. md5 relies on bin2hex to turn its digest into
 * text, and no state is shared between calls.
 */
package cn.talritec.platform.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串处理工具类
 * 
 */
public class StringUtil {

	public static final String SEPARATOR = ":@@@:";// 分隔符
	public static final String ENCODING_GB2312 = "GB2312";
	public static final String ENCODING_GB18030 = "GB18030";
	public static final String ENCODING_UTF8 = "UTF-8";
	
	/**
	 * Each byte is masked to 0–255 and written as two lowercase digits, so {0x0A, (byte)0xFF}
	 * becomes "0aff" and the output is twice the array length.
	 */
	public static String bin2hex(byte[] bin) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bin.length; i++) {
			int v = bin[i] & 0xFF;
			sb.append(String.format("%02x", v));
		}
		return sb.toString();
	}

	public static byte[] hex2bin(String hex) {
		// The length is halved, so "0aff" gives two bytes and an odd trailing character is not
		// read; a non-hex pair makes Integer.parseInt throw NumberFormatException.
		byte[] bin = new byte[hex.length() / 2];
		for (int i = 0; i < bin.length; i++)
			bin[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2),
					16);
		return bin;
	}

	public static final String getString_ENCODING_GB2312(byte[] bytes) {
		if (bytes == null)
			return null;
		// Decoding stops at the first zero byte, C-string style: {0x41, 0x42, 0, 0x43} yields
		// "AB"; with no zero byte the whole array is used.
		int end = bytes.length;
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == 0) {
				end = i;
				break;
			}
		}
		String retString = null;
		try {
			retString = new String(bytes, 0, end,ENCODING_GB2312);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return retString;
	}
	public static final String getString(byte[] bytes) {
		if (bytes == null)
			return null;
		int end = bytes.length;
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == 0) {
				end = i;
				break;
			}
		}

		// Uses the platform default charset, unlike the GB2312 variant above.
		return new String(bytes, 0, end);
	}
	/**
	 * 判断字符串str的长度
	 * @param str 输入的字符串
	 * @param charsetName 将字符串按照什么字符串编码
	 * @return 字符串str的长度
	 */
	public static int getStringLength(String str, String charsetName){
		int length = 0;
		byte[] data = null;
		if( str != null ){
			if( charsetName == null ){
				// A null charsetName counts bytes in the platform default charset; an unsupported
				// name is logged and the method returns 0.
				data = str.getBytes();
			}
			else{
				try {
					data = str.getBytes(charsetName);
				} catch (UnsupportedEncodingException e) {
					LogUtil.log(e);
				}
			}
			
			if( data != null ){
				length = data.length;
			}
		}
		
		return length;
	}
	
	public static boolean isMobileNO(String mobiles) {
		// With the length fixed at 11, "[3-8]+" can match only one character, so the pattern is 1,
		// one digit from 3 to 8, then nine digits; "13812345678" passes.
		if (TextUtils.isEmpty(mobiles) || mobiles.length() != 11) {
			return false;
		} else {
			Pattern p = Pattern.compile("^[1][3-8]+\\d{9}$");
			Matcher m = p.matcher(mobiles);
			return m.matches();
		}
	}

	// 判断是不是十六进制字符串
	public static boolean isHex(String str) {
		if(TextUtils.isEmpty(str)){
			return false;
		}
		
		Pattern p = Pattern.compile("^[0-9a-fA-F]+$");
		Matcher m = p.matcher(str);
		return m.matches();
	}
	
	public static String md5(String val) {
		MessageDigest md5 = null;
		String result = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(val.getBytes());
			byte[] md5bin = md5.digest();
			// The 16-byte digest becomes 32 uppercase hex characters; the input string is encoded
			// with the platform default charset.
			result = bin2hex(md5bin).toUpperCase();
		} catch (NoSuchAlgorithmException e) {
			LogUtil.log(e);
		}
		
		return result;
	}
	
	public static HashMap<String, String> parseHttpQuery(String query){
		if(TextUtils.isEmpty(query))
			return null;
		
		String[] params = query.split("&");
		HashMap<String, String> map = new HashMap<String, String>(params.length);
		for (String param : params) {
			// Pieces that do not split into exactly two parts, such as "a=" or "a=b=c", are
			// skipped; a value that fails decoding is stored raw, and a repeated name keeps its
			// last value.
			String[] pair = param.split("=");
			if (pair.length != 2)
				continue;
			String name = pair[0];
			String value = pair[1];
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			}
			map.put(name, value);
		}
		
		return map;
	}
}
