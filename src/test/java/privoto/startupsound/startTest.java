/*
 * Exercises the start window against TestServer. Each test primes the server's answers and builds
 * a new Stage on the FX thread, so the window's update check and play request see those answers.
 * The first test checks the update layout and that the served file downloads to update.jar. The
 * second fills in mood and character, fires the play button and then checks several things: the
 * request sent, the fields shown, the two cache files, and how long the button stays disabled.
 */
package privoto.startupsound;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class startTest {

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    static Stage open() throws Exception {
        return TestServer.onFx(() -> {
            Stage stage = new Stage();
            new start().start(stage);
            return stage;
        });
    }

    static String text(Parent root, String id) {
        // Looks the node up by CSS id; text fields and labeled controls both give their text, and
        // any other node type fails the cast.
        return root.lookup(id) instanceof TextField ? ((TextField) root.lookup(id)).getText() : ((Labeled) root.lookup(id)).getText();
    }

    @Test
    void updateShowsUpgradeAndItsDownloadWritesTheServedBytes() throws Exception {
        // With the trailing slash this is the update-check path; without it, it is the play path,
        // so the two answers can be primed separately.
        TestServer.answers.put("/startUpSound/", "{\"state\":\"update\",\"link\":\"foxxey/sound/fox/yip.mp3\"}");
        Stage stage = open();
        assertEquals(340, stage.getHeight());
        assertSame(stage.getScene(), start.downloadBar.getScene());
        // The update check sends the MD5 of the running application file as its hash parameter.
        assertTrue(TestServer.requests.contains("/startUpSound/?hash=" + SysUtils.md5File(SysUtils.appPath())));

        File jar = new File(Config.homeDir, "update.jar");
        jar.getParentFile().mkdirs();
        TestServer.onFx(() -> {
            // Runs on the FX thread; the URL joins the STARTUPSOUND_UPDATE_REPO value with
            // start.updateState, which must name the served yip.mp3 for the byte comparison below
            // to pass.
            SysUtils.download(System.getenv("STARTUPSOUND_UPDATE_REPO") + start.updateState, jar.getPath());
            return null;
        });
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/media/sound/fox/yip.mp3")), Files.readAllBytes(jar.toPath()));

        TestServer.answers.put("/startUpSound/", "{\"state\":\"noUpdate\"}");
        // Each open makes a fresh update check, so replacing the answer is enough to change the
        // next window's layout.
        assertTrue(open().getHeight() < 340);
    }

    @Test
    void playAsksTheServerShowsItsChoiceCachesBothAndWaits() throws Exception {
        TestServer.answers.put("/startUpSound/", "{\"state\":\"noUpdate\"}");
        TestServer.answers.put("/startUpSound", TestServer.answer("music/happy/morning.mp3", TestServer.MORNING, "sound/fox/yip.mp3", TestServer.YIP));
        // Removing the home directory empties the cache, so both files must be fetched and saved
        // under their MD5 names.
        FileUtils.deleteDirectory(new File(Config.homeDir));
        Parent root = open().getScene().getRoot();
        Button play = (Button) root.lookup("#button");
        TestServer.onFx(() -> {
            ((TextField) root.lookup("#inputMood")).setText("happy");
            ((TextField) root.lookup("#inputCharacter")).setText("red fox");
            play.fire();
            return null;
        });
        TestServer.awaitPlay();

        // Form encoding turns the space in red fox into +.
        assertTrue(TestServer.requests.contains("/startUpSound?MOOD=happy&CHAR=red+fox"));
        assertEquals(Config.protocol + Config.domain, text(root, "#domainInput"));
        assertEquals(Config.action, text(root, "#requestInput"));
        assertEquals("Music: music/happy/morning.mp3", text(root, "#musTitle"));
        assertEquals("Sound: sound/fox/yip.mp3", text(root, "#voiceTitle"));
        assertEquals("EventNow: happy", text(root, "#eventName"));
        assertEquals("EventInfo: fox", text(root, "#AdditionalInfo"));
        assertEquals("test 1", text(root, "#serverVersion"));
        assertEquals(TestServer.MORNING, SysUtils.md5File(Config.homeDir + "/cache/snd/mus/" + TestServer.MORNING));
        assertEquals(TestServer.YIP, SysUtils.md5File(Config.homeDir + "/cache/snd/" + TestServer.YIP));
        // The canned answer has maxDuration 2, so the button is expected to be disabled right
        // after play and enabled again once 2.5 s have passed.
        assertTrue(TestServer.onFx(play::isDisabled));
        Thread.sleep(2500);
        assertFalse(TestServer.onFx(play::isDisabled));
    }
}
