/*
 * Plain holder for two int values, both starting at zero.
 */
package com.ralravel.zaloads.entity;

public class IntPair {
	public int first = 0;
	public int second = 0;
}
