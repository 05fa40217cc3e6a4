/*
 * Plays a file through org.playSound with a volume kept in a static field, so each constructor
 * call sets the volume that every later playSound call uses.
 */
package privoto.startupsound;

import javazoom.jl.decoder.JavaLayerException;

public class externalMP3 {

    private final String filename;
    private static float volume;

    public externalMP3(String filename, float volume) {
        this.filename = filename;
        this.volume = volume;
    }

    public static final void playSound(String file) throws JavaLayerException {
        org.playSound.playExternalSound(file, volume);

    }

}
