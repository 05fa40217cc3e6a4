package privoto.foxesSound.decoder;

public class JavaLayerException extends Exception {

    public JavaLayerException(Throwable cause) {
        super(cause);
    }
}
