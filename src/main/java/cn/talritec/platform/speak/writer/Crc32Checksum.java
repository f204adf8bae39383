/*
 * Computes an MSB-first CRC-32 with polynomial 0x04C11DB7 from a table built at class load.
 * checksum folds bytes off through off+len-1 into the given crc, so calls can chain.
 */
package cn.talritec.platform.speak.writer;

public class Crc32Checksum {
	private static int[] crcLookup = new int[256];
	static {
		for (int i = 0; i < crcLookup.length; i++) {
			int val = i << 24;
			for (int k = 0; k < 8; k++) {
				if ((val & 0x80000000) != 0) {
					val <<= 1;
					val ^= 0x04c11db7;
				} else
					val <<= 1;
			}
			crcLookup[i] = val & 0xFFFFFFFF;
		}
	}

	public static int checksum(int crc, final byte[] data, int off, int len) {
		final int len8 = off + len;
		for (int i = off; i < len8; i++) {
			crc = (crc << 8) ^ crcLookup[((crc >>> 24) & 0xFF) ^ (data[i] & 0xFF)];
		}
		return crc;
	}
}
