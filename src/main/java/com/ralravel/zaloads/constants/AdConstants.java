/*
 * Groups ad constants; AdType names the four kinds of ad.
 */
package com.ralravel.zaloads.constants;

public class AdConstants {

    public enum AdType {
        STANDARD, OFFER, TOP_CATE, VIDEO
    }
}
