/*
 * These tests judge finished shots without rolling them. The shot helper writes the outcome
 * straight into the state: the first ball touched, the pocketed balls and the pot count. It then
 * sets phase 31 for the player or 131 for the computer, and one tick applies the rules. The tests
 * check the next phase, the event code, groups, scores and wins. By these assertions, 10 and 110
 * mean the same shooter continues, 141 and 41 pass the turn with ball in hand, and 151 ends the
 * frame. Balls made inactive by one shot stay off the table for later shots in the same test.
 */
package physics;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.nordedex.ksp.EventCodes;
import com.nordedex.ksp.GameState;
import com.nordedex.ksp.Phone;
import com.nordedex.ksp.Table;

import rms.OptionsStore;

/**
 * The outcome of a shot that has rolled out, judged by tick at phase 31 (the player's shot) or 131
 * (the computer's) in an exhibition.
 */
public class RulesTest {
    private GameSimulation table;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootWithoutLoop();
    }

    @Before
    public void exhibition() {
        GameState.simulation = table = new GameSimulation();
        // These options are static and outlive each test, so they are set afresh here; the
        // frame-win test relies on the target of 25.
        OptionsStore.competitionFrames = 1;
        OptionsStore.straightPoolTarget = 25;
    }

    private void rack(int mode) {
        // The first configure argument is the competition (2 here) and the second is the game: 1
        // is 8 Ball, 2 is 9 Ball and 3 is straight pool. Configuring again also clears the wins.
        table.configure(2, mode, 0, "Player", "Pat");
        table.tick();
    }

    /** An 8 Ball rack in which the player holds group 1 and the computer group 2. */
    private void rackWithGroups() {
        rack(1);
        table.state.players[0].group = 1;
        table.state.players[1].group = 2;
    }

    /** The shooter (0 the player, 1 the computer) touched firstHit first and potted the given balls. */
    private void shot(int shooter, int firstHit, int... potted) {
        // Clearing every pocketed flag keeps one shot's pots from counting in the next. Balls
        // already made inactive are not brought back.
        for (int i = 0; i < 16; i++)
            table.balls[i].pocketed = false;
        table.state.firstHit = firstHit;
        table.state.pocketCount = 0;
        for (int i = 0; i < potted.length; i++) {
            table.balls[potted[i]].active = false;
            table.balls[potted[i]].pocketed = true;
            // The cue ball is marked pocketed but not counted. The post-increment makes the first
            // object ball the firstPocketed one; for potted (0, 3), ball 3 gives a count of 1 and
            // firstPocketed 3.
            if (potted[i] != 0 && table.state.pocketCount++ == 0)
                table.state.firstPocketed = potted[i];
        }
        table.state.phase = shooter == 0 ? 31 : 131;
        table.tick();
    }

    @Test
    public void eightBallOpenTablePotGivesGroupsAndTheShooterPlaysOnUnlessTheShotFouls() {
        rack(1);
        // The event code is zeroed first, so the check that no message was raised means something.
        EventCodes.eventCode = 0;
        shot(0, 3, 3);
        assertEquals(1, table.state.players[0].group);
        assertEquals(2, table.state.players[1].group);
        assertEquals(10, table.getPhase());
        assertEquals("no wrong-ball message", 0, EventCodes.eventCode);
        rack(1);
        shot(0, 3, 0, 3);
        assertEquals(1, table.state.players[0].group);
        assertEquals("a scratch with the pot passes the turn", 141, table.getPhase());
    }

    @Test
    public void eightBallOwnBallPottedPlaysOnAndAClearedGroupMustPlayTheEight() {
        rackWithGroups();
        shot(0, 2, 2);
        assertEquals(10, table.getPhase());
        assertEquals(EventCodes.userContinues, EventCodes.eventCode);
        shot(1, 9, 9);
        assertEquals(110, table.getPhase());
        assertEquals(EventCodes.aiContinues, EventCodes.eventCode);
        // Ball 2 is already gone from the earlier shot, so these pots clear group 1, and group 3
        // means the player must now play the 8.
        shot(0, 1, 1, 3, 4, 5, 6, 7);
        assertEquals(3, table.state.players[0].group);
        assertEquals(2, table.state.players[1].group);
    }

    @Test
    public void eightBallFoulsPassTheTurnWithBallInHand() {
        rackWithGroups();
        shot(0, 9);
        assertEquals(141, table.getPhase());
        assertEquals(EventCodes.wrongTouchAisTurn, EventCodes.eventCode);
        // A firstHit of 0 stands for a shot that touched no object ball.
        shot(0, 0);
        assertEquals(141, table.getPhase());
        assertEquals(EventCodes.noTouchAisTurn, EventCodes.eventCode);
        shot(0, 2, 0);
        assertEquals("cue ball potted", 141, table.getPhase());
        shot(0, 9, 2);
        assertEquals(141, table.getPhase());
        assertEquals(EventCodes.wrongPotAisTurn, EventCodes.eventCode);
        shot(1, 1, 1);
        assertEquals("the computer's foul gives the player the cue ball", 41, table.getPhase());
        assertEquals(EventCodes.wrongPotUsersTurn, EventCodes.eventCode);
    }

    @Test
    public void eightBallPottedWinsForAFairShooterAndLosesForAFoulOne() {
        rackWithGroups();
        shot(1, 8, 8);
        assertEquals("User wins.", EventCodes.eightPottedUserWins, EventCodes.eventCode);
        assertEquals(1, table.state.players[0].wins);
        // Re-racking resets the wins, so each block below counts its win from zero.
        rack(1);
        table.state.players[1].group = 3;
        shot(1, 8, 8);
        assertEquals("AI wins.", EventCodes.eightPottedAiWins, EventCodes.eventCode);
        assertEquals(1, table.state.players[1].wins);
        rackWithGroups();
        shot(0, 1, 1, 8);
        assertEquals("the 8 before the group is cleared loses", EventCodes.eightPottedAiWins,
                EventCodes.eventCode);
        assertEquals(1, table.state.players[1].wins);
        assertEquals(0, table.state.players[0].wins);
    }

    @Test
    public void nineBallLegalHitPotsPlayOnMissesPassAndTheNineWins() {
        rack(2);
        // In 9 Ball the group holds 10 plus the lowest ball on the table; potting ball 1 moves
        // both players to 12.
        assertEquals(11, table.state.players[0].group);
        shot(0, 1);
        assertEquals(110, table.getPhase());
        shot(1, 1, 1);
        assertEquals(110, table.getPhase());
        assertEquals("the lowest ball up is next for both", 12, table.state.players[0].group);
        assertEquals(12, table.state.players[1].group);
        shot(1, 2, 9);
        assertEquals(1, table.state.players[1].wins);
        assertEquals(151, table.getPhase());
    }

    @Test
    public void nineBallWrongFirstHitIsAFoulAndSpotsThePottedNine() {
        rack(2);
        shot(0, 3, 9);
        assertEquals(141, table.getPhase());
        assertTrue(table.isBallActive(9));
        // The wrongly potted 9 comes back on its spot at x -2.4 units (positions divided by
        // 65536).
        assertEquals(-2.4, table.balls[9].position.x / 65536.0, 0.001);
        assertEquals(0, table.state.players[1].wins);
    }

    @Test
    public void straightPoolScoresPotsChargesFoulsAndRacksAgain() {
        rack(3);
        shot(0, 4, 4, 5);
        assertEquals(2, table.getLeftScore());
        assertEquals(10, table.getPhase());
        shot(0, 0);
        // Two points for the pots, less one for the shot that touched nothing, leaves 1.
        assertEquals(1, table.getLeftScore());
        assertEquals(141, table.getPhase());
        shot(1, 6, 0, 6);
        assertEquals("a scratch costs a point even with a pot", -1, table.getRightScore());
        assertEquals(41, table.getPhase());
        int x = table.balls[15].position.x;
        table.balls[15].position.x = x + 1000;
        // The cue ball is put at -2.4, the spot where the rack goes, so the re-rack has to move
        // it.
        table.balls[0].position.x = -FixedMath.fromInt(24) / 10;
        // Balls 4 to 6 are already down, so these eleven pots leave only ball 15 on the table, and
        // the score goes from 1 to 12.
        shot(0, 1, 1, 2, 3, 7, 8, 9, 10, 11, 12, 13, 14);
        assertEquals(12, table.getLeftScore());
        assertEquals("re-racked", 15, Table.activeObjectBalls());
        assertEquals("the last ball stays where it was", x + 1000, table.balls[15].position.x);
        assertEquals("a cue ball in the rack goes back to its spot", 1.9, table.balls[0].position.x / 65536.0, 0.001);
    }

    @Test
    public void straightPoolFrameIsWonAtTheTargetScore() {
        rack(3);
        // One more pot takes the score from 24 to the target of 25.
        table.state.players[0].score = 24;
        shot(0, 1, 1);
        assertEquals(1, table.state.players[0].wins);
        assertEquals(151, table.getPhase());
    }
}
