/*
 * Holds fixed module constants and two settings read from environment variables, each with a
 * default. repoPath joins protocol, domain and siteDir when the class loads, and homeDir sits
 * under APPDATA. logging is the only mutable switch, and SysUtils checks it before printing.
 */
package privoto.startupsound;

import java.io.File;

public class Config {
    public static final String moduleName = "[startUpSound] ";
    public static final String moduleVersion = "1.7.6-Final";
    public static final String protocol = System.getenv().getOrDefault("STARTUPSOUND_PROTOCOL", "https://");
     public static final String domain = System.getenv().getOrDefault("STARTUPSOUND_DOMAIN", "api.startupsound.example");
    public static final String siteDir = "foxxey";
    public static final String repoPath = protocol + domain + "/" + siteDir;
    public static final String action = "/startUpSound";
    public static final String baseconf = ".Privoto";
    public static final String homeDir = System.getenv("APPDATA") + File.separator + baseconf;
    public static Boolean logging = false;
}
