package com.ralravel.zaloads.entity;

/**
 * An action id and the label shown for it in an option list.
 */
public class IndexedLabel {

    public int index;
    public String label;

    public IndexedLabel(int index, String label) {
        this.index = index;
        this.label = label;
    }
}
