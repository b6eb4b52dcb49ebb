/*
 * Checks that the video and audio players stream the played file's PCM to the DisplayBox in order,
 * and that AudioStreamer fills its ring before it sends. Setup writes a 5 s mono 16-bit 8 kHz WAV
 * with known samples, starts the box and begins sharing. The shared assertion finds where in that
 * PCM the box's payload starts and compares the two byte for byte.
 */
package com.example.eshowmedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.example.USHOW.R;
import com.example.eshowmedia.player.VlcAudioActivity;
import com.example.eshowmedia.player.VlcVideoActivity;

import displaybox.DisplayBox;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /** AudioStreamer sends once its 19200-byte ring is full: two rings are 2.4 s of this WAV. */
    private static final int TWO_RINGS = 2 * 19200;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DisplayBox box;
    private File wav;
    private byte[] pcm;

    @Before
    public void shareWithTheBox() throws Exception {
        pcm = new byte[5 * 16000];
        ByteBuffer samples = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < pcm.length / 2; i++) {
            // Sample values stay within a short: at most 12000 from the sine plus at most 96 from
            // i % 97.
            samples.putShort((short) (Math.sin(i / 8.0) * 12000 + i % 97));
        }
        wav = folder.newFile("tone.wav");
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // This is a 44-byte WAV header. It holds the RIFF size 36 + data length and a 16-byte
        // format chunk: format 1, 1 channel, 8000 Hz, 16000 bytes per second, block align 2, 16
        // bits. The data chunk header with the PCM length follows.
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
        try (FileOutputStream out = new FileOutputStream(wav)) {
            out.write(header.array());
            out.write(pcm);
        }
        box = AndroidHost.startBox();
        AndroidHost.share(AndroidHost.launch().get());
    }

    @After
    public void stopBox() {
        AndroidHost.stopBox(box);
    }

    private void assertTheBoxGetsTheWavsPcmInSequence() throws Exception {
        assertTrue(AndroidHost.runUntil(() -> box.audio.payloadBytes >= TWO_RINGS, 10000));
        assertEquals(0, box.audio.outOfOrder);
        // Frames played before the player set its listener are not sent: the payload is the
        // WAV's PCM from a few frames in, without a gap.
        byte[] received = Arrays.copyOf(box.audio.payload(), TWO_RINGS);
        int start = 0;
        // The offset is searched one 16-bit sample at a time up to 3200 bytes, which is 0.2 s of
        // audio; if nothing matches, the final assert compares at 3200 and fails.
        while (start < 3200 && !Arrays.equals(Arrays.copyOfRange(pcm, start, start + TWO_RINGS), received)) {
            start += 2;
        }
        assertArrayEquals(Arrays.copyOfRange(pcm, start, start + TWO_RINGS), received);
    }

    @Test
    public void theVideoPlayerStreamsTheAudioUntilTheHostStopsIt() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VlcVideoActivity.class)
                .putExtra("videoPath", "file://" + wav.getPath()).putExtra("videoTitle", "tone");
        ActivityController<VlcVideoActivity> player = Robolectric.buildActivity(VlcVideoActivity.class, intent).setup();
        // The user leaves the player and comes back to it.
        player.pause().stop().restart().resume();
        assertTheBoxGetsTheWavsPcmInSequence();

        // After the box sends this message and 500 ms pass, the packet count must stay unchanged
        // through a further 1500 ms.
        box.send(0x16, 0);
        AndroidHost.run(500);
        int packets = box.audio.packets;
        AndroidHost.run(1500);
        assertEquals("no audio after the host's stop", packets, box.audio.packets);
        player.pause().stop().destroy();
    }

    @Test
    public void aWriteLongerThanTheRingFillsWhatIsLeftOfIt() throws Exception {
        AudioStreamer streamer = new AudioStreamer(RuntimeEnvironment.getApplication());
        streamer.setTarget(box.address.getHostAddress(), 39999);
        streamer.start();
        // 320 + 20000 = 20320 bytes exceed the 19200-byte ring, so the first packet must hold the
        // 320 bytes plus the first 18880 of the second write, which together are pcm's first 19200
        // bytes.
        streamer.write(pcm, 320);
        streamer.write(Arrays.copyOfRange(pcm, 320, 320 + 20000), 20000);

        assertTrue(AndroidHost.runUntil(() -> box.audio.payloadBytes >= 19200, 10000));
        assertArrayEquals(Arrays.copyOf(pcm, 19200), box.audio.payload());
        streamer.stop();
    }

    @Test
    public void theAudioPlayerShowsTheTrackAndStreamsIt() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VlcAudioActivity.class)
                .putExtra("musicPath", "file://" + wav.getPath()).putExtra("musicTitle", "Tone")
                .putExtra("musicArtist", "Oscillator").putExtra("musicAlbum", "Tests")
                .putExtra("musicId", 3L).putExtra("albumId", 7L);
        ActivityController<VlcAudioActivity> player = Robolectric.buildActivity(VlcAudioActivity.class, intent).setup();

        assertEquals("Tone", ((TextView) player.get().findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Oscillator", ((TextView) player.get().findViewById(R.id.tv_artist)).getText().toString());
        assertTheBoxGetsTheWavsPcmInSequence();
        player.pause().stop().destroy();
    }
}
