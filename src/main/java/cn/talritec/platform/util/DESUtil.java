/*
 * Encrypts and decrypts strings and files with a DES key taken from a string, in one of two modes
 * chosen when the object is built. If no IV is given, the bare "DES" transformation is used
 * (called ECB here) and ciphertext text is Base64. If an IV is given, DES/CBC/PKCS5Padding is used
 * and ciphertext text is hex. Every string call gets a fresh Cipher from getCipher, so an instance
 * keeps no cipher state between calls. String methods log failures and return an empty string,
 * while the file methods throw to the caller.
 */
package cn.talritec.platform.util;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DESUtil {

	/**
	 * Mode tags stored in type; getCipher, encrypt and decrypt branch on them, and init assigns
	 * only these two values.
	 */
	private static final int TYPE_ECB = 1;
	private static final int TYPE_CBC = 2;

	private SecretKey key;
	private AlgorithmParameterSpec params;
	private int type;

	/**
	 * 创建ECB类型, 或CBC类型
	 *
	 * @param inKey - 密钥
	 */
	public DESUtil(String inKey) {
		// A null IV makes init choose ECB.
		this(inKey, null);
	}

	/**
	 * @param inKey - 密钥
	 * @param inSeed  - CBC的初始向量, 为null时使用ECB
	 */
	public DESUtil(String inKey, String inSeed) {
		init(inKey, inSeed);
	}

	/**
	 * Builds the key and optional IV from the strings' platform-default-charset bytes. Key length
	 * is not checked here, so a wrong size fails only when getCipher initialises the cipher. A
	 * null key throws inside the try and surfaces as a RuntimeException.
	 */
	private void init(String inKey, String inSeed) {
		try {
			if (inSeed == null) {
				this.key = new SecretKeySpec(inKey.getBytes(), "DES");
				this.params = null;
				this.type = TYPE_ECB;

			} else {
				byte[] rawIv = inSeed.getBytes();
				byte[] rawKey = inKey.getBytes();

				// For CBC the IV must be 8 bytes, the DES block size, or cipher initialisation
				// fails later and the string methods return an empty string.
				this.params = new IvParameterSpec(rawIv);
				this.key = new SecretKeySpec(rawKey, "DES");
				this.type = TYPE_CBC;
			}
		} catch (Exception e) {
			throw new RuntimeException("Error initializing DESUtil class. Cause: " + e);
		}
	}

	/**
	 * <p>Title: getCipher</p>
	 * <p>Description: 获取密码实例</p>
	 *
	 * @param encrypt 是加密还是解密,为true为加密
	 */
	private Cipher getCipher(boolean encrypt) {
		try {
			switch (this.type) {
				case TYPE_ECB:
					return getEcb(encrypt);

				case TYPE_CBC:
					return getCbc(encrypt);

				default:
					// This throw is caught by the surrounding catch, so an unknown type is logged
					// and turned into null like any other failure.
					throw new RuntimeException("Error initializing DESUtil class. Cause: type=" + this.type);
			}
		} catch (Exception e) {
			LogUtil.log(e);		// 处理getCipher()可能的异常
			return null;
		}
	}

	/**
	 * <p>Title: getEcb</p>
	 * <p>Description: 创建ECB方式的密钥</p>
	 *
	 * @param encrypt 是加密还是解密, 为true为加密
	 */
	private Cipher getEcb(boolean encrypt) throws Exception {
		if (encrypt) {
			// The bare "DES" transformation leaves mode and padding to the provider's defaults,
			// unlike the explicit transformation in getCbc.
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, this.key);
			return cipher;

		} else {
			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, this.key);
			return cipher;
		}
	}

	/**
	 * <p>Title: getCbc</p>
	 * <p>Description: 创建CBC方式的密钥</p>
	 *
	 * @param encrypt 是加密还是解密, 为true为加密
	 */
	private Cipher getCbc(boolean encrypt) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;

		cipher.init(mode, this.key, this.params);
		return cipher;
	}

	/**
	 * <p>Title: encrypt</p>
	 * <p>Description: 加密</p>
	 *
	 * @param source  带加密的字符串
	 * @return 字符串加密后的密文
	 */
	public String encrypt(String source) {
		Cipher cipher = getCipher(true);
		if (cipher == null)			// 处理getCipher()可能的异常
			return "";

		try {
			// A null source throws here and is caught, giving an empty string.
			byte[] str = source.getBytes("UTF-8");
			byte[] encrypt = cipher.doFinal(str);

			// Text form depends on mode, and decrypt must read the same form: ECB gives Base64
			// with DEFAULT flags, which ends with a line break; CBC gives hex. For example, in CBC
			// "hello" is 5 bytes, padded to one 8-byte block, which gives 16 hex characters.
			switch (this.type) {
				case TYPE_ECB:
					return Base64.encodeToString(encrypt, Base64.DEFAULT);

				case TYPE_CBC:
					return StringUtil.bin2hex(encrypt);
			}

		} catch (Exception e) {
			LogUtil.log(e);			// 处理cipher.doFinal()或编码异常
		}
		return "";
	}

	/**
	 * <p>Title: decrypt</p>
	 * <p>Description: 解密</p>
	 *
	 * @param encrypt 被加密的字符串
	 * @return 解密后的字符串
	 */
	public String decrypt(String encrypt) {
		Cipher cipher = getCipher(false);
		if (cipher == null)			// 处理getCipher()可能的异常
			return "";

		try {
			byte[] data = null;

			// Reverses encrypt's text encoding. Malformed Base64, a wrong key or bad padding all
			// end in the catch and an empty string.
			switch (this.type) {
				case TYPE_ECB:
					data = Base64.decode(encrypt, Base64.DEFAULT);
					break;

				case TYPE_CBC:
					data = StringUtil.hex2bin(encrypt);
					break;
			}

			byte[] result = cipher.doFinal(data);
			return new String(result, "UTF-8");
			
		} catch (Exception e) {
			LogUtil.log(e);  	// 处理Base64-编码或cipher.doFinal()异常
			return "";
		}
	}
	
	
	/**
	 * <p>Title: encryptFile</p>
	 * <p>Description: 文件加密</p>
	 *
	 * @param sourceFile  需要加密的文件名
	 * @param targetFile  加密后的文件名
	 */
	public void encryptFile(String sourceFile, String targetFile) throws Exception {
		// File methods always use the ECB cipher, whatever mode the instance was built with, and
		// let exceptions reach the caller.
		Cipher cipher = getEcb(true);
		if (cipher == null)
			return;
		
		// Resources close in reverse order: the cipher stream first, then the output file, then
		// the input file.
		try (InputStream in = new FileInputStream(sourceFile);
				OutputStream out = new FileOutputStream(targetFile);
				CipherInputStream cin = new CipherInputStream(in, cipher)) {
			byte[] block = new byte[1024];
			int read;
			while ((read = cin.read(block)) > 0) {
				out.write(block, 0, read);
			}
		}
	}

	/**
	 * <p>Title: decryptFile</p>
	 * <p>Description: 文件解密</p>
	 *
	 * @param sourceFile 需要解密的文件名
	 * @param targetFile  解密后的文件名
	 */
	public void decryptFile(String sourceFile, String targetFile) throws Exception {
		
		Cipher cipher = getEcb(false);
		if (cipher == null)
			return;

		// cout is declared last, so it closes first. Its close finishes the cipher and writes the
		// final decrypted bytes before out closes.
		try (InputStream in = new FileInputStream(sourceFile);
				OutputStream out = new FileOutputStream(targetFile);
				CipherOutputStream cout = new CipherOutputStream(out, cipher)) {
			byte[] block = new byte[1024];
			int read;
			while ((read = in.read(block)) >= 0) {
				cout.write(block, 0, read);
			}
		}
	}
	
	//**************************************
	// 使用ECB加解密
	//**************************************

	public static String encrypt(String key, String source) {
		// Each static helper builds a throwaway instance, so calls share no state.
		return new DESUtil(key).encrypt(source);
	}

	public static String decrypt(String key, String encrypt) {
		return new DESUtil(key).decrypt(encrypt);
	}

	//**************************************
	// 使用CBC加解密
	//**************************************

	public static String encryptCbc(String key, String seed, String source) {
		return new DESUtil(key, seed).encrypt(source);
	}

	public static String decryptCbc(String key, String seed, String encrypt) {
		return new DESUtil(key, seed).decrypt(encrypt);
	}
}
