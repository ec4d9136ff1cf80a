package com.nordedex.ksp;

import physics.GameSimulation;
import rms.ReplayStore;

/**
 * Shared objects start null; SaveGame uses simulation and menu without checking, so they must be
 * set first.
 */
public final class GameState {
	public static Kickshot game = null;
	public static GameView view = null;
	public static GameMenu menu = null;
	public static GameSimulation simulation = null;
	public static ReplayStore replays = null;
	public static int screenHeight = 220;
	public static int screenWidth = 176;
	public static boolean running = false;
}
