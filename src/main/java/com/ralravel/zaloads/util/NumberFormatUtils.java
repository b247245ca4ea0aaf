/*
 * Turns a decimal integer string into text with a comma every three digits, then can swap zero for
 * a dash or append a currency symbol. Long.parseLong throws NumberFormatException on non-numeric
 * input, and nothing here catches it.
 */
package com.ralravel.zaloads.util;

import com.ralravel.zaloads.enums.Currency;

public class NumberFormatUtils {

    public static String formatThousands(String value) {
        long realValue = Long.parseLong(value);
        String formatedValue = new String();
        // Peels off three digits at a time from the right and zero-pads each group: 1234567 gives
        // ",567", then ",234", leaving "1,234,567"; 1005 gives "1,005". Negative values skip the
        // loop.
        while (realValue >= 1000){
            long p = realValue % 1000;
            realValue = realValue / 1000;

            if (realValue >= 1 && p >= 1000){
                formatedValue = ",000" + formatedValue;
            } else if (realValue >= 1 && p >= 100){
                formatedValue = "," + p + formatedValue;
            } else if (realValue >= 1 && p >= 10){
                formatedValue = ",0" + p + formatedValue;
            } else if (realValue >= 1 && p >= 0){
                formatedValue = ",00" + p + formatedValue;
            }
        }

        formatedValue = String.valueOf(realValue) + formatedValue;
        return formatedValue;
    }

    public static String formatWithUnit(String value, Currency unit) {
        String formatedValue = formatThousands(value);
        // Only an exact "0" becomes a dash. The symbol is appended only for the four listed units.
        if (formatedValue.equals("0")) formatedValue = "-";
        else {
            switch (unit){
                case VND:
                case NONE:
                case DONG:
                case D:
                    formatedValue = formatedValue + unit.getSymbol(); break;
                default: break;
            }
        }

        return formatedValue;
    }

    public static String formatOrDash(String value) {
        String formatedValue = formatThousands(value);
        if (formatedValue.equals("0")) formatedValue = "-";
        return formatedValue;
    }

}
