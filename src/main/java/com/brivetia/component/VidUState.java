package com.brivetia.component;

/**
 * States of the video player; the shown files do not use them.
 */
public enum VidUState {
	NONE, PAUSED, PAUSED_SELECTED, TMOVE, END_TMOVE, PLAY, PLAY_PAUSE, RESTART, LOAD_MOVIE, HIDE, FB, FF
}
