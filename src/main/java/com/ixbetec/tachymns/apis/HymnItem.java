package com.ixbetec.tachymns.apis;

/**
 * Hymn record with no setters; only the title and tune getters are public.
 */
public class HymnItem {
    private String title;
    private String number;
    private String tune;
    private String author;
    private String body;

    /**
     * Argument order: author comes before the body, and tune comes last.
     */
    public HymnItem(String title, String number, String author, String sourceBody, String verbatim, String tune) {
        this.title = title;
        this.number = number;
        this.author = author;
        this.body = sourceBody;
        this.tune = tune;
    }

    String getBody() {
        return body;
    }

    String getAuthor() {
        return author;
    }

    public String getTune() {
        return tune;
    }

    public String getTitle() {
        return title;
    }

    String getNumber() {
        return number;
    }
}
