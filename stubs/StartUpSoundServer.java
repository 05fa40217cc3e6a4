// Stand-in for the startupsound API server and the update (CMS) server, to try the program here.
// It picks music by mood and a sound by character from a media folder, serves those MP3s under /foxxey,
// and offers any jar in media/startUpSound/ whose MD5 differs from the client's as an update.
// Run: java -cp target/startUpSound.jar stubs/StartUpSoundServer.java PORT stubs/media

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Header;
import org.json.simple.JSONObject;
import privoto.startupsound.SysUtils;

public class StartUpSoundServer {

    static File media;
    static final Random random = new Random();

    public static void main(String[] args) throws Exception {
        media = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("StartUpSoundServer on http://localhost:" + args[0] + "/ serving " + media);
    }

    static void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
        }
        byte[] body;
        if (path.equals("/startUpSound")) {
            body = pick(query.get("MOOD"), query.get("CHAR")).getBytes("UTF-8");
        } else if (path.equals("/startUpSound/")) {
            body = update(query.get("hash")).getBytes("UTF-8");
        } else {
            File file = new File(media, path.replaceFirst("^/foxxey/", ""));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            body = Files.readAllBytes(file.toPath());
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String pick(String mood, String character) throws Exception {
        File music = choose(new File(media, mood == null ? "music" : "music/" + mood));
        File sound = choose(new File(media, character == null ? "sound" : "sound/" + character));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("selectedMusic", music == null ? "musicOff" : name(music));
        answer.put("MusicMd5", music == null ? null : SysUtils.md5File(music.getPath()));
        answer.put("selectedSound", sound == null ? "soundOff" : name(sound));
        answer.put("soundMd5", sound == null ? null : SysUtils.md5File(sound.getPath()));
        answer.put("maxDuration", Math.max(seconds(music), seconds(sound)));
        answer.put("musLevel", 70);
        answer.put("sndLevel", 100);
        answer.put("mountPoint", "/");
        answer.put("eventName", music == null ? "musicOff" : music.getParentFile().getName());
        answer.put("eventInfo", sound == null ? "soundOff" : sound.getParentFile().getName());
        answer.put("serverVersion", "StartUpSoundServer stub 1.0");
        return JSONObject.toJSONString(answer);
    }

    static File choose(File folder) throws Exception {
        if (!folder.isDirectory()) {
            return null;
        }
        List<File> files;
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            files = walk.filter(p -> p.toString().endsWith(".mp3")).map(Path::toFile).collect(Collectors.toList());
        }
        return files.isEmpty() ? null : files.get(random.nextInt(files.size()));
    }

    static String name(File file) {
        return media.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/');
    }

    static long seconds(File mp3) throws Exception {
        float ms = 0;
        if (mp3 != null) {
            try (FileInputStream in = new FileInputStream(mp3)) {
                Bitstream bitstream = new Bitstream(in);
                for (Header header; (header = bitstream.readFrame()) != null; bitstream.closeFrame()) {
                    ms += header.ms_per_frame();
                }
            }
        }
        return Math.round(ms / 1000);
    }

    static String update(String hash) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("state", "noUpdate");
        File[] jars = new File(media, "startUpSound").listFiles((folder, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            if (!SysUtils.md5File(jar.getPath()).equals(hash)) {
                answer.put("state", "update");
                answer.put("link", "startUpSound/" + jar.getName());
            }
        }
        return JSONObject.toJSONString(answer);
    }
}
