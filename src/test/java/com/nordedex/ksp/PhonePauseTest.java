/*
 * Runs the real game loop through pause and resume at three points: the mute prompt, the main menu
 * with music playing, and a shot still rolling. Each pause is held for 300 ms so the loop has time
 * to act. A cue ball that has not moved then shows the simulation stopped.
 */
package com.nordedex.ksp;

import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class PhonePauseTest {
    /**
     * Job 15: pauseApp stops the loop's work and the music; startApp brings back the menu and its
     * music, or the mute prompt while there is no menu yet.
     */
    @Test
    public void pauseStopsPlayAndMusicAndStartBringsBackTheMenuWithMusic() throws Exception {
        Phone.launch();
        GameState.game.pauseApp();
        Thread.sleep(300);
        // Resuming before any menu exists must bring back the mute prompt, which answer then
        // responds to.
        GameState.game.startApp();
        Phone.answer(false);
        GameState.game.pauseApp();
        // Checked without waiting: the music player is already gone when pauseApp returns.
        assertNull("the menu music stops at once", Phone.music());
        Thread.sleep(300);
        GameState.game.startApp();
        Phone.await(() -> Phone.music() != null && Phone.music().getState() == Player.STARTED);
        Phone.pick(0);
        Phone.pick(0);
        Phone.pick(0);
        Phone.await(() -> GameState.simulation.getPhase() == 40);
        GameState.simulation.beginPlay();
        Table.shoot(0);
        Phone.await(() -> GameState.simulation.getPhase() == 30);
        GameState.game.pauseApp();
        Phone.await(() -> GameState.view.state == 5);
        int x = GameState.simulation.balls[0].position.x;
        assertTrue("still rolling", GameState.simulation.balls[0].velocity.x != 0);
        Thread.sleep(300);
        // Still at the same x after 300 ms, so the table is no longer ticked while paused.
        assertEquals(x, GameState.simulation.balls[0].position.x);
        GameState.game.startApp();
        Phone.await(() -> Phone.music() != null && Phone.music().getState() == Player.STARTED);
        // Resuming mid-game lands on the pause menu, screen 16, with music playing.
        Phone.await(() -> (Integer) Phone.get(GameState.menu, "screenState") == 16);
    }
}
