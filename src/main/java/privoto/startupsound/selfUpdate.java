/*
 * Checks for and applies a new build. getUpdate sends the running jar's MD5 to the update server
 * and records the link in its reply. downloadUpdate then fetches that link over the jar and
 * relaunches it. path and updateLink are static, so the constructor and getUpdate must run before
 * downloadUpdate.
 */
package privoto.startupsound;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class selfUpdate {

    private static String path;
    private static String updateLink = " NotDefined";
    private static final String updateRepo = System.getenv().getOrDefault("STARTUPSOUND_UPDATE_REPO", "https://cms.startupsound.example/");

    JSONParser jsonParser = new JSONParser();

    public selfUpdate() throws IOException, MalformedURLException, ParseException {
        path = SysUtils.appPath();
    }

    public String getUpdate() throws MalformedURLException, IOException, ParseException {
        String selfHash = SysUtils.md5File(path);
        URL updurl = new URL(updateRepo + "startUpSound/?hash=" + selfHash);

        BufferedReader br = new BufferedReader(new InputStreamReader(updurl.openStream()));

        String answer = br.readLine();
        JSONObject jsonObject = (JSONObject) jsonParser.parse(answer);
        String updateState = (String) jsonObject.get("state");
        // Any other state leaves updateLink at its earlier value, which starts as " NotDefined".
        switch (updateState) {
            case "update":
                updateLink = (String) jsonObject.get("link");
                break;
            case "noUpdate":
                updateLink = "noUpdate";
                break;
        }
        return updateLink;

    }

    public static void downloadUpdate() throws IOException {
        // Writes straight over the jar at path, then restarts from it.
        SysUtils.download(updateRepo + updateLink, path);
        SysUtils.restartApplication();
    }

}
