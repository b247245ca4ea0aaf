package com.ralravel.zaloads.state;

public enum VideoState {
    PLAY, PLAY_SUCCESS, PAUSE, RESUME, PLAY_FAILED, NO_SOURCE, READY_TO_PLAY
}
