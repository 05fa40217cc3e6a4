/*
 * Shared by the startupsound tests. start() binds one HTTP server per JVM to the port taken from
 * Config's address and logs each request URI in requests. Each request is answered with the canned
 * string stored in answers for its exact path, or else with a file under stubs/media. awaitPlay
 * joins the worker thread that startUpSound keeps in a private static field. onFx runs work on the
 * JavaFX application thread and waits for its result.
 */
package privoto.startupsound;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;
import javafx.application.Platform;

// Test helpers: a server on localhost at Config.domain's port, answering the JSON put in answers
// by path and serving stubs/media under /foxxey; running code on the JavaFX thread.
class TestServer {

    /**
     * Expected MD5 hex strings of the morning and yip fixtures; the tests also find the cached
     * copies under these names.
     */
    static final String MORNING = "ba3b723b5f0a33fb0468ff763ed0656d", YIP = "4ce0a23a8098b5d8ce5392b33938adcb";
    static final Map<String, String> answers = new ConcurrentHashMap<>();
    static final List<String> requests = new CopyOnWriteArrayList<>();
    private static HttpServer server;

    static synchronized void start() throws IOException {
        // Both test classes call start in @BeforeAll, so this check makes the second call return
        // instead of binding the same port again.
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("localhost", URI.create(Config.protocol + Config.domain).getPort()), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(exchange.getRequestURI().toString());
            // Answers are looked up by path alone, so a request such as /startUpSound/?hash=...
            // still gets the answer stored under /startUpSound/.
            byte[] body = answers.containsKey(path) ? answers.get(path).getBytes()
                    : Files.readAllBytes(Paths.get("stubs/media", path.replaceFirst("^/foxxey/", "")));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    static String answer(String music, String musicMd5, String sound, String soundMd5) {
        return "{\"selectedMusic\":\"" + music + "\",\"MusicMd5\":\"" + musicMd5 + "\",\"selectedSound\":\"" + sound
                + "\",\"soundMd5\":\"" + soundMd5 + "\",\"maxDuration\":2,\"musLevel\":70,\"sndLevel\":100,\"mountPoint\":\"/\","
                + "\"eventName\":\"happy\",\"eventInfo\":\"fox\",\"serverVersion\":\"test 1\"}";
    }

    // waits until startUpSound.playSounds has fetched what it plays
    static void awaitPlay() throws Exception {
        // The field is private, so reflection is needed; join waits at most 10 seconds and, on
        // timeout, returns without any error.
        Field thread = startUpSound.class.getDeclaredField("startSnd");
        thread.setAccessible(true);
        ((Thread) thread.get(null)).join(10000);
    }

    static <T> T onFx(Callable<T> call) throws Exception {
        try {
            // Platform.startup throws IllegalStateException once the toolkit is running, so
            // ignoring it lets every call to onFx, from any test, reuse the one FX thread.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        // An exception thrown by call arrives here as an ExecutionException, and a run longer than
        // 10 seconds as a TimeoutException.
        return task.get(10, TimeUnit.SECONDS);
    }
}
