/*
 * Parses replacement records, each an index with an original text and its replace_by text, and
 * returns a list of them sorted by index in ascending order.
 */
package com.ralravel.zaloads.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

import com.ralravel.zaloads.util.Logger;

/**
 * No constructor is declared, so a bare instance has index 0 and null strings until fromJson fills
 * them.
 */
public class TextReplacement {
    private static final String logTag = "ay";

    public int index;
    public String original;
    public String replaceBy;

    public static TextReplacement fromJson(JSONObject json) {
        TextReplacement res = null;
        try {
            if (json != null) {
                res = new TextReplacement();

                // These calls pass no default, so missing keys give 0 and empty strings.
                res.index = json.optInt("index");
                res.original = json.optString("original");
                res.replaceBy = json.optString("replace_by");
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
        return res;
    }

    public static ArrayList<TextReplacement> fromJsonArray(JSONArray jsonTextReplacements) {
        ArrayList<TextReplacement> textReplacements = null;
        try {
            // Null or empty input returns null, and non-object elements are skipped.
            if (jsonTextReplacements != null && jsonTextReplacements.length() != 0) {
                textReplacements = new ArrayList<>();

                for (int i = 0; i < jsonTextReplacements.length(); i++) {
                    TextReplacement textReplacement = fromJson(jsonTextReplacements.optJSONObject(i));

                    if (textReplacement != null) {
                        textReplacements.add(textReplacement);
                    }
                }

                // Collections.sort is stable, so records with equal index keep their array order:
                // indexes 3, 1, 3 come out as 1, 3, 3, with the two 3s in their original order.
                Collections.sort(textReplacements, new IndexComparator());
            }
        } catch (Exception e) {
            Logger.error(logTag, e);
        }
        return textReplacements;
    }

    static class IndexComparator implements Comparator<TextReplacement> {
        public int compareByIndex(TextReplacement c1, TextReplacement c2) {
            return Integer.valueOf(c1.index).compareTo(Integer.valueOf(c2.index));
        }

        @Override
        public int compare(TextReplacement lhs, TextReplacement rhs) {
            return compareByIndex(lhs, rhs);
        }
    }
}
