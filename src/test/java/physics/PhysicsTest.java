/*
 * These tests drive GameSimulation tick by tick on a practice table where only ball 0, the cue
 * ball, is left in play. Each test places balls with Table.place, gives them velocity directly and
 * asserts on positions, velocities and the state fields that the tick fills in. Table's static
 * helpers get no table argument, so the simulation is published through GameState.simulation
 * before they are used. Distances and speeds are in FixedMath units, where ONE is one table unit.
 */
package physics;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.nordedex.ksp.GameState;
import com.nordedex.ksp.Phone;
import com.nordedex.ksp.Table;

/**
 * Balls rolling in practice: the table is ticked at phase 30, as after a shot.
 */
public class PhysicsTest {
    private static final int ONE = FixedMath.fromInt(1);
    private GameSimulation table;

    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootWithoutLoop();
    }

    @Before
    public void emptyPracticeTable() {
        // Table.shoot is given no table, yet its effect shows on table.balls[0], so the simulation
        // has to be published here first.
        GameState.simulation = table = new GameSimulation();
        table.configure(1, 1, 0, null, null);
        // The first tick after configure lays the balls out; the loop after it switches off object
        // balls 1 to 15.
        table.tick();
        for (int i = 1; i < 16; i++)
            table.balls[i].active = false;
        table.state.phase = 30;
    }

    /**
     * Only x and z are set, since the table plane is x/z; y keeps whatever the tick left.
     */
    private void roll(Ball ball, int vx, int vz) {
        ball.velocity.x = vx;
        ball.velocity.z = vz;
    }

    @Test
    public void headOnCollisionHandsTheSpeedToTheStruckBall() {
        // The balls start half a unit apart on the x axis, and the cue ball is aimed straight at
        // ball 5 so the collision is head-on.
        Table.place(table.balls[0], 0, 0);
        Table.place(table.balls[5], ONE / 2, 0);
        roll(table.balls[0], ONE / 10, 0);
        for (int i = 0; i < 10; i++)
            table.tick();
        assertEquals(5, table.state.firstHit);
        // Ball 5 must carry away more than half of the cue ball's 0.1 speed, while the cue ball
        // keeps under a hundredth of a unit.
        assertTrue(table.balls[5].velocity.x > ONE / 20);
        assertTrue(Math.abs(table.balls[0].velocity.x) < ONE / 100);
    }

    @Test
    public void cushionTurnsTheBallBackInsideTheTable() {
        Table.place(table.balls[3], ONE, ONE * 14 / 10);
        roll(table.balls[3], 0, ONE / 10);
        for (int i = 0; i < 3; i++)
            table.tick();
        assertTrue(table.balls[3].active);
        assertTrue(table.balls[3].velocity.z < 0);
        // Left alone, three ticks at 0.1 would carry the ball from z 1.4 to 1.7, so this bound
        // shows the cushion held it in.
        assertTrue(table.balls[3].position.z <= ONE * 155 / 100);
    }

    @Test
    public void ballInAPocketDropsAndIsCounted() {
        Table.place(table.balls[3], ONE * 3, ONE * 14 / 10);
        roll(table.balls[3], ONE / 20, ONE / 20);
        for (int i = 0; i < 5; i++)
            table.tick();
        assertFalse(table.balls[3].active);
        assertTrue(table.balls[3].pocketed);
        assertEquals(1, table.state.pocketCount);
        assertEquals(3, table.state.firstPocketed);
    }

    @Test
    public void ballsSlowDownAndTheShotEnds() {
        Table.place(table.balls[0], 0, 0);
        roll(table.balls[0], ONE * 3 / 100, 0);
        // The 500-tick cap ends the loop even if the shot never settles, and the phase assertion
        // then fails instead of hanging.
        for (int i = 0; i < 500 && table.getPhase() == 30; i++)
            table.tick();
        // Phase 32 follows 30 once the balls stop, and the cue ball must have travelled past one
        // unit first.
        assertEquals(32, table.getPhase());
        assertEquals(0, table.balls[0].velocity.x);
        assertTrue(table.balls[0].position.x > ONE);
    }

    @Test
    public void aimAngleSetsTheShotDirection() {
        table.state.phase = 10;
        Table.shoot(0);
        assertTrue("0 degrees shoots at the rack, along -x", table.balls[0].velocity.x < -ONE / 10);
        // The second shot starts from the same aiming phase as the first.
        table.state.phase = 10;
        Table.shoot(90);
        assertTrue(table.balls[0].velocity.z > ONE / 10);
        assertEquals(0, table.balls[0].velocity.x, ONE / 100);
    }

    @Test
    public void fixedPointArithmetic() {
        assertEquals(6 * ONE, FixedMath.mul(2 * ONE, 3 * ONE));
        assertEquals(ONE / 2, FixedMath.div(ONE, 2 * ONE));
        assertEquals(5 * ONE, FixedMath.sqrt(25 * ONE), ONE / 100);
        // Minus one and a half maps to -2, so toInt rounds down; truncating toward zero would give
        // -1.
        assertEquals(-2, FixedMath.toInt(-ONE * 3 / 2));
        assertEquals(5 * ONE, Vec3.length(new Vec3(3 * ONE, 0, 4 * ONE)), ONE / 100);
        Vec3 unit = Vec3.normalize(new Vec3(3 * ONE, 0, 4 * ONE));
        assertEquals(ONE * 6 / 10, unit.x, ONE / 100);
        // A zero vector normalizes to zero rather than failing on the length of zero.
        assertEquals(0, Vec3.normalize(new Vec3()).x);
    }
}
