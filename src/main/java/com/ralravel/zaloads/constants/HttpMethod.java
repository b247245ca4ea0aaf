/*
 * HTTP verbs whose toString indexes names by ordinal, so both orders must match.
 */
package com.ralravel.zaloads.constants;

public enum HttpMethod {
    GET,
    POST;

    private static final String[] names = {"GET", "POST"};

    @Override
    public String toString() {
        return names[ordinal()];
    }
}
