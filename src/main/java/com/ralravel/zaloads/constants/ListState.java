/*
 * Four states of a data list: fetching, showing, empty, offline.
 */
package com.ralravel.zaloads.constants;

public enum ListState {
    GET_DATA, SHOW_DATA, NO_DATA, NO_CONNECTION
}
