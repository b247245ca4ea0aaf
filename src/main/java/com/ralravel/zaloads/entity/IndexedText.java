/*
 * Pairs an integer index with a text string, defaulting to 0 and an empty string when built
 * without arguments.
 */
package com.ralravel.zaloads.entity;

public class IndexedText {

    private static final String logTag = "ax";

    public int index;
    public String text;

    public IndexedText() {
        index = 0;
        text = "";
    }

    public IndexedText(int index, String text) {
        super();
        this.index = index;
        this.text = text;
    }
}
