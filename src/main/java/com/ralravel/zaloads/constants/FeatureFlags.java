package com.ralravel.zaloads.constants;

public class FeatureFlags {

    /**
     * Plain mutable statics that start false; any code may flip them.
     */
    public static class LogFlags {
        public static boolean logEnabled;
        public static boolean logVerbose;
    }


    public static boolean enabled;

}
