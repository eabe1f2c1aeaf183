package com.ixbetec.tachymns.app;

/**
 * Configuration class holding the default server URL.
 */
public class AppConfig {

    // Base server url
    public static String baseUrl = "https://apis.hymnserver.example";
}
