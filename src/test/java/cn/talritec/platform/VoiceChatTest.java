/*
 * Records, encodes, uploads, downloads and plays voice clips through Contact, using Robolectric's
 * audio shadows as microphone and speaker. The microphone source returns a tone at real-time pace
 * and counts samples. The speaker listener counts bytes and can be held by holdPlayback, so a test
 * can read the volume while a clip is still playing. The last test writes Speex frames into Ogg
 * pages, checks each page's header fields and checksum, and decodes the file back through the
 * speaker.
 */
package cn.talritec.platform;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;

import cn.talritec.platform.listener.ListenerOfSpeak;
import cn.talritec.platform.speak.ControllerOfChatSpeak;
import cn.talritec.platform.speak.encode.DecoderOfVoice;
import cn.talritec.platform.speak.encode.Speex;
import cn.talritec.platform.speak.writer.OggSpeexWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class VoiceChatTest extends SdkTestBase {
    /**
     * Samples handed out by the microphone source, summed over every read in a test.
     */
    private final AtomicInteger recordedSamples = new AtomicInteger();
    private final AtomicInteger playedBytes = new AtomicInteger();
    /**
     * A count of zero never blocks, so playback runs freely unless a test puts in a new latch.
     */
    private CountDownLatch holdPlayback = new CountDownLatch(0);

    /** A microphone that gives a tone at 8 kHz in real time, and a speaker that counts what it plays. */
    @Before
    public void microphoneAndSpeaker() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // At 8000 samples per second, 8 samples last 1 ms. For example, a 160-sample
                    // read sleeps 20 ms, so reads pace like a live microphone.
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                tone(data, offset, size);
                recordedSamples.addAndGet(size);
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            playedBytes.addAndGet(data.length);
            try {
                // Holds the playing thread for as long as the current latch is open.
                holdPlayback.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void aRecordedClipIsUploadedThenDownloadedAndPlayedAtTheSetVolume() throws Exception {
        launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(Contact.getInstance().ToVoiceStart());
        // About 2.1 seconds gives more than the 8000 samples checked at the end and is long enough
        // that the clip is kept and uploaded.
        Thread.sleep(2100);
        Contact.getInstance().ToVoiceStop();
        String url = unity("OnSendSpeakChat");
        // The clip's name is the last URL segment. Deleting the local copy means playback must
        // download it, which is why the file exists again afterwards.
        String name = url.substring(url.lastIndexOf('/') + 1);
        assertEquals("http://service.pay-backend.example/voice/" + name, url);
        File clip = new File(ControllerOfChatSpeak.getSpeakPath(), name);
        assertTrue(name.endsWith(".spx") && clip.delete());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // A fresh latch of one keeps playback running, so the volume in effect during playback can
        // be read.
        holdPlayback = new CountDownLatch(1);
        Contact.getInstance().ToSetVolume(0.6f);
        Contact.getInstance().ToPlayVoice(url);
        waitFor(() -> playedBytes.get() > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // During playback the stream volume is the maximum times 0.6, truncated; a maximum of 15
        // would give 9.
        assertEquals((int) (audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.6f),
                audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        holdPlayback.countDown();
        assertEquals("", unity("OnSpeakChatStop"));
        // After playback ends, the volume set before it (2) is restored.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(clip.exists());
        assertTrue(recordedSamples.get() > 8000);
        // Two bytes are played for each recorded 16-bit sample, so everything recorded was played
        // back.
        assertEquals(recordedSamples.get() * 2, playedBytes.get());
    }

    @Test
    public void anUploadTheNetworkDropsEndsWithAFailureCallback() throws Exception {
        launch();
        File clip = new File(activity.getFilesDir(), "dropped.spx");
        Files.write(clip.toPath(), new byte[] {1, 2, 3});
        // With failure -1 the server fails the upload, and the listener must then get callback
        // code 4.
        server.failure = -1;
        CountDownLatch failed = new CountDownLatch(1);
        new VavleOfSpeek(Contact.getInstance()).upVoice(clip, "ufile", clip.getName(), new HashMap<>(), new ListenerOfSpeak() {
            @Override
            public void onUploadCallBack(int code, Map<String, String> data) {
                if (code == 4) {
                    failed.countDown();
                }
            }

            @Override
            public void onVoicePlayCallBack() {
            }
        });
        assertTrue(failed.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void withoutPermissionTheStartAsksADenialShowsTheTipAndAShortClipIsDropped() {
        launch();
        // Without the permission, the start returns false and asks for RECORD_AUDIO under request
        // code 10002.
        assertFalse(Contact.getInstance().ToVoiceStart());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(10002, request.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        // Feeding the denial back into the activity makes it show the recording-permission tip as
        // a toast.
        activity.onRequestPermissionsResult(10002, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("请检查设置中的录音权限", ShadowToast.getTextOfLatestToast());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(Contact.getInstance().ToVoiceStart());
        // Stopping right after starting gives a clip too short to send, reported with "1", and the
        // speak directory ends up empty.
        Contact.getInstance().ToVoiceStop();
        assertEquals("1", unity("OnSendSpeakChatFail"));
        waitFor(() -> ControllerOfChatSpeak.getSpeakPath().list().length == 0);
    }

    @Test
    public void writtenSpeexPagesCarryOggChecksumsAndDecodeBack() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t.spx");
        Speex speex = new Speex();
        speex.init();
        // The writer takes 160 samples per frame, matching the frame and encoded buffers below.
        OggSpeexWriter writer = new OggSpeexWriter(file.getPath(), 160);
        short[] frame = new short[160];
        byte[] encoded = new byte[320];
        for (int i = 0; i < 300; i++) {
            tone(frame, 0, 160);
            // encode returns the number of encoded bytes, which becomes the packet written.
            writer.writePacket(encoded, 0, speex.encode(frame, 0, encoded, 160));
        }
        writer.close();
        speex.close();

        byte[] bytes = Files.readAllBytes(file.toPath());
        int pages = 0;
        ByteBuffer page = null;
        for (int at = 0; at < bytes.length; at += page.capacity(), pages++) {
            // An Ogg page is a 27-byte header plus a segment table. Its length is set by byte 26,
            // and the page body is the sum of the table's entries.
            int length = 27 + (bytes[at + 26] & 0xFF);
            for (int i = 0; i < (bytes[at + 26] & 0xFF); i++) {
                length += bytes[at + 27 + i] & 0xFF;
            }
            page = ByteBuffer.wrap(bytes, at, length).slice().order(ByteOrder.LITTLE_ENDIAN);
            // Each page must start with the Ogg capture pattern, and its sequence number at offset
            // 18 must count up from 0.
            assertEquals(0x5367674F, page.getInt(0));
            assertEquals(pages, page.getInt(18));
            int crc = page.getInt(22);
            // The checksum is taken over the page with its own checksum field zeroed, as Ogg
            // specifies.
            page.putInt(22, 0);
            assertEquals(oggCrc(page), crc);
        }
        // header, comment, 255 packets, the other 45 at the end of the stream
        assertEquals(4, pages);
        // The last page's header type has the end-of-stream flag (4). Its granule position is the
        // total sample count, 300 × 160 = 48000.
        assertEquals(4, page.get(5));
        assertEquals(300 * 160, page.getLong(6));

        new DecoderOfVoice(file).decode();
        // Decoding plays 300 frames of 160 16-bit samples, 96000 bytes in all.
        assertEquals(300 * 320, playedBytes.get());
    }

    private static void tone(short[] data, int offset, int size) {
        for (int i = 0; i < size; i++) {
            // The phase restarts at index 0 on every call, so every frame or read gets the same
            // tone with amplitude 8000.
            data[offset + i] = (short) (8000 * Math.sin(i * 0.3));
        }
    }

    /** The Ogg page checksum, bit by bit (polynomial 0x04c11db7, no reflection, no final xor). */
    private static int oggCrc(ByteBuffer page) {
        int crc = 0;
        for (int i = 0; i < page.capacity(); i++) {
            // Each byte is XORed into the top 8 bits, then shifted out one bit at a time. crc < 0
            // means the top bit is set, so the polynomial is XORed in after that shift.
            crc ^= (page.get(i) & 0xFF) << 24;
            for (int k = 0; k < 8; k++) {
                crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        return crc;
    }
}
