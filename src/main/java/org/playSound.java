/*
 * Decodes an MP3 file with JLayer and plays it through Java Sound, scaling each decoded sample by
 * a percentage before the audio device gets it. The call blocks until the stream ends, and any
 * failure, a missing file included, comes back as a JavaLayerException.
 */
package org;

import java.io.BufferedInputStream;
import java.io.FileInputStream;

import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.JavaSoundAudioDevice;
import javazoom.jl.player.Player;

public class playSound {

    // plays the MP3 file to its end, its samples scaled by volume in percent
    public static void playExternalSound(String file, final float volume) throws JavaLayerException {
        try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file))) {
            new Player(in, new JavaSoundAudioDevice() {
                @Override
                protected void writeImpl(short[] samples, int offs, int len) throws JavaLayerException {
                    for (int i = offs; i < offs + len; i++) {
                        // The product is computed in float and then truncated to short, so at
                        // volume 50 a sample of 1000 becomes 1000*50/100 = 500.
                        samples[i] = (short) (samples[i] * volume / 100);
                    }
                    super.writeImpl(samples, offs, len);
                }
            }).play();
        } catch (Exception e) {
            // Wrapping keeps the declared exception type, so callers see a JavaLayerException even
            // for an IOException from opening the file.
            throw new JavaLayerException(e.getMessage(), e);
        }
    }
}
