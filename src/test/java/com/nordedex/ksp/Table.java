package com.nordedex.ksp;

import physics.Ball;
import physics.FixedMath;
import physics.GameSimulation;

/**
 * Plays the table the way GameView's keys and loop do: FIRE held and released, and tick each frame.
 */
public final class Table {
    private static final int[] ROLLING = {21, 22, 30, 31, 32, 201};

    /** From the aim phase, a full-power shot at the given angle in degrees. */
    public static void shoot(int degrees) {
        GameSimulation table = GameState.simulation;
        table.state.aimAngle = FixedMath.fromInt(degrees);
        for (int i = 0; i <= 10; i++)
            table.advancePhase();
        table.launchBall();
    }

    /** Ticks until the shot has rolled out and been judged. */
    public static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (rolling(GameState.simulation.state.phase)) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the shot never settled");
            GameState.simulation.tick();
            Thread.sleep(1);
        }
    }

    /** Ticks the computer's turn until the player's turn or the frame's end. */
    public static void computerTurn() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (GameState.simulation.state.phase >= 100 && GameState.simulation.state.phase != 151) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the computer never finished");
            GameState.simulation.tick();
            Thread.sleep(1);
        }
    }

    /** The player pots the 8 with only the 8 left to play, and wins the 8 Ball frame. */
    public static void winFrame() throws InterruptedException {
        potEight(false);
    }

    /** The player pots the 8 while a ball of the player's group is still up: a foul that loses the frame. */
    public static void loseFrame() throws InterruptedException {
        potEight(true);
    }

    private static void potEight(boolean early) throws InterruptedException {
        GameSimulation table = GameState.simulation;
        for (int i = 0; i < table.balls.length; i++)
            table.balls[i].active = false;
        place(table.balls[0], 0, FixedMath.fromInt(7) / 10);
        place(table.balls[8], 0, FixedMath.fromInt(11) / 10);
        if (early)
            place(table.balls[1], -FixedMath.fromInt(2), 0);
        table.state.mode = 1;
        table.state.players[0].group = early ? 1 : 3;
        table.state.phase = 10;
        shoot(90);
        settle();
    }

    /** The object balls' x positions, to tell later which of them moved or dropped. */
    public static int[] objectBallsX() {
        int[] x = new int[16];
        for (int i = 1; i < 16; i++)
            x[i] = GameState.simulation.balls[i].position.x;
        return x;
    }

    public static int movedSince(int[] x) {
        int moved = 0;
        for (int i = 1; i < 16; i++)
            if (!GameState.simulation.isBallActive(i) || GameState.simulation.balls[i].position.x != x[i])
                moved++;
        return moved;
    }

    public static int activeObjectBalls() {
        int count = 0;
        for (int i = 1; i < 16; i++)
            if (GameState.simulation.isBallActive(i))
                count++;
        return count;
    }

    public static void place(Ball ball, int x, int z) {
        ball.active = true;
        ball.position.x = x;
        ball.position.z = z;
        ball.velocity.reset();
    }

    private static boolean rolling(int phase) {
        for (int i = 0; i < ROLLING.length; i++)
            if (ROLLING[i] == phase)
                return true;
        return false;
    }
}
