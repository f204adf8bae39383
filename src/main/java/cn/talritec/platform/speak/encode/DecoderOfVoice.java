package cn.talritec.platform.speak.encode;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

/**
 * Plays an Ogg Speex file (as speak.writer.OggSpeexWriter writes it: narrowband, 8 kHz mono, one
 * frame a packet): reads its pages, skips the header and comment packets, decodes each Speex packet
 * and writes the samples to an AudioTrack, until the file ends or setStop(true).
 */
public class DecoderOfVoice {
	private static final int RATE = 8000;

	private File srcFile;
	private volatile boolean stop = false;

	public DecoderOfVoice(File srcFile) throws Exception {
		this.srcFile = srcFile;
	}

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public void decode() throws Exception {
		Speex speex = new Speex();
		speex.init();
		short[] lin = new short[speex.getFrameSize()];
		byte[] pcm = new byte[lin.length * 2];
		int bufferSize = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		track.play();
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(srcFile)));
		try {
			byte[] header = new byte[27];
			byte[] table = new byte[255];
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			int packetCount = 0;
			while (!stop && in.available() > 0) {
				in.readFully(header);
				int segmentCount = header[26] & 0xFF;
				in.readFully(table, 0, segmentCount);
				for (int i = 0; i < segmentCount && !stop; i++) {
					byte[] segment = new byte[table[i] & 0xFF];
					in.readFully(segment);
					packet.write(segment);
					// A lacing value of 255 continues the packet; the first two packets are the header and comment.
					if (segment.length == 255) {
						continue;
					}
					if (packetCount++ >= 2) {
						byte[] encoded = packet.toByteArray();
						int samples = speex.decode(encoded, lin, encoded.length);
						for (int k = 0; k < samples; k++) {
							pcm[2 * k] = (byte) lin[k];
							pcm[2 * k + 1] = (byte) (lin[k] >> 8);
						}
						track.write(pcm, 0, samples * 2);
					}
					packet.reset();
				}
			}
		} finally {
			in.close();
			track.stop();
			track.release();
			speex.close();
		}
	}
}
