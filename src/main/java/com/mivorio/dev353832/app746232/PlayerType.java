package com.mivorio.dev353832.app746232;

/**
 * How the player plays a track; its ordinal travels as the PLAYER_TYPE extra.
 */
public enum PlayerType {
	/**
	 * The only constant, so its ordinal is always 0.
	 */
	STREAM
}
