/*
 * JavaFX entry point and form controller. start loads the FXML layout, puts the shared downloadBar
 * into the upgrade area and asks selfUpdate for a pending update before showing the window.
 * runSound turns the form fields into a startUpSound request and starts playback. It then copies
 * the static results into labels and disables the button for the event's maxDuration.
 */
package privoto.startupsound;

import java.io.IOException;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.json.simple.parser.ParseException;

public class start extends Application {

    public static String updateState;
    private selfUpdate update;

    @FXML
    private Button button;
    public Label voiceTitle;
    public Label musTitle;
    public Label eventName;
    public Label AdditionalInfo;
    public Label serverVersion;

    public TextField domainInput;
    public TextField requestInput;
    public TextField inputMood;
    public TextField inputCharacter;

    /**
     * Static so that SysUtils.download can reach it without a reference to this window.
     */
    public static ProgressBar downloadBar = new ProgressBar(0.0);

    public static void main(final String[] args) throws ParseException {

        Application.launch(args);
    }

    @Override
    public void start(final Stage stage) throws Exception {
        final Parent root = FXMLLoader.load(getClass().getResource("/fxml/FXML.fxml"));
        ((Pane) root.lookup("#upgradeArea")).getChildren().add(downloadBar);
        stage.setTitle(Config.moduleName + Config.moduleVersion);
        stage.getIcons().add(new Image(start.class.getResourceAsStream("/Img/logo.png")));
        stage.setResizable(false);
        stage.setScene(new Scene(root, stage.getWidth(), stage.getHeight()));
        update = new selfUpdate();
        // Runs the network check on the JavaFX thread before show, so the window appears only
        // after the server answers or the call throws.
        updateState = update.getUpdate();
        // Any answer other than "noUpdate", including a download link, makes the window 340 pixels
        // tall.
        if (!updateState.equals("noUpdate")) {
            stage.setHeight(340);
        }

        stage.show();
    }

    @FXML
    public void runSound() throws IOException, ParseException {
        // Blank fields fall back to Config's protocol plus domain and to the /startUpSound action.
        if ("".equals(domainInput.getText())) {
            domainInput.setText(Config.protocol+Config.domain);
        }
        if ("".equals(requestInput.getText())) {
            requestInput.setText(Config.action);
        }

        try {
            final startUpSound sound = new startUpSound(domainInput.getText(), requestInput.getText(), inputMood.getText(), inputCharacter.getText());
            sound.playSounds();
        } catch (ParseException e) {
        }
        // playSounds returns once its thread starts, so these values come from the constructor's
        // JSON. After a ParseException they hold whatever an earlier request left, or null at
        // first. An IOException leaves the method before reaching this point.
        musTitle.setText("Music: " + startUpSound.selectedMus);
        voiceTitle.setText("Sound: " + startUpSound.eventSound);
        eventName.setText("EventNow: " + startUpSound.eventName);
        AdditionalInfo.setText("EventInfo: " + startUpSound.additionalInfo);
        serverVersion.setText(String.valueOf(startUpSound.srvVersion));
        
        stopButton();
    }

    public void upgrade() throws IOException, ParseException {
        selfUpdate.downloadUpdate();
    }

    private void stopButton() {

        // maxDuration is in milliseconds, so 12000 logs as 12 seconds.
        SysUtils.send("Sleeping " + startUpSound.maxDuration / 1000 + " seconds");
        final Thread thread = new Thread() {
            @Override
            public void run() {
                // Button changes go through Platform.runLater because this code runs off the
                // JavaFX thread.
                Platform.runLater(() -> button.setDisable(true));
                try {
                    Thread.sleep(startUpSound.maxDuration);
                } catch (final InterruptedException e) {
                }
                Platform.runLater(() -> {
                    button.setDisable(false);
                    SysUtils.send("================================================================================|");
                    SysUtils.send("");
                });
            }
        };
        thread.start();
    }

}
