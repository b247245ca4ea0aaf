package com.ralravel.zaloads.entity;

/**
 * A message posted on the event bus: code says what happened, value carries its data (may be
 * null).
 */
public class TypedValue {
    public int code;
    public Object value;

    public TypedValue(int code) {
        this.code = code;
        this.value = null;
    }

    public TypedValue(int code, Object value) {
        this.code = code;
        this.value = value;
    }
}
