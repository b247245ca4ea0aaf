/*
 * Chart color array holding one color parsed from a hex string.
 */
package com.ralravel.zaloads.constants;

import com.github.mikephil.charting.utils.ColorTemplate;

public class ColorPalette {

    public static final int[] colors = {
            ColorTemplate.rgb("#009DFE")
    };

}
