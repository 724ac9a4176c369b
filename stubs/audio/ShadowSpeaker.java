package audio;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;

/**
 * Stand-in for the speaker behind android.media.AudioTrack (Robolectric shadow, set in
 * robolectric.properties). A blocking write of 16-bit samples takes as long as they would play,
 * interrupted or not, and the last chunk written is kept so that a test can listen to it.
 */
@Implements(AudioTrack.class)
public class ShadowSpeaker extends ShadowAudioTrack {

    private static volatile short[] lastChunk = new short[0];

    @RealObject
    private AudioTrack track;

    /** The samples of the last chunk played, or none. */
    public static short[] lastChunk() {
        return lastChunk;
    }

    public static void reset() {
        lastChunk = new short[0];
    }

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        lastChunk = Arrays.copyOfRange(audioData, offsetInShorts, offsetInShorts + sizeInShorts);
        if (isBlocking) {
            // As on a device, an interrupt does not cut a blocking write short.
            long end = System.nanoTime() + sizeInShorts * 1_000_000_000L / Math.max(1, track.getSampleRate());
            boolean interrupted = false;
            for (long left = end - System.nanoTime(); left > 0; left = end - System.nanoTime()) {
                try {
                    Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) Thread.currentThread().interrupt();
        }
        // Every sample is always reported written, but a real non-blocking AudioTrack write may
        // accept fewer than asked.
        return sizeInShorts;
    }
}
