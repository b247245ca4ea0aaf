/*
 * Global mutable static flags; ReloadFlags marks campaigns or ads as changed.
 */
package com.ralravel.zaloads.constants;

public class FeatureFlags {

    public static class ReloadFlags {
        public static boolean campaignsChanged;
        public static boolean adsChanged;
    }


    public static boolean enabled;

}
