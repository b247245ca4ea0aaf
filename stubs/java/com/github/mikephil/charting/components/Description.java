// Stand-in for MPAndroidChart's Description (no registry here serves MPAndroidChart): the text the
// chart draws in its lower right corner.
package com.github.mikephil.charting.components;

public class Description {
    private String text = "Description Label";

    public Description() {
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
