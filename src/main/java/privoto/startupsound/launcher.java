/*
 * Entry point that hands the arguments to JavaFX to launch the start application class.
 */
package privoto.startupsound;

import javafx.application.Application;

public class launcher {

    public static void main(final String[] args) {
        Application.launch(start.class, args);
    }
}
