/*
 * Plays each game type's path through the menu and the table with the loop stopped, calling tick
 * and Table's helpers by hand. Before each test, a fresh menu and table are made, one frame per
 * match is set and screen 4, the game type list, is opened. Table.winFrame and loseFrame lay out a
 * lone 8 ball shot and settle it. The tests therefore check how an exhibition, tournament or
 * ladder reacts to a frame's end, not the ball physics.
 */
package com.nordedex.ksp;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import physics.GameSimulation;
import rms.OptionsStore;
import rms.SaveGame;

public class PlayTest {
    private GameMenu menu;
    private GameSimulation table;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootWithoutLoop();
    }

    @Before
    public void mainMenu() {
        Phone.restart();
        menu = GameState.menu;
        table = GameState.simulation;
        // One frame per match, so a single winFrame decides it. The last test sets its own value.
        OptionsStore.competitionFrames = 1;
        assertEquals(1, Phone.screen());
        Phone.choose(0);
        assertEquals(4, Phone.screen());
    }

    /** Job 5: rack, cue placement, aim, spin, a shot that breaks the rack, and a new rack once all are potted. */
    @Test
    public void practiceShotBreaksTheRackAndTheRackIsLaidAgainWhenAllArePotted() throws Exception {
        Phone.choose(0);
        assertEquals(5, Phone.screen());
        // Turns on the aim aids before starting, which the table must then hold as 1.
        menu.adjustRight();
        menu.select();
        assertEquals(6, GameState.view.state);
        assertEquals(1, table.state.aimAids);
        // After the first tick fifteen object balls are racked; after the second the cue ball
        // awaits placement, where nudgeUp raises its z.
        table.tick();
        assertEquals(15, Table.activeObjectBalls());
        table.tick();
        assertTrue(table.isTurnEnd());
        int z = table.getBallZ(0);
        table.nudgeUp();
        assertTrue(table.getBallZ(0) > z);
        table.beginPlay();
        assertTrue(table.isAimPhase());
        // Rotating left from angle 0 wraps below zero, so the angle reads above 300.
        table.rotateAimLeft();
        assertTrue(table.getAimAngle() > 300);
        table.tiltRight();
        assertEquals(1, table.getTiltDegrees());
        // movedSince counts balls whose x changed or that left play, and more than five must do so
        // after the break.
        int[] rack = Table.objectBallsX();
        Table.shoot(0);
        assertEquals(22, table.getPhase());
        Table.settle();
        assertTrue("the cue ball broke the rack", Table.movedSince(rack) > 5);
        // Takes every object ball off at phase 10, so the shot ends with none left and the next
        // tick must rack fifteen again.
        for (int i = 1; i < 16; i++)
            table.balls[i].active = false;
        table.state.phase = 10;
        Table.shoot(0);
        Table.settle();
        table.tick();
        assertEquals(15, Table.activeObjectBalls());
    }

    /** Job 6: the toss, the computer's shot, and the You Win screen when the frames are won. */
    @Test
    public void exhibitionComputerShootsAndWinningShowsYouWinThenTheMenu() throws Exception {
        Phone.choose(1);
        assertEquals(9, Phone.screen());
        Phone.choose(0);
        assertEquals(10, Phone.screen());
        menu.moveDown();
        // A step right on the second row gives mode 1, the 8 Ball mode that winFrame relies on.
        menu.adjustRight();
        menu.select();
        assertEquals(2, table.getLevel());
        assertEquals(1, table.getMode());
        assertEquals(PlayerNames.names[menu.opponentIndices[0]], table.getRightName());
        // The toss is redrawn from phase 0 until it lands on phase 1, so the computer's shot
        // starts from a known point.
        do {
            table.state.phase = 0;
            table.tick();
        } while (table.getPhase() != 1);
        table.setPlaying(false);
        int[] rack = Table.objectBallsX();
        Table.computerTurn();
        assertTrue("the computer broke the rack", Table.movedSince(rack) > 0);
        Table.winFrame();
        // Winning the only frame shows screen 200 with the view back on the menu.
        assertEquals(200, Phone.screen());
        assertEquals(5, GameState.view.state);
        menu.select();
        assertEquals(1, Phone.screen());
    }

    /** Job 7: three rounds with the bracket between them, then the cup, also after an earlier tournament. */
    @Test
    public void tournamentOfThreeRoundsEndsWithTheCup() throws Exception {
        // Stands for an earlier tournament. Starting a new one must reset it, as round 2 after the
        // first win shows.
        menu.roundNumber = 4;
        Phone.choose(2);
        assertEquals(11, Phone.screen());
        Phone.choose(0);
        assertEquals(12, Phone.screen());
        menu.select();
        assertEquals(13, Phone.screen());
        menu.select();
        assertEquals(3, table.getLevel());
        assertEquals(PlayerNames.names[menu.opponentIndices[0]], table.getRightName());
        Table.winFrame();
        assertEquals(18, Phone.screen());
        assertEquals(2, menu.roundNumber);
        menu.select();
        assertEquals(PlayerNames.names[menu.roundOpponents[0]], table.getRightName());
        Table.winFrame();
        assertEquals(18, Phone.screen());
        menu.select();
        assertEquals(PlayerNames.names[menu.finalOpponent], table.getRightName());
        // Saved just before the final, so reaching the cup screen, 201, must delete that save.
        SaveGame.save();
        Table.winFrame();
        assertEquals(201, Phone.screen());
        assertFalse("the won tournament's save is gone", SaveGame.hasTournamentSave());
    }

    /** Job 8: the ladder from the 15th name to the 1st, then the cup. */
    @Test
    public void sharksLadderClimbsFromTheFifteenthNameToTheCup() throws Exception {
        Phone.choose(3);
        assertEquals(14, Phone.screen());
        Phone.choose(0);
        assertEquals(15, Phone.screen());
        menu.select();
        assertEquals(4, table.getLevel());
        // The opponents run from name index 14 down to 0, one won frame each. The save made before
        // the last frame must be gone on the cup screen.
        for (int i = 14; i >= 0; i--) {
            assertEquals(PlayerNames.names[i], table.state.players[1].name);
            if (i == 0)
                SaveGame.save();
            Table.winFrame();
        }
        assertEquals(201, Phone.screen());
        assertFalse("the won ladder's save is gone", SaveGame.hasSharksSave());
    }

    @Test
    public void aLostMatchEndsTheTournamentOrTheLadderAndDropsItsSave() throws Exception {
        // Levels 3 and 4 are the tournament and the ladder. Each gets a save and a lost frame,
        // then must show screen 202 with its save removed before select goes back to the main
        // menu.
        for (int level = 3; level <= 4; level++) {
            table.configure(level, 1, 0, "Player", "Pat");
            SaveGame.save();
            Table.loseFrame();
            assertEquals(202, Phone.screen());
            assertFalse(level == 3 ? SaveGame.hasTournamentSave() : SaveGame.hasSharksSave());
            menu.select();
            assertEquals(1, Phone.screen());
        }
    }

    @Test
    public void aMatchNeedsMostOfTheFramesSetInOptions() throws Exception {
        // With three frames, the first win racks again at phase 0, and the left name carries the
        // score as Player-1. The second win is a majority and ends the match at phase 151 with
        // screen 200.
        OptionsStore.competitionFrames = 3;
        table.configure(2, 1, 0, "Player", "Pat");
        Table.winFrame();
        assertEquals("one frame of three racks the next", 0, table.getPhase());
        assertEquals("Player-1", table.getLeftName());
        Table.winFrame();
        assertEquals(151, table.getPhase());
        assertEquals(200, Phone.screen());
    }
}
