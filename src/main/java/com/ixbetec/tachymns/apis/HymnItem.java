package com.ixbetec.tachymns.apis;

/**
 * Hymn record with no setters; only the number and language getters are public.
 */
public class HymnItem {
    private String number;
    private String firstLine;
    private String language;
    private String chorus;
    private String body;

    /**
     * The chorus comes before the body, and the language comes last.
     */
    public HymnItem(String number, String firstLine, String chorus, String body, String bibleText, String language) {
        this.number = number;
        this.firstLine = firstLine;
        this.chorus = chorus;
        this.body = body;
        this.language = language;
    }

    String getBody() {
        return body;
    }

    String getChorus() {
        return chorus;
    }

    public String getLanguage() {
        return language;
    }

    public String getNumber() {
        return number;
    }

    String getFirstLine() {
        return firstLine;
    }
}
