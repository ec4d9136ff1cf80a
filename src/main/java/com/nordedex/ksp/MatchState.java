package com.nordedex.ksp;

import physics.GameSimulation;

/**
 * The table's match: whose turn and phase, game type and level, the shot being aimed and the two
 * players. GameSimulation plays it, SaveGame stores it and ReplayStore records its shot.
 */
public class MatchState {
    public GameSimulation.PlayerSlot[] players = new GameSimulation.PlayerSlot[2];
    public int phase = 0;
    public int mode = 0;
    public int level = 1;
    public int pocketCount = 0;
    public int firstHit = 0;
    public int firstPocketed = 0;
    public int aimStep = GameSimulation.getStartAimStep();
    public int aimAngle = 0;
    public int shotAngle = 0;
    public int power = 0;
    public int spinX = 0;
    public int spinY = 0;
    public int aimAids;
    public int nameIndex = 14;
    public boolean paused = false;
}
