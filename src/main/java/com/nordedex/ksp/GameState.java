package com.nordedex.ksp;

import physics.GameSimulation;
import rms.ReplayStore;

/**
 * Shared objects start null; SaveGame uses table and tournament without checking, so they must be
 * set first.
 */
public final class GameState {
	public static Kickshot game = null;
	public static GameView match = null;
	public static GameMenu tournament = null;
	public static GameSimulation table = null;
	public static ReplayStore settings = null;
	public static int screenWidth = 220;
	public static int screenHeight = 176;
	public static boolean running = false;
}
