/*
 * Checks playSound by decoding a fixture MP3 for real. The loudness helper plays it, reads back
 * the little-endian 16-bit PCM captured to a file, and sums the absolute sample values. Halving
 * the volume should therefore halve the sum. A second test checks that a missing file surfaces as
 * JavaLayerException.
 */
package org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import javazoom.jl.decoder.JavaLayerException;

class playSoundTest {

    // the sum of the sample sizes that stubs/asound.conf (ALSA_CONFIG_PATH, set by surefire) writes
    static long loudness(float volume) throws Exception {
        playSound.playExternalSound("stubs/media/sound/fox/yip.mp3", volume);
        // The capture file is read only after playExternalSound returns, which happens once the
        // whole stream has been played.
        ShortBuffer samples = ByteBuffer.wrap(Files.readAllBytes(Paths.get("/tmp/startUpSound.pcm"))).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        long sum = 0;
        while (samples.hasRemaining()) {
            sum += Math.abs(samples.get());
        }
        return sum;
    }

    @Test
    void volumeScalesTheSamples() throws Exception {
        long full = loudness(100);
        assertTrue(full > 0);
        // The tolerance is 1%, so if the full-volume sum were 2,000,000, the half-volume sum must
        // fall between 1,980,000 and 2,020,000.
        assertEquals(0.5, (double) loudness(50) / full, 0.01);
    }

    @Test
    void missingFileThrowsJavaLayerException() {
        assertThrows(JavaLayerException.class, () -> playSound.playExternalSound("stubs/media/none.mp3", 100));
    }
}
