/*
 * Single callback that receives a value that has been set, as a Number.
 */
package com.ralravel.zaloads.listener;

public interface ValueSetListener {

    void onValueSet(Number value);

}
