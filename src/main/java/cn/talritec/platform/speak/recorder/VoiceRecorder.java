/*
 * A Runnable meant for its own thread. Its run blocks on mutex until another thread calls
 * setRecording(true), then owns the microphone, the Speex encoder and the Ogg writer until
 * setRecording(false) ends its capture loop. The started flag keeps a setRecording(true) that
 * comes before run reaches the wait from being lost.
 */
package cn.talritec.platform.speak.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import cn.talritec.platform.speak.ControllerOfRecord;
import cn.talritec.platform.speak.encode.Speex;
import cn.talritec.platform.speak.writer.OggSpeexWriter;
import cn.talritec.platform.util.LogUtil;

/**
 * Records one clip: waits until setRecording(true), then reads 16-bit mono 8 kHz frames from the
 * microphone, encodes each with Speex and writes it to the .spx file (Ogg Speex) until
 * setRecording(false). The closed file is handed to ControllerOfRecord.uploadSpeexSoundData.
 */
public class VoiceRecorder implements Runnable {
	private static final int RATE = 8000;

	private final Object mutex = new Object();
	private String fileName;
	/**
	 * Once true it stays true, so a start followed quickly by a stop still releases the wait.
	 */
	private boolean started = false;
	/**
	 * Volatile because the capture loop reads it outside the mutex.
	 */
	private volatile boolean isRecording = false;

	public VoiceRecorder(String fileName) {
		this.fileName = fileName;
	}

	public void setRecording(boolean isRecording) {
		synchronized (mutex) {
			this.isRecording = isRecording;
			if (isRecording) {
				started = true;
				mutex.notifyAll();
			}
		}
	}

	@Override
	public void run() {
		try {
			synchronized (mutex) {
				// Looping on the flag also covers spurious wakeups.
				while (!started) {
					mutex.wait();
				}
			}
			Speex speex = new Speex();
			speex.init();
			int frameSize = speex.getFrameSize();
			short[] frame = new short[frameSize];
			byte[] encoded = new byte[frameSize * 2];
			OggSpeexWriter writer = new OggSpeexWriter(fileName, frameSize);
			int bufferSize = AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			record.startRecording();
			// If recording was already switched off, the loop never runs, and a file with only the
			// header, comment and end pages is written and uploaded.
			while (isRecording) {
				// Short reads are dropped, so each packet holds exactly one frame, which matches
				// the writer's one-frame-a-packet header and its granule step of frameSize.
				if (record.read(frame, 0, frameSize) == frameSize) {
					writer.writePacket(encoded, 0, speex.encode(frame, 0, encoded, frameSize));
				}
			}
			record.stop();
			record.release();
			writer.close();
			speex.close();
			// Reached only after writer.close, so the uploaded file is complete; any exception
			// above is logged and nothing is uploaded.
			ControllerOfRecord.GetInstance().uploadSpeexSoundData();
		} catch (Exception e) {
			LogUtil.log(e);
		}
	}
}
