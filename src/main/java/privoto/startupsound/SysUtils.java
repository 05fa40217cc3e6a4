/*
 * Shared helpers: timestamped console logging gated by Config.logging, an MD5 hex digest of a
 * file, the path of the running jar, an HTTP download that writes a whole body to disk, and a
 * relaunch of the jar in a new JVM. selfUpdate chains appPath, md5File, download and
 * restartApplication to replace and restart the running program, and startUpSound uses md5File to
 * check its cached audio.
 */
package privoto.startupsound;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;

import javafx.concurrent.Task;

public class SysUtils {

    /**
     * Set once when the class loads, so every stamp from getDate shows that same instant.
     */
    private static final Date now = new Date();

    /**
     * Output goes to stdout only when Config.logging is true, though the stamp is built either
     * way.
     */
    public static void send(String msg) {
        String sendText = getDate() + msg;

        if (Config.logging) {
            System.out.println(sendText);
        }
    }

    public static void sendErr(String err) {
        String sendText = getDate() + err;

        if (Config.logging) {
            System.err.println(sendText);
        }
    }

    /**
     * Formats now like "[14:05:09]" and appends a space, so messages read "[14:05:09] text".
     */
    public static String getDate() {
        //Create a formatter
        SimpleDateFormat formatter = new SimpleDateFormat("[HH:mm:ss]");
        return formatter.format(now) + " ";
    }

    /**
     * Returns 32 lowercase hex digits of the file's MD5, or "0" when the file is missing or any
     * step throws; callers compare the result with expected hashes.
     */
    public static String md5File(String Path) {
        File Testfile = new File(Path);
        if (Testfile.exists() == false) {
            return "0";
        }
        FileInputStream fis = null;
        DigestInputStream dis = null;
        BufferedInputStream bis = null;
        Formatter formatter = null;
        try {
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(Path);
            bis = new BufferedInputStream(fis);
            dis = new DigestInputStream(bis, messagedigest);
            // Each read passes through the DigestInputStream, which feeds the byte to the digest;
            // the loop body is empty because reading to end of stream is all that is needed.
            while (dis.read() != -1) {
               
            }
            // our cryptographic signature
            byte[] digestBytes = messagedigest.digest();

            // format cryptographic signature as hex
            formatter = new Formatter();
            for (byte b : digestBytes) {
                // %02x keeps leading zeros, so byte 0x0a becomes "0a" and 16 digest bytes give 32
                // characters.
                formatter.format("%02x", b);
            }
            return formatter.toString();
        } catch (Exception ex) {
            return "0";
        } finally {
            try {
                fis.close();
                dis.close();
                bis.close();
                formatter.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Resolves where the start class was loaded from and URL-decodes it, so %20 becomes a space;
     * returns null on a bad URI or encoding.
     */
    static public String appPath() {
        try {
            URL path;
            path = start.class.getProtectionDomain().getCodeSource().getLocation();
            return URLDecoder.decode(path.toURI().getPath(), "UTF-8");
        } catch (UnsupportedEncodingException | URISyntaxException ex) {
            return null;
        }
    }

    /**
     * Buffers the entire response in memory, then writes it to PATH, replacing any existing file;
     * file-not-found and other I/O errors are caught inside, so the caller sees a normal return
     * and PATH may be left unwritten.
     */
    public static void download(String Durl, String PATH) throws IOException {
        try {
            URL url = new URL(Durl);
            HttpURLConnection httpConnection = (HttpURLConnection) (url.openConnection());
            long completeFileSize = httpConnection.getContentLength();
            // One percent of the reported length: for 50,000 bytes this is 500, so after 12,500
            // bytes the progress is 25.
            final long downloadBarSize = completeFileSize / 100;
            try (InputStream in = new BufferedInputStream(httpConnection.getInputStream())) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] data = new byte[1024];
                long downloadedFileSize = 0;
                int x = 0;
                while ((x = in.read(data)) != -1) {
                    out.write(data, 0, x);
                    downloadedFileSize += x;
                    // unknown or tiny content length leaves no percent step
                    final int progress = downloadBarSize > 0 ? (int) (downloadedFileSize / downloadBarSize) : 0;
                    Task<Void> task = new Task<Void>() {
                        @Override
                        public Void call() {
                            updateProgress(progress, 100);
                            return null;
                        }
                    };
                    start.downloadBar.progressProperty().bind(task.progressProperty());
                }
                out.close();
                byte[] response = out.toByteArray();

                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(PATH);
                    fos.write(response);
                } finally {
                    if (fos != null) {
                        fos.close();
                    }
                }
            }
        } catch (FileNotFoundException e) {
            
        } catch (IOException e) {
           
        }
    }

    /**
     * Starts "java -Xmn128M -jar <appPath>" as a separate process, then exits this JVM with -1; if
     * the launch throws, the exit is skipped and the current program keeps running.
     */
    public static void restartApplication() {
        final String javaBin = "java";
        final List<String> params = new ArrayList<>();

        params.add(javaBin);
        params.add("-Xmn128M");
        params.add("-jar");
        params.add(new File(appPath()).getPath());
        ProcessBuilder builder = new ProcessBuilder(params);
        builder.redirectErrorStream(true);
        try {
            builder.start();
            System.exit(-1);
        } catch (IOException ex) {
        }
    }
}
