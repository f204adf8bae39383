package cn.talritec.platform.speak.writer;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;

/**
 * Writes an Ogg Speex file (narrowband, 8 kHz mono, one frame a packet): a first page with the
 * 80-byte Speex header, a page with the comment, then pages of Speex packets, the last page marked
 * end of stream. Each page carries its Ogg checksum (Crc32Checksum).
 */
public class OggSpeexWriter {
	private static final int RATE = 8000;
	private static final String VENDOR = "Encoded with Speex";

	private OutputStream out;
	private int frameSize;
	private int serial = new Random().nextInt();
	private int pageSequence = 0;
	private long granulePosition = 0;
	private ByteArrayOutputStream segments = new ByteArrayOutputStream();
	private ByteArrayOutputStream body = new ByteArrayOutputStream();

	public OggSpeexWriter(String fileName, int frameSize) throws IOException {
		this.frameSize = frameSize;
		out = new FileOutputStream(fileName);
		ByteBuffer header = ByteBuffer.allocate(80).order(ByteOrder.LITTLE_ENDIAN);
		header.put("Speex   ".getBytes()).put(Arrays.copyOf("1.2".getBytes(), 20));
		// version id, header size, rate, mode (narrowband), mode bitstream version, channels,
		// bitrate (unknown), frame size, vbr, frames a packet, extra headers, two reserved
		header.putInt(1).putInt(80).putInt(RATE).putInt(0).putInt(4).putInt(1).putInt(-1)
				.putInt(frameSize).putInt(0).putInt(1).putInt(0).putInt(0).putInt(0);
		addPacket(header.array(), 0, 80);
		writePage(2);
		ByteBuffer comment = ByteBuffer.allocate(8 + VENDOR.length()).order(ByteOrder.LITTLE_ENDIAN);
		comment.putInt(VENDOR.length()).put(VENDOR.getBytes()).putInt(0);
		addPacket(comment.array(), 0, comment.capacity());
		writePage(0);
	}

	/** Adds one Speex packet; a page that has no room left for it is written first. */
	public void writePacket(byte[] data, int offset, int len) throws IOException {
		if (segments.size() + len / 255 + 1 > 255) {
			writePage(0);
		}
		addPacket(data, offset, len);
		granulePosition += frameSize;
	}

	/** Writes the last page, marked end of stream, and closes the file. */
	public void close() throws IOException {
		writePage(4);
		out.close();
	}

	private void addPacket(byte[] data, int offset, int len) {
		for (int n = len; n >= 255; n -= 255) {
			segments.write(255);
		}
		segments.write(len % 255);
		body.write(data, offset, len);
	}

	private void writePage(int headerType) throws IOException {
		ByteBuffer page = ByteBuffer.allocate(27 + segments.size() + body.size()).order(ByteOrder.LITTLE_ENDIAN);
		page.put("OggS".getBytes()).put((byte) 0).put((byte) headerType).putLong(granulePosition)
				.putInt(serial).putInt(pageSequence++).putInt(0).put((byte) segments.size())
				.put(segments.toByteArray()).put(body.toByteArray());
		byte[] bytes = page.array();
		page.putInt(22, Crc32Checksum.checksum(0, bytes, 0, bytes.length));
		out.write(bytes);
		segments.reset();
		body.reset();
	}
}
