package com.brivetia.component;

/**
 * States of the editor's video player: its buttons set them, and MainPanel1 acts on them when it
 * next draws.
 */
public enum VidUState {
	NONE, PAUSED, PAUSED_SELECTED, TMOVE, END_TMOVE, PLAY, PLAY_PAUSE, RESTART, LOAD_MOVIE, HIDE, FB, FF
}
