/*
 * Checks what survives a restart: an exhibition left from the pause menu, and shots captured by
 * GameState.replays. mainMenu rebuilds the menu and table as the next start would, so only stored
 * data can bring earlier state back. Tests write odd values straight into the table, so that a
 * load which brings them back proves the save carried them. Playback is ticked by hand, since the
 * loop is stopped.
 */
package com.nordedex.ksp;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import physics.FixedMath;
import physics.GameSimulation;

public class SaveAndReplayTest {
    private GameMenu menu;
    private GameSimulation table;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootWithoutLoop();
    }

    /** A fresh menu and table, as at the next start. */
    @Before
    public void mainMenu() {
        Phone.restart();
        menu = GameState.menu;
        table = GameState.simulation;
        assertEquals(1, Phone.screen());
    }

    /**
     * Job 10: leaving an exhibition from the pause menu saves it, and Continue resumes it; the
     * computer's aiming, whose aim is not saved, starts again.
     */
    @Test
    public void exhibitionLeftFromThePauseMenuContinuesWhereItStopped() throws Exception {
        Phone.choose(0);
        Phone.screen();
        Phone.choose(1);
        Phone.screen();
        Phone.choose(1);
        assertEquals(10, Phone.screen());
        menu.select();
        table.tick();
        // Marks the table with values play would not produce: ball 5 at x 12345, a won frame for
        // the computer and phase 111.
        table.balls[5].position.x = 12345;
        table.state.players[1].wins = 1;
        table.state.phase = 111;
        String opponent = table.getRightName();
        // Brings up the pause menu, whose fourth row leaves and saves the exhibition.
        GameMenu.startMenuMusic();
        assertEquals(16, Phone.screen());
        Phone.choose(3);
        assertEquals(163, Phone.screen());
        menu.select();
        assertEquals(1, Phone.screen());

        // A second restart within the test: the table and menu are new objects, so only the save
        // can hold the marked values.
        mainMenu();
        Phone.choose(0);
        Phone.screen();
        Phone.choose(1);
        assertEquals(9, Phone.screen());
        // The fourth row is Continue, which now exists because a save is stored.
        Phone.choose(3);
        assertEquals(6, GameState.view.state);
        assertEquals(2, table.getLevel());
        assertEquals("9 Ball", 2, table.getMode());
        // Saved at 111 but loaded at 110, so the computer's turn begins again rather than resuming
        // mid-aim.
        assertEquals(110, table.getPhase());
        assertEquals(12345, table.balls[5].position.x);
        assertFalse(table.isBallActive(10));
        assertEquals("Player", table.getLeftName());
        assertEquals(opponent, table.getRightName());
        // The -1 suffix is the computer's saved frame win, written the same way as Player-1 in
        // PlayTest.
        assertTrue(opponent.endsWith("-1"));
        // The resumed turn must run to its end within the time limit.
        Table.computerTurn();
    }

    /** Job 11: the left soft key replays the last shot, and "Save" stores it in a slot. */
    @Test
    public void instantReplayPlaysTheShotAgainAndSavesItToASlot() throws Exception {
        Phone.choose(0);
        Phone.screen();
        Phone.choose(0);
        Phone.screen();
        menu.select();
        table.tick();
        table.tick();
        table.beginPlay();
        // The replay must put the cue ball back here, rolling with negative x velocity.
        int cueX = table.balls[0].position.x;
        Table.shoot(0);
        Table.settle();
        assertTrue(table.balls[0].position.x != cueX);
        // The first press restarts the shot paused from its captured state. The second opens the
        // replay menu, screen 172.
        table.onActionPressed();
        table.tick();
        assertTrue(table.isPaused());
        assertEquals(cueX, table.balls[0].position.x);
        assertTrue(table.balls[0].velocity.x < 0);
        table.onActionPressed();
        assertEquals(5, GameState.view.state);
        assertEquals(172, Phone.screen());
        // The second row stores the shot, which the list then shows at index 1 as Replay 2.
        menu.moveDown();
        menu.select();
        assertEquals(6, GameState.view.state);
        assertEquals("Replay 2", GameState.replays.listReplays()[1]);
        // After the save the replay runs on and must end unpaused in phase 10.
        Table.settle();
        assertFalse(table.isPaused());
        assertEquals(10, table.getPhase());
    }

    /** Job 12: a stored slot plays back and returns to the list; an "Empty" one does nothing. */
    @Test
    public void viewReplaysPlaysAStoredSlotAndIgnoresAnEmptyOne() throws Exception {
        // Stores a slow shot from this table in slot 2, then overwrites the current capture with a
        // still table, so any rolling seen later comes from slot 2.
        table.balls[0].active = true;
        // One tenth of full power in fixed point.
        table.state.power = FixedMath.fromInt(1) / 10;
        GameState.replays.captureState(table.balls, table.state);
        GameState.replays.saveReplay(2);
        GameSimulation still = new GameSimulation();
        GameState.replays.captureState(still.balls, still.state);
        Phone.choose(1);
        assertEquals(171, Phone.screen());
        assertEquals("Replay 3", menu.replayNames[2]);
        assertEquals("Empty", menu.replayNames[4]);
        // Row 4 is Empty, so choosing it keeps screen 171 and the view on the menu.
        Phone.choose(4);
        assertEquals(171, Phone.screen());
        assertEquals(5, GameState.view.state);
        // Two steps up from row 4 reach row 2, Replay 3.
        menu.moveUp();
        menu.moveUp();
        menu.select();
        assertEquals(5, table.getLevel());
        boolean rolled = false;
        long end = System.currentTimeMillis() + 20000;
        // Ticks until playback hands back to the menu, noting whether the cue ball ever moved in
        // phase 1003.
        while (GameState.view.state == 6 && System.currentTimeMillis() < end) {
            table.tick();
            rolled |= table.getPhase() == 1003 && table.balls[0].velocity.x != 0;
            Thread.sleep(1);
        }
        assertTrue(rolled);
        assertEquals(5, GameState.view.state);
        assertEquals(171, Phone.screen());
    }
}
