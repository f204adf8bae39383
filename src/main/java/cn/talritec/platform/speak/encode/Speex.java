/*
 * JNI wrapper for the native "speex" library: init loads it and opens the codec at compression 4,
 * after which encode, decode and getFrameSize run native code.
 */
package cn.talritec.platform.speak.encode;

public class Speex
{
	private static final int DEFAULT_COMPRESSION = 4;

	public void init()
	{
		load();
		open(DEFAULT_COMPRESSION);
	}

	private void load()
	{
		try
		{
			System.loadLibrary("speex");
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	public native int open(int compression);

	public native void close();

	public native int decode(byte[] encoded, short[] lin, int size);

	public native int encode(short[] lin, int offset, byte[] encoded, int size);

	public native int getFrameSize();
}
