/*
 * Asks a server which music and event sound to play, caches both files locally under their MD5
 * names, and plays them. The constructor builds the request URL from mood and character, reads one
 * JSON line and copies its values into static fields that start later reads for its labels.
 * playSounds plays the music first and, 350 ms later, the event sound, on background threads. Each
 * file is downloaded only when its cached copy is missing or its hash differs.
 */
package privoto.startupsound;

import javazoom.jl.decoder.JavaLayerException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class startUpSound {

    /**
     * Cache root is APPDATA/.Privoto/cache/snd; music goes in a mus subfolder and event sounds sit
     * directly here.
     */
    private final File sndCache = new File(Config.homeDir + File.separator + "cache/snd");

    private final URL url;
    private final String soundURL;
    private final JSONParser jsonParser = new JSONParser();
    private final String musicURL;
    private final String ArvindAnswer;
    private final JSONObject jsonObject;
    /**
     * Shared by every instance, so each construction overwrites them.
     */
    protected static Long maxDuration, sndLevel, musLevel;
    protected static String mountDir, selectedMus, selectedMusMD5, eventSound, selectedSoundMD5, eventName, additionalInfo, srvVersion;
    private static Thread startSnd;

    public startUpSound(String url, String request, String Mood, String character) throws ParseException, MalformedURLException, IOException {

        SysUtils.send("|================~-- " + Config.moduleName + " V." + Config.moduleVersion + " was initialised --~================|");
        // Only non-empty values join the query: mood "calm" with character "night owl" gives
        // "?MOOD=calm&CHAR=night+owl", and a character alone gets "?" instead of "&".
        if (!Mood.equals("")) {
            Mood = "?MOOD=" + URLEncoder.encode(Mood, "UTF-8");
        }

        if (!character.equals("")) {
            character = (Mood.equals("") ? "?" : "&") + "CHAR=" + URLEncoder.encode(character, "UTF-8");
        }

        this.url = new URL(url + request + Mood + character);
        SysUtils.send(url + request + Mood + character);
        ArvindAnswer = getJsonString();
        jsonObject = (JSONObject) jsonParser.parse(ArvindAnswer);

        eventSound = (String) jsonObject.get("selectedSound");
        selectedSoundMD5 = (String) jsonObject.get("soundMd5");
        selectedMus = (String) jsonObject.get("selectedMusic");
        selectedMusMD5 = (String) jsonObject.get("MusicMd5");
        // The server sends seconds, so 12 becomes 12000 ms for the sleep in start.
        maxDuration = (Long) jsonObject.get("maxDuration") * 1000;
        sndLevel = (Long) jsonObject.get("sndLevel");
        musLevel = (Long) jsonObject.get("musLevel");
        mountDir = (String) jsonObject.get("mountPoint");
        eventName = (String) jsonObject.get("eventName");
        additionalInfo = (String) jsonObject.get("eventInfo");
        srvVersion = (String) jsonObject.get("serverVersion");
        // The pieces are joined with no separator added, so mountDir and the file name must carry
        // any slashes.
        musicURL = Config.repoPath + mountDir + selectedMus;
        soundURL = Config.repoPath + mountDir + eventSound;
        SysUtils.send("MusUrl - " + musicURL);
        SysUtils.send("SndUrl - " + soundURL);
    }

    private String getJsonString() throws ParseException, IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
            // Only the first line of the response is used as the JSON document.
            return reader.readLine();
        }
    }

    private void playMusFileStart() throws ParseException, MalformedURLException, IOException {
        // Created even when music is off, and mkdirs also makes sndCache, so the sound step finds
        // its folder.
        final File musCache = new File(sndCache + "/mus");
        if (!musCache.exists()) {
            SysUtils.sendErr("Folder " + musCache + " was not found, creating it");
            musCache.mkdirs();
        }

        // "musicOff" skips both download and playback.
        if (!"musicOff".equals(selectedMus)) {
            File encodedSelectedMusFile = new File(musCache + File.separator + selectedMusMD5);
            // The file name is the expected hash, so a stale or partial copy fails the check and
            // is downloaded again; the "0" that md5File returns for unreadable files also fails.
            if (!encodedSelectedMusFile.exists() || !selectedMusMD5.equals(SysUtils.md5File(encodedSelectedMusFile.getPath()))) {
                SysUtils.send("[startUpSound] Downloading musFile - " + selectedMus);
                URL sndFileWeb = new URL(musicURL);
                FileUtils.copyURLToFile(sndFileWeb, encodedSelectedMusFile);
                SysUtils.send("[startUpSound] loading MusFile - " + selectedMusMD5 + " With hash - " + SysUtils.md5File(encodedSelectedMusFile.getPath()));
            } else {
                SysUtils.send("[startUpSound] MusFile exists -" + selectedMusMD5 + " With hash - " + SysUtils.md5File(encodedSelectedMusFile.getPath()));
            }

            String musFileLocal = musCache + File.separator + selectedMusMD5;
            // The instance is discarded; it only sets the static volume to musLevel before
            // playSound reads it.
            new externalMP3(musFileLocal, musLevel);
            final Thread musPlay = new Thread(() -> {
                try {
                    externalMP3.playSound(musFileLocal);
                    // Logged only after playSound returns without throwing.
                    SysUtils.send("[startUpSound] Playing " + selectedMus + " mus file");
                } catch (final JavaLayerException e) {
                }

            });
            musPlay.start();
        }
    }

    private void playSoundFileStart() throws ParseException, IOException {
        if (!"soundOff".equals(eventSound)) {
            final File eventSoundFile = new File(sndCache + File.separator + selectedSoundMD5);
            if (!sndCache.exists()) {
                SysUtils.sendErr("[startUpSound] Folder " + sndCache + " was not found, creating it");
                sndCache.mkdirs();
            }
            if (!eventSoundFile.exists() || !selectedSoundMD5.equals(SysUtils.md5File(eventSoundFile.getPath()))) {
                SysUtils.send("[startUpSound] Downloading soundFile - " + eventSound);
                URL sndFileWeb = new URL(soundURL);
                FileUtils.copyURLToFile(sndFileWeb, eventSoundFile);
                SysUtils.send("[startUpSound] loading sound - " + selectedSoundMD5 + " With hash - " + SysUtils.md5File(eventSoundFile.getPath()));
            } else {
                SysUtils.send("[startUpSound] SoundFile exists - " + selectedSoundMD5 + " With hash - " + SysUtils.md5File(eventSoundFile.getPath()));
            }
            // Names the same file as eventSoundFile, spelled out from Config.homeDir.
            final String sndPathLocal = Config.homeDir + File.separator + "cache" + File.separator +
                    "snd" + File.separator + selectedSoundMD5;
            
            // Sets the shared volume to sndLevel, replacing the musLevel set for the music.
            new externalMP3(sndPathLocal, sndLevel);
            final Thread sndPlay = new Thread(() -> {
                try {
                    SysUtils.send("[startUpSound] Playing " + eventSound + " sound file");
                    externalMP3.playSound(sndPathLocal);
                } catch (final JavaLayerException e) {
                }
            });
            sndPlay.start();
        }
    }

    /**
     * Returns as soon as the worker thread starts; checked exceptions from both steps are logged
     * at SEVERE inside that thread rather than thrown to the caller.
     */
    public void playSounds() throws ParseException {
        startSnd = new Thread(new Runnable() {
            public void run() {
                try {
                    playMusFileStart();
                    // Music setup, including any download, finishes before this pause, and the
                    // sound step follows it.
                    Thread.sleep(350);
                    playSoundFileStart();
                } catch (InterruptedException | MalformedURLException | ParseException ex) {
                    Logger.getLogger(startUpSound.class.getName()).log(Level.SEVERE, null, ex);
                } catch (IOException ex) {
                    Logger.getLogger(startUpSound.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        });
        startSnd.start();
    }
}
