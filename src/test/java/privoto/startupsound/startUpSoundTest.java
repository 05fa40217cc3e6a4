/*
 * Drives startUpSound directly against TestServer. play() clears the request log, builds a client
 * for Config's address and action with empty mood and character, and waits for its worker thread.
 * Each test can therefore inspect exactly the requests that one play made. The tests cover cache
 * reuse decided by MD5, the musicOff and soundOff answers, and a network error raised by the
 * constructor.
 */
package privoto.startupsound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class startUpSoundTest {

    @BeforeAll
    static void server() throws Exception {
        TestServer.start();
    }

    static void play() throws Exception {
        TestServer.requests.clear();
        new startUpSound(Config.protocol + Config.domain, Config.action, "", "").playSounds();
        TestServer.awaitPlay();
    }

    @Test
    void cachedFileWithItsMd5IsReusedAndOtherContentFetchedAgain() throws Exception {
        File music = new File(Config.homeDir, "cache/snd/mus/" + TestServer.MORNING);
        File sound = new File(Config.homeDir, "cache/snd/" + TestServer.YIP);
        FileUtils.copyFile(new File("stubs/media/music/happy/morning.mp3"), music);
        // The file has the expected name but different content, so its MD5 check should fail and
        // force a download that replaces it.
        FileUtils.writeStringToFile(sound, "other content", "UTF-8");
        TestServer.answers.put("/startUpSound", TestServer.answer("music/happy/morning.mp3", TestServer.MORNING, "sound/fox/yip.mp3", TestServer.YIP));
        play();
        assertFalse(TestServer.requests.contains("/foxxey/music/happy/morning.mp3"));
        assertTrue(TestServer.requests.contains("/foxxey/sound/fox/yip.mp3"));
        assertEquals(TestServer.YIP, SysUtils.md5File(sound.getPath()));
    }

    @Test
    void musicOffAndSoundOffFetchNothing() throws Exception {
        TestServer.answers.put("/startUpSound", TestServer.answer("musicOff", null, "soundOff", null));
        play();
        // Only the play request is logged, showing that off values lead to no media requests.
        assertEquals(List.of("/startUpSound"), TestServer.requests);
    }

    @Test
    void unreachableServerThrowsItsNetworkError() {
        // Nothing is expected to listen on localhost port 9, so the request made in the
        // constructor fails with an IOException.
        assertThrows(IOException.class, () -> new startUpSound("http://localhost:9", Config.action, "", ""));
    }
}
