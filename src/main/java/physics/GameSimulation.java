/*
 * Runs a pool table simulation in FixedMath integers: sixteen Ball objects, index 0 being the cue
 * ball, move, slow down, bounce off four cushion lines, drop into six box-shaped pockets and
 * collide, while one MatchState holds scores, groups, aim, spin, power and a numeric phase. tick()
 * drives the game flow by dispatching on state.level to a per-level handler that advances the
 * phase machine, steps the physics through updateBalls and ballsMoving, and scores finished shots
 * by state.mode. Input methods such as the nudges, tilt and pitch, the aim rotations, advancePhase
 * and launchBall change the same state between ticks, and planShot fills targets and ghostBalls
 * with aim-preview points. The second slot's shots go through chooseAim, an angle search, a turn
 * of fromInt(1) per tick and a power ramp before launchBall. Shots are captured into and restored
 * from GameState.replays so they can be rolled again.
 */
package physics;

import com.nordedex.ksp.EventCodes;
import com.nordedex.ksp.GameMenu;
import com.nordedex.ksp.GameState;
import com.nordedex.ksp.MatchState;
import com.nordedex.ksp.PlayerNames;
import rms.OptionsStore;
import rms.SaveGame;
import sound.SoundManager;

import java.util.Random;

/**
 * Phase values: 0 racks, 1 waits after the rack, 40 and 41 are cue placement on the first slot's
 * turn, 10 aiming, 21 charging power, 22 launched, 30 rolling and 31 scoring. The second slot
 * mirrors these as 110 choosing a shot, 111 turning the cue, 121 charging, 122 launched, 130
 * rolling and 131 scoring, with 140 and 141 leading to 110. 151 ends the match, 201 replays the
 * last shot and 1001 to 1005 run the level 5 replay.
 */
public final class GameSimulation {
    /**
     * Lengths, speeds and angles are FixedMath values written as FixedMath.fromInt(n) divided by
     * an integer, so TILT_LIMIT is 2/10 of fromInt(1) and DAMPING 99/100 of it. Several constants
     * also serve as plain factors: ACCEL_STEP as 2 for halving pocket sums and doubling rack
     * spacing, FRICTION_A to FRICTION_C as 3, 4 and 5 in rack rows, and BALL_RADIUS as one unit of
     * angle and of scale.
     */
    private static final int TILT_LIMIT = FixedMath.fromInt(2) / 10;
    private static final int SPEED_EPSILON = FixedMath.fromInt(2) / 100;
    private static final int BALL_RADIUS = FixedMath.fromInt(1);
    private static final int CLEARANCE = FixedMath.fromInt(1) / 10;
    private static final int NUDGE_STEP = FixedMath.fromInt(1) / 100;
    private static final int CUSHION_BOUNCE = FixedMath.fromInt(9) / 10;
    private static final int DAMPING = FixedMath.fromInt(99) / 100;
    private static final int AIM_STEP_START = FixedMath.fromInt(25) / 100;
    private static final int ACCEL_STEP = FixedMath.fromInt(2);
    private static final int FRICTION_A = FixedMath.fromInt(3);
    private static final int FRICTION_B = FixedMath.fromInt(4);
    private static final int FRICTION_C = FixedMath.fromInt(5);
    private static final int WALL_LIMIT = FixedMath.fromInt(165) / 100;
    private static final int TABLE_HALF_X = FixedMath.fromInt(33) / 10;
    private static final int CUE_NUDGE = FixedMath.fromInt(33) / 1000;
    private static final int SIDE_LIMIT = FixedMath.fromInt(18) / 10;
    private static final int MAX_TILT = FixedMath.fromInt(8) / 10;
    private static final int TILT_STEP = FixedMath.fromInt(16) / 100;
    private static final int PITCH_STEP = FixedMath.fromInt(4) / 100;
    private static final int CUE_OFFSET = FixedMath.fromInt(19) / 10;
    private static final int BIG_DISTANCE = FixedMath.fromInt(100);
    private static final int MIN_POWER = FixedMath.fromInt(10);
    private static final int SPIN_DEFAULT = FixedMath.fromInt(14);
    private static final int AIM_JITTER = FixedMath.fromInt(5) / 10;
    private static final int HALF_TURN_DEG = FixedMath.fromInt(180);
    private static final int FULL_TURN_DEG = FixedMath.fromInt(359);
    private static final int STOP_SPIN = FixedMath.fromInt(3) / 10000;
    private static final int STOP_SPEED = FixedMath.fromInt(17) / 1000;
    /**
     * Index 0 is the cue ball and 1 to 15 the object balls; the constructor sets number to 1 for
     * balls 1 to 7, 3 for ball 8 and 2 for balls 9 to 15, the same values PlayerSlot.group uses.
     */
    public Ball[] balls = new Ball[16];
    /**
     * Five points on the cue ball's traced path, filled by planShot and read through getTargetX
     * and getTargetZ.
     */
    Ball[] targets = new Ball[5];
    /**
     * Five points on the path the touched object ball would take, filled by planShot only when
     * canShoot allows it.
     */
    Ball[] ghostBalls = new Ball[5];
    /**
     * Index of the object ball planShot's trace touched, or 0 when no departure path was computed.
     */
    int hitIndex = 0;
    /**
     * Margin kept inside the cushion lines by zoneOf and updateBalls; also the base of ball
     * spacing in arrangeBalls and of the respot distance in scoreNineBall.
     */
    private int clearanceOffset = CLEARANCE;
    /**
     * Per-axis prefilter in overlapsBall, and the step length of hasClearPath and the
     * ball-to-contact offset in chooseAim.
     */
    private int touchRange = TILT_LIMIT;
    /**
     * Two balls touch when the squared distance between centres is at or under this, so dx = dz =
     * 1/10 gives 1/100 + 1/100, equal to the limit, and counts as touching.
     */
    private int collisionLimit = SPEED_EPSILON;
    /**
     * Cushion normals pointing back into the table: topBounce (+z) serves the -z side (zone 2),
     * bottomBounce the +z side (zone 1), leftBounce (+x) the -x side (zone 4) and rightBounce the
     * +x side (zone 3).
     */
    Vec3 topBounce = new Vec3(0, 0, BALL_RADIUS);
    Vec3 bottomBounce = new Vec3(0, 0, -BALL_RADIUS);
    Vec3 leftBounce = new Vec3(BALL_RADIUS, 0, 0);
    Vec3 rightBounce = new Vec3(-BALL_RADIUS, 0, 0);
    static final int cushionBounce = CUSHION_BOUNCE;
    static final int dampingStep = DAMPING;
    static final int stopSpeed = STOP_SPEED;
    static final int stopSpin = STOP_SPIN;
    /**
     * power is kept in multiples of SPEED_UNIT, so getPower reports whole steps and both charge
     * loops stop at 10 of them.
     */
    private static final int SPEED_UNIT = SPEED_EPSILON;
    /**
     * The single mutable game record: phase, level, mode, aim, spin, power, shot counters and the
     * two PlayerSlot entries; replays capture and restore it together with balls.
     */
    public MatchState state;
    // Pocket bounds as {minX, minZ, maxX, maxZ}.
    static final int[][] POCKETS = new int[][] {
        {
            FixedMath.fromInt(-33) / 10, FixedMath.fromInt(145) / 100, FixedMath.fromInt(-31) / 10, FixedMath.fromInt(165) / 100
        }, {
            FixedMath.fromInt(-33) / 10, FixedMath.fromInt(-165) / 100, FixedMath.fromInt(-31) / 10, FixedMath.fromInt(-145) / 100
        }, {
            FixedMath.fromInt(31) / 10, FixedMath.fromInt(145) / 100, FixedMath.fromInt(33) / 10, FixedMath.fromInt(165) / 100
        }, {
            FixedMath.fromInt(31) / 10, FixedMath.fromInt(-165) / 100, FixedMath.fromInt(33) / 10, FixedMath.fromInt(-145) / 100
        }, {
            FixedMath.fromInt(-1) / 10, FixedMath.fromInt(145) / 100, CLEARANCE, FixedMath.fromInt(165) / 100
        }, {
            FixedMath.fromInt(-1) / 10, FixedMath.fromInt(-165) / 100, CLEARANCE, FixedMath.fromInt(-145) / 100
        }
    };
    /**
     * Time of the last power step during the second slot's charge in advancePhase, keeping steps
     * more than 100 ms apart.
     */
    private long lastTick = 0L;
    /**
     * Cue velocity picked by chooseAim; phase 110 derives the displayed shot angle from its
     * direction and launchBall copies its x and z into the cue ball in phase 121.
     */
    private Vec3 aimVector;
    /**
     * Start time of the one-second waits in phases 32, 201 and 1004.
     */
    private long stateTimer = 0L;

    /**
     * Starts a new match: only names and wins are reset here, and phase 0 makes the level's tick
     * handler rack on its next call, which for levels 2 to 4 also clears scores and groups.
     */
    public final void configure(int level, int mode, int aimAids,
                                String nameA, String nameB) {
        // paused also marks a restored replay in progress (runTurnState phase 31 skips scoring
        // while it is set), so a new match starts with it cleared.
        this.state.paused = false;
        this.state.level = level;
        this.state.mode = mode;
        this.state.aimAids = aimAids;
        this.state.players[0].wins = 0;
        this.state.players[0].name = nameA;
        this.state.players[1].wins = 0;
        this.state.players[1].name = nameB;
        this.state.phase = 0;
        // Level 4 starts at opponent index 14, and tickSharks steps it down.
        if (level == 4) {
            this.state.nameIndex = 14;
            this.state.players[1].name = PlayerNames.names[this.state.nameIndex];
        }
    }

    /**
     * With power at 7 * SPEED_UNIT this returns 7; advancePhase stops charging once it reaches 10.
     */
    public final int getPower() {
        return this.state.power / SPEED_UNIT;
    }

    public final void setAimAids(int aimAids) {
        this.state.aimAids = aimAids;
    }

    public final int getLeftScore() {
        return this.state.players[0].score;
    }

    public final int getMode() {
        return this.state.mode;
    }

    public final int getLevel() {
        return this.state.level;
    }

    public final int getRightScore() {
        return this.state.players[1].score;
    }

    /**
     * Appends the win count after a dash when it is non-zero, so a name A with 2 wins reads A-2; a
     * null name is returned as null.
     */
    public final String getLeftName() {
        return this.state.players[0].name != null
            ? this.state.players[0].name + (this.state.players[0].wins == 0 ? ""
                        : "-" + String.valueOf(this.state.players[0].wins))
            : this.state.players[0].name;
    }

    public final String getRightName() {
        return this.state.players[1].name != null
            ? this.state.players[1].name + (this.state.players[1].wins == 0 ? ""
                        : "-" + String.valueOf(this.state.players[1].wins))
            : this.state.players[1].name;
    }

    /**
     * Phases 0 to 99 count as the first slot's turn and return 1, 100 and above as the second
     * slot's and return 2.
     */
    public final int getTurnOwner() {
        return this.state.phase < 100 ? 1 : 2;
    }

    public final int getPhase() {
        return this.state.phase;
    }

    public GameSimulation() {
        // Every slot of the three arrays gets its own Ball, so later code indexes them without
        // null checks.
        for (int i = 0; i < this.balls.length; i++) {
            this.balls[i] = new Ball();
        }
        for (int i = 0; i < this.targets.length; i++) {
            this.targets[i] = new Ball();
        }
        for (int i = 0; i < this.ghostBalls.length; i++) {
            this.ghostBalls[i] = new Ball();
        }
        for (int i = 1; i <= 7; i++) {
            this.balls[i].number = 1;
        }
        this.balls[8].number = 3;
        for (int i = 9; i <= 15; i++) {
            this.balls[i].number = 2;
        }
        // Defaults: level 5 makes tick() run tickReplay until configure sets another level, and
        // aimAids 2 turns on both preview paths. The slots are filled in an instance initializer
        // of an anonymous MatchState subclass.
        this.state = new MatchState() {
            {
                this.mode = 1;
                this.level = 5;
                this.phase = 0;
                this.aimAids = 2;
                this.players[0] = new GameSimulation.PlayerSlot();
                this.players[0].name = "Rivo";
                this.players[0].group = 0;
                this.players[0].wins = 0;
                this.players[1] = new GameSimulation.PlayerSlot();
                this.players[1].name = "CPU";
                this.players[1].group = 0;
                this.players[1].wins = 0;
            }
        };
    }

    /**
     * Recomputes the aim preview from the current aimAngle on each tick of an aim phase, and does
     * nothing unless canAim is true. The first loop dry-runs a copy of the cue ball with the same
     * damping as updateBalls; the rest spreads five preview points over the counted steps.
     */
    private void planShot() {
        if (canAim()) {
            Ball trial = new Ball();
            Ball target = null;
            Vec3.copy(trial.position, this.balls[0].position);
            Vec3 direction = new Vec3();
            // Same -cos and sin form as launchBall, so the preview follows the direction of the
            // real shot; TILT_LIMIT is the length of one trace step.
            direction.x = -FixedMath.mul(TILT_LIMIT,
                    FixedMath.cos(this.state.aimAngle));
            direction.z = FixedMath.mul(TILT_LIMIT,
                    FixedMath.sin(this.state.aimAngle));
            // The starting step is kept because direction is damped inside the loop, while the
            // preview points below are laid out with the undamped step.
            int startX = direction.x;
            int startZ = direction.z;
            int cueSteps = 0;
            int targetSteps = 0;
            boolean hit = false;
            // Trace the cue ball until it reaches a cushion or touches another ball.
            while (zoneOf(trial) == 0 && !hit) {
                // On the first active ball touched, the trace steps back to its previous spot and
                // records hitIndex; the outer loop then ends after the step counter is bumped once
                // more.
                for (int i = 1; i < this.balls.length; i++) {
                    if (this.balls[i].active && overlapsBall(trial, this.balls[i])) {
                        hit = true;
                        this.hitIndex = i;
                        trial.position.x = trial.lastPosition.x;
                        trial.position.z = trial.lastPosition.z;
                        // Only with aimAids 2: a throwaway Ball on the hit ball's spot takes its
                        // departure direction from Ball.collide, normalised and cut to NUDGE_STEP,
                        // and targetSteps counts those small moves until it crosses a cushion
                        // line.
                        if (canShoot()) {
                            target = new Ball();
                            Vec3.copy(trial.velocity, direction);
                            Vec3.copy(target.position, this.balls[i].position);
                            Ball.collide(trial, target);
                            target.velocity = Vec3.normalize(target.velocity);
                            target.velocity = Vec3.scale(target.velocity, NUDGE_STEP);
                            for (; zoneOf(target) == 0; targetSteps++) {
                                target.position.x += target.velocity.x;
                                target.position.z += target.velocity.z;
                            }
                        }
                        break;
                    }
                }
                // Each pass moves by the current step and then damps it by dampingStep, as
                // updateBalls does to a rolling ball.
                cueSteps++;
                trial.lastPosition.x = trial.position.x;
                trial.lastPosition.z = trial.position.z;
                trial.position.x += direction.x;
                trial.position.z += direction.z;
                direction.x = FixedMath.mul(direction.x, dampingStep);
                direction.z = FixedMath.mul(direction.z, dampingStep);
            }
            direction.x = startX;
            direction.z = startZ;
            // Point i lies i * cueSteps / 5 undamped steps from the cue ball with integer
            // division, so cueSteps = 23 gives 0, 4, 9, 13 and 18 steps, and point 0 sits on the
            // cue ball.
            for (int i = 0; i < this.targets.length; i++) {
                this.targets[i].position.x = this.balls[0].position.x
                        + FixedMath.mul(direction.x, FixedMath.fromInt(i * cueSteps / 5));
                this.targets[i].position.z = this.balls[0].position.z
                        + FixedMath.mul(direction.z, FixedMath.fromInt(i * cueSteps / 5));
            }
            // Ghost points use the same spacing from the hit ball along the departure direction.
            // Without a computed departure (no touch, or aimAids below 2) they keep their old
            // positions and hitIndex goes back to 0.
            if (target != null) {
                for (int i = 0; i < this.targets.length; i++) {
                    this.ghostBalls[i].position.x = this.balls[this.hitIndex].position.x
                            + FixedMath.mul(target.velocity.x, FixedMath.fromInt(i * targetSteps / 5));
                    this.ghostBalls[i].position.z = this.balls[this.hitIndex].position.z
                            + FixedMath.mul(target.velocity.z, FixedMath.fromInt(i * targetSteps / 5));
                }
            } else {
                this.hitIndex = 0;
            }
        }
    }

    /**
     * Called repeatedly while the shot control is held: phase 10 switches to charging, phase 21
     * adds one SPEED_UNIT per call up to 10, and phase 121 adds one unit at most every 100 ms and
     * launches once 10 is reached. Other phases, 111 included, are left alone.
     */
    public final void advancePhase() {
        if (this.state.phase == 111) {
            return;
        }
        switch (this.state.phase) {
            case 10:
                this.state.phase = 21;
                return;
            case 21:
                if (getPower() < 10) {
                    this.state.power += SPEED_UNIT;
                    return;
                }
                break;
            case 121:
                // Ten steps over 100 ms apart make the second slot wait about a second before
                // shooting; the power only animates here, because launchBall uses aimVector in
                // this phase.
                if (System.currentTimeMillis() - this.lastTick > 100L) {
                    if (getPower() < 10) {
                        this.state.power += SPEED_UNIT;
                        this.lastTick = System.currentTimeMillis();
                        return;
                    }
                    launchBall();
                }
                break;
        }
    }

    /**
     * The cue sound plays for any phase except 111. Phase 21 sets the cue velocity from power and
     * aimAngle and moves to 22; phase 121 copies aimVector and moves to 122. Phases 22 and 122
     * clear the shot counters on the next tick before the balls roll.
     */
    public final void launchBall() {
        if (this.state.phase == 111) {
            return;
        }
        SoundManager.playSound(SoundManager.CUE_SOUND);
        switch (this.state.phase) {
            case 21:
                this.balls[0].velocity.x = -FixedMath.mul(this.state.power, FixedMath.cos(this.state.aimAngle));
                this.balls[0].velocity.z = FixedMath.mul(this.state.power, FixedMath.sin(this.state.aimAngle));
                this.state.phase = 22;
                return;
            case 121:
                this.balls[0].velocity.x = this.aimVector.x;
                this.balls[0].velocity.z = this.aimVector.z;
                this.state.phase = 122;
                return;
        }
    }

    /**
     * Phases in which the first slot aims, charges or places the cue ball.
     */
    public final boolean isAimPhase() {
        if ((this.state.phase == 10 || this.state.phase == 21)
                || (this.state.phase == 41 || this.state.phase == 40)) {
            return true;
        }
        return false;
    }

    /**
     * Adds phases 111, 121 and 1 to the isAimPhase set.
     */
    public final boolean isActive() {
        if ((((this.state.phase == 10 || this.state.phase == 21)
                    || (this.state.phase == 41 || this.state.phase == 40))
                    || (this.state.phase == 111 || this.state.phase == 121))
                    || this.state.phase == 1) {
            return true;
        }
        return false;
    }

    /**
     * True in the cue-placement phases 40 and 41 of the first slot's turn.
     */
    public final boolean isTurnEnd() {
        if (this.state.phase == 41 || this.state.phase == 40) {
            return true;
        }
        return false;
    }

    /**
     * Cheap per-axis test first: only positive differences above touchRange are rejected there,
     * negative ones fall through to the squared-distance test against collisionLimit, which then
     * decides alone.
     */
    private boolean overlapsBall(Ball ballA, Ball ballB) {
        int dx = ballA.position.x - ballB.position.x;
        int dz = ballA.position.z - ballB.position.z;
        if (dx <= this.touchRange && dz <= this.touchRange) {
            if (FixedMath.mul(dx, dx) + FixedMath.mul(dz, dz)
                    <= this.collisionLimit) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Checks balls in index order and returns true at the first one with a velocity component
     * beyond ±stopSpeed or a squared speed over stopSpin. Each ball checked before that point has
     * its leftover velocity zeroed, so a false result leaves all sixteen velocities at zero,
     * pocketed balls included.
     */
    private boolean ballsMoving() {
        for (int i = 0; i < this.balls.length; i++) {
            if (this.balls[i].velocity.x > stopSpeed
                    || this.balls[i].velocity.z > stopSpeed
                    || this.balls[i].velocity.x < -stopSpeed
                    || this.balls[i].velocity.z < -stopSpeed) {
                return true;
            }
            if (Vec3.lengthSquared(this.balls[i].velocity) > stopSpin) {
                return true;
            }
            this.balls[i].velocity.reset();
        }
        return false;
    }

    /**
     * patternId 2 lays balls 1 to 9 as a 1-2-3-2-1 diamond, and any other value lays balls 1 to 15
     * as a 1-2-3-4-5 triangle. All balls, the cue ball included, are deactivated first, only the
     * racked ones come back through placeBall, and resetCue returns the cue ball.
     */
    private void arrangeBalls(int patternId) {
        // halfBall is the row spacing along x, (1/10 - 2 * 1/100) * 2 = 16/100, and sep = 1/10 -
        // 1/100 = 9/100 is the z offset of a two-ball row.
        int halfBall = FixedMath.mul(this.clearanceOffset - NUDGE_STEP * 2, ACCEL_STEP);
        int sep = this.clearanceOffset - NUDGE_STEP;
        int[][] patternX = new int[][] {
            {
                0, -halfBall, -halfBall, -FixedMath.mul(halfBall, ACCEL_STEP),
                -FixedMath.mul(halfBall, ACCEL_STEP),
                -FixedMath.mul(halfBall, ACCEL_STEP), -FixedMath.mul(halfBall, FRICTION_A),
                -FixedMath.mul(halfBall, FRICTION_A),
                -FixedMath.mul(halfBall, FRICTION_A),
                -FixedMath.mul(halfBall, FRICTION_A),
                -FixedMath.mul(halfBall, FRICTION_B),
                -FixedMath.mul(halfBall, FRICTION_B),
                -FixedMath.mul(halfBall, FRICTION_B),
                -FixedMath.mul(halfBall, FRICTION_B),
                -FixedMath.mul(halfBall, FRICTION_B)
            }, {
                0, -halfBall, -halfBall, -FixedMath.mul(halfBall, ACCEL_STEP),
                -FixedMath.mul(halfBall, ACCEL_STEP),
                -FixedMath.mul(halfBall, ACCEL_STEP), -FixedMath.mul(halfBall, FRICTION_A),
                -FixedMath.mul(halfBall, FRICTION_A),
                -FixedMath.mul(halfBall, FRICTION_B), 0, 0, 0, 0, 0, 0
            }
        };
        int[][] patternZ = new int[][] {
            {
                0, -sep, sep, -halfBall, 0, halfBall, -(halfBall + sep),
                -sep, sep, halfBall + sep, -FixedMath.mul(halfBall,
                ACCEL_STEP), -halfBall, 0, halfBall,
                FixedMath.mul(halfBall, ACCEL_STEP)
            }, {
                0, -sep, sep, -halfBall, 0, halfBall, -sep, sep, 0, 0, 0, 0, 0, 0, 0
            }
        };
        int imageIndex = 0;
        int ballCount = 15;
        if (patternId == 2) {
            imageIndex = 1;
            ballCount = 9;
        }
        for (int i = 0; i < this.balls.length; i++) {
            this.balls[i].active = false;
        }
        // Row offsets are negative, so rows run toward -x from the apex at -2 + 2 * halfBall =
        // -1.68; ball 15, on the fifth row at -4 * halfBall, lands at x = -2.32.
        for (int i = 1; i <= ballCount; i++) {
            placeBall(i, -ACCEL_STEP + patternX[imageIndex][i - 1] + FixedMath.mul(halfBall, ACCEL_STEP),
                0, patternZ[imageIndex][i - 1]);
            this.balls[i].velocity.reset();
        }
        resetCue();
    }

    /**
     * True when the cue ball overlaps no active object ball; the nudges use it to undo a move onto
     * another ball.
     */
    private boolean cueClear() {
        for (int i = 1; i < this.balls.length; i++) {
            if (this.balls[i].active && overlapsBall(this.balls[0], this.balls[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Names the cushion a ball has crossed: 1 past +z, 2 past -z, 3 past +x, 4 past -x, 0 inside.
     * The lines sit clearanceOffset inside WALL_LIMIT and TABLE_HALF_X, at z = ±1.55 and x = ±3.2,
     * and the z sides are tested first, so x = 3.25, z = 1.6 reports 1.
     */
    private int zoneOf(Ball ball) {
        if (ball.position.z < -WALL_LIMIT + this.clearanceOffset) {
            return 2;
        } else if (ball.position.z > WALL_LIMIT - this.clearanceOffset) {
            return 1;
        } else if (ball.position.x > TABLE_HALF_X - this.clearanceOffset) {
            return 3;
        } else {
            return ball.position.x < -TABLE_HALF_X + this.clearanceOffset
            ? 4
            : 0;
        }
    }

    /**
     * Returns the first pocket whose box strictly contains the ball, or -1. updateBalls clamps a
     * ball onto the cushion line before this test, so a ball clamped to x = 3.2, z = 1.55 falls
     * inside pocket 2 (x 3.1 to 3.3, z 1.45 to 1.65).
     */
    private int pocketOf(int ballIndex) {
        for (int i = 0; i < POCKETS.length; i++) {
            if (this.balls[ballIndex].position.x > POCKETS[i][0]
                    && this.balls[ballIndex].position.x < POCKETS[i][2]
                    && (this.balls[ballIndex].position.z > POCKETS[i][1]
                        && this.balls[ballIndex].position.z < POCKETS[i][3])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each nudge moves the cue ball by CUE_NUDGE and takes the move back if it lands on an active
     * ball, past a cushion line or inside a pocket box, so a nudge never leaves it in any of
     * those.
     */
    public final void nudgeUp() {
        this.balls[0].position.z += CUE_NUDGE;
        if (!cueClear() || zoneOf(this.balls[0]) != 0
                || pocketOf(0) != -1) {
            this.balls[0].position.z -= CUE_NUDGE;
        }
    }

    public final void nudgeDown() {
        this.balls[0].position.z -= CUE_NUDGE;
        if (!cueClear() || zoneOf(this.balls[0]) != 0
                || pocketOf(0) != -1) {
            this.balls[0].position.z += CUE_NUDGE;
        }
    }

    public final void nudgeLeft() {
        // Outside phase 41 the cue ball moves left only while x is above SIDE_LIMIT: from 1.81 one
        // move reaches 1.777 and the next is refused.
        if (this.balls[0].position.x > SIDE_LIMIT || this.state.phase == 41) {
            this.balls[0].position.x -= CUE_NUDGE;
            if (!cueClear() || zoneOf(this.balls[0]) != 0
                    || pocketOf(0) != -1) {
                this.balls[0].position.x += CUE_NUDGE;
            }
        }
    }

    public final void nudgeRight() {
        this.balls[0].position.x += CUE_NUDGE;
        if (!cueClear() || zoneOf(this.balls[0]) != 0
                || pocketOf(0) != -1) {
            this.balls[0].position.x -= CUE_NUDGE;
        }
    }

    /**
     * spinX moves in TILT_STEP steps and is checked before stepping, so it spans -MAX_TILT to
     * MAX_TILT in five steps each way (5 * 16/100 = 8/10); updateBalls bends cushion bounces with
     * it.
     */
    public final void tiltLeft() {
        if (this.state.spinX > -MAX_TILT) {
            this.state.spinX -= TILT_STEP;
        }
    }

    public final void tiltRight() {
        if (this.state.spinX < MAX_TILT) {
            this.state.spinX += TILT_STEP;
        }
    }

    /**
     * spinY moves in PITCH_STEP steps between -TILT_LIMIT and TILT_LIMIT, five steps each way (5 *
     * 4/100 = 2/10).
     */
    public final void pitchUp() {
        if (this.state.spinY < TILT_LIMIT) {
            this.state.spinY += PITCH_STEP;
        }
    }

    public final void pitchDown() {
        if (this.state.spinY > -TILT_LIMIT) {
            this.state.spinY -= PITCH_STEP;
        }
    }

    /**
     * Returns the number of tilt steps rather than an angle: spinX = -48/100 gives -3.
     */
    public final int getTiltDegrees() {
        return FixedMath.toInt(FixedMath.div(this.state.spinX, TILT_STEP));
    }

    /**
     * Likewise a step count, from -5 to 5.
     */
    public final int getPitchDegrees() {
        return FixedMath.toInt(FixedMath.div(this.state.spinY, PITCH_STEP));
    }

    /**
     * The cue ball goes to x = CUE_OFFSET (1.9), right of SIDE_LIMIT; at aimAngle 0 the shot
     * direction (-cos 0, sin 0) points straight toward -x and the rack.
     */
    private void resetCue() {
        placeBall(0, CUE_OFFSET, 0, 0);
        this.state.aimAngle = 0;
    }

    /**
     * One physics step: each active ball saves lastPosition, moves, has its velocity damped, is
     * clamped and reflected at a cushion and may drop into a pocket. Collisions are resolved
     * afterwards for all balls at once, so a ball pocketed this step takes no part in them.
     */
    private void updateBalls() {
        for (int i = 0; i < this.balls.length; i++) {
            if (this.balls[i].active) {
                // lastPosition has to be saved before the move because resolveCollisions rewinds
                // touching balls to it.
                this.balls[i].lastPosition.x = this.balls[i].position.x;
                this.balls[i].lastPosition.y = this.balls[i].position.y;
                this.balls[i].lastPosition.z = this.balls[i].position.z;
                this.balls[i].position.x += this.balls[i].velocity.x;
                this.balls[i].position.y += this.balls[i].velocity.y;
                this.balls[i].position.z += this.balls[i].velocity.z;
                this.balls[i].velocity.x = FixedMath.mul(this.balls[i].velocity.x, dampingStep);
                this.balls[i].velocity.y = FixedMath.mul(this.balls[i].velocity.y, dampingStep);
                this.balls[i].velocity.z = FixedMath.mul(this.balls[i].velocity.z, dampingStep);
                Vec3 wall = null;
                // Clamping the ball back onto the cushion line before pocketOf runs is what lets a
                // ball near a corner or side pocket end up inside a pocket box.
                switch (zoneOf(this.balls[i])) {
                    case 1:
                        wall = this.bottomBounce;
                        this.balls[i].position.z = WALL_LIMIT - this.clearanceOffset;
                        break;
                    case 2:
                        wall = this.topBounce;
                        this.balls[i].position.z = -WALL_LIMIT + this.clearanceOffset;
                        break;
                    case 3:
                        wall = this.rightBounce;
                        this.balls[i].position.x = TABLE_HALF_X - this.clearanceOffset;
                        break;
                    case 4:
                        wall = this.leftBounce;
                        this.balls[i].position.x = -TABLE_HALF_X + this.clearanceOffset;
                        break;
                }
                if (wall != null) {
                    SoundManager.playSound(SoundManager.CUSHION_SOUND);
                    // Reflect the velocity about the cushion normal, bent by the side spin.
                    Vec3 spin = Vec3.scale(Vec3.normalize(Vec3.add(wall,
                                Vec3.scale(cueVelocity(0), this.state.spinX))), -BALL_RADIUS);
                    // Reflection v - 2(n·v)n with n the unit normal: for v = (0, 0, 3/10) on the
                    // +z side with spinX 0, n·v = 3/10, v becomes (0, 0, -3/10) and cushionBounce
                    // leaves -27/100. A non-zero spinX tilts n by the cue ball's velocity with x
                    // and z swapped, for any ball that bounces.
                    this.balls[i].velocity = Vec3.subtract(this.balls[i].velocity,
                    Vec3.scale(spin,
                    FixedMath.mul(ACCEL_STEP, Vec3.dot(spin, this.balls[i].velocity))));
                    this.balls[i].velocity = Vec3.scale(this.balls[i].velocity, cushionBounce);
                }
                // A pocketed ball is deactivated and its position and velocity zeroed; pocketCount
                // and firstPocketed count only object balls, and firstPocketed keeps the first
                // drop, the lowest index when several drop on the same step.
                if (pocketOf(i) != -1) {
                    SoundManager.playSound(SoundManager.POCKET_SOUND);
                    this.balls[i].active = false;
                    this.balls[i].velocity.reset();
                    this.balls[i].position.reset();
                    this.balls[i].lastPosition.reset();
                    if (i != 0) {
                        this.state.pocketCount++;
                    }
                    // pocketed marks a ball dropped during the current shot. Phases 22 and 122
                    // clear it, and scoreEightBall reads it together with active == false.
                    this.balls[i].pocketed = true;
                    if (i != 0 && this.state.firstPocketed == 0) {
                        this.state.firstPocketed = i;
                    }
                }
            }
        }
        resolveCollisions();
    }

    /**
     * Touching pairs are found once each with i < j, so every contact is listed under its lower
     * index; slot 0 takes the first partner and slot 1 the last later one, so at most two partners
     * per ball are resolved. The cue ball's first touch since firstHit was cleared becomes
     * firstHit, the lowest index when several touch at once.
     */
    private void resolveCollisions() {
        int[][] collisionList = new int[16][2];
        for (int i = 0; i < collisionList.length; i++) {
            collisionList[i][0] = -1;
            collisionList[i][1] = -1;
        }
        for (int i = 0; i < this.balls.length; i++) {
            if (this.balls[i].active) {
                for (int j = i + 1; j < this.balls.length; j++) {
                    if (this.balls[j].active && i != j
                            && overlapsBall(this.balls[i], this.balls[j])) {
                        if (collisionList[i][0] == -1) {
                            collisionList[i][0] = j;
                        } else {
                            collisionList[i][1] = j;
                        }
                        if (i == 0 && this.state.firstHit == 0) {
                            this.state.firstHit = j;
                        }
                    }
                }
            }
        }
        // Each listed ball and its partners go back to lastPosition, their spots before the
        // overlap, before Ball.collide exchanges velocities; all pairs are found before any is
        // resolved.
        for (int i = 0; i < collisionList.length; i++) {
            if (collisionList[i][0] != -1) {
                if (collisionList[i][1] == -1) {
                    this.balls[i].position.x = this.balls[i].lastPosition.x;
                    this.balls[i].position.y = this.balls[i].lastPosition.y;
                    this.balls[i].position.z = this.balls[i].lastPosition.z;
                    this.balls[collisionList[i][0]].position.x
                    = this.balls[collisionList[i][0]].lastPosition.x;
                    this.balls[collisionList[i][0]].position.y
                    = this.balls[collisionList[i][0]].lastPosition.y;
                    this.balls[collisionList[i][0]].position.z
                    = this.balls[collisionList[i][0]].lastPosition.z;
                    Ball.collide(this.balls[i], this.balls[collisionList[i][0]]);
                } else {
                    this.balls[i].position.x = this.balls[i].lastPosition.x;
                    this.balls[i].position.y = this.balls[i].lastPosition.y;
                    this.balls[i].position.z = this.balls[i].lastPosition.z;
                    this.balls[collisionList[i][0]].position.x
                    = this.balls[collisionList[i][0]].lastPosition.x;
                    this.balls[collisionList[i][0]].position.y
                    = this.balls[collisionList[i][0]].lastPosition.y;
                    this.balls[collisionList[i][0]].position.z
                    = this.balls[collisionList[i][0]].lastPosition.z;
                    this.balls[collisionList[i][1]].position.x
                    = this.balls[collisionList[i][1]].lastPosition.x;
                    this.balls[collisionList[i][1]].position.y
                    = this.balls[collisionList[i][1]].lastPosition.y;
                    this.balls[collisionList[i][1]].position.z
                    = this.balls[collisionList[i][1]].lastPosition.z;
                    // Two balls hit at once: split the velocity in half between them.
                    Vec3 halfVelocity = new Vec3(this.balls[i].velocity);
                    halfVelocity.x /= 2;
                    halfVelocity.z /= 2;
                    Vec3 otherHalf = new Vec3(halfVelocity);
                    // Two throwaway Balls carry the halves, so each partner gets its velocity from
                    // Ball.collide against half the speed, and ball i keeps the sum of what both
                    // halves have left.
                    Ball copy = new Ball();
                    Ball half = new Ball();
                    copy.velocity = halfVelocity;
                    half.velocity = otherHalf;
                    Ball.collide(copy, this.balls[collisionList[i][0]]);
                    Ball.collide(half, this.balls[collisionList[i][1]]);
                    this.balls[i].velocity = Vec3.add(copy.velocity, half.velocity);
                }
            }
        }
    }

    /**
     * While paused on any level but 5 the action opens the replay menu; otherwise, in the first
     * slot's aim phase 10 or placement phase 41, it starts the replay of the last captured shot
     * (phase 201), but only while replays.hasState is set.
     */
    public final void onActionPressed() {
        if (isPaused()) {
            if (getLevel() != 5) {
                GameState.menu.showReplays();
            }
        } else if (this.state.phase == 10 || this.state.phase == 41) {
            if (GameState.replays.hasState) {
                this.state.phase = 201;
            }
        }
    }

    /**
     * human is the shooter's slot (turn 0 gives slot 0) and ai the other slot. corner is true only
     * when the shooter has a group and no active ball of that number remains.
     */
    private void scoreEightBall(int turn) {
        int human = 0;
        int ai = 1;
        if (turn == 1) {
            human = 1;
            ai = 0;
        }
        boolean foul = false;
        boolean corner = true;
        if (this.state.players[human].group == 0) {
            corner = false;
        } else {
            for (int i = 1; i < this.balls.length; i++) {
                if (this.balls[i].active
                        && this.balls[i].number == this.state.players[human].group) {
                    corner = false;
                }
            }
        }
        // A foul is a first touch outside the shooter's group, a pocketed cue ball, or a first
        // touch on ball 8 (number 3) while corner is false; on an open table only the last two
        // count.
        if (this.state.players[human].group == 0) {
            foul = false;
        } else if (this.balls[this.state.firstHit].number
                    != this.state.players[human].group) {
            foul = true;
        }
        if (!this.balls[0].active) {
            foul = true;
            EventCodes.showEvent(human == 0
                        ? EventCodes.cuePottedAisTurn
                        : EventCodes.cuePottedUsersTurn);
        }
        if (this.balls[this.state.firstHit].number == 3
                && !corner) {
            foul = true;
        }
        // At least one object ball dropped: a missing 8 decides the frame, otherwise the shooter
        // continues only if a ball of their own group went down this shot without a foul.
        if (this.state.pocketCount > 0) {
            if (!this.balls[8].active) {
                // The 8 is lost on a foul, and also when potted before the shooter's group is
                // cleared (corner false, an open table included).
                if (foul || !corner) {
                    EventCodes.showEvent(human == 0
                                ? EventCodes.eightPottedAiWins
                                : EventCodes.eightPottedUserWins);
                    this.state.players[ai].wins++;
                    checkWinRound(ai);
                } else {
                    EventCodes.showEvent(human == 0
                                ? EventCodes.eightPottedUserWins
                                : EventCodes.eightPottedAiWins);
                    this.state.players[human].wins++;
                    checkWinRound(human);
                }
            } else {
                // On an open table no ball's number equals group 0, so mine stays false and the
                // turn first passes; the group block below hands it back when there was no foul.
                boolean mine = false;
                for (int i = 1; i < this.balls.length; i++) {
                    if (!this.balls[i].active
                            && this.balls[i].pocketed
                            && this.balls[i].number == this.state.players[human].group) {
                        mine = true;
                    }
                }
                if (mine && !foul) {
                    if (human == 0) {
                        EventCodes.showEvent(EventCodes.userContinues);
                        this.state.phase = 10;
                    } else {
                        EventCodes.showEvent(EventCodes.aiContinues);
                        this.state.phase = 110;
                    }
                } else if (human == 0) {
                    if (getOwnerGroup(human) != -1) {
                        EventCodes.showEvent(EventCodes.wrongPotAisTurn);
                    }
                    this.state.phase = 141;
                } else {
                    if (getOwnerGroup(human) != -1) {
                        EventCodes.showEvent(EventCodes.wrongPotUsersTurn);
                    }
                    this.state.phase = 41;
                }
                // Groups come from firstPocketed: if its number is 1 the shooter takes 1 and the
                // other slot 2, otherwise the shooter takes 2 and the other slot 1.
                if (this.state.players[human].group == 0) {
                    this.state.players[human].group = this.balls[this.state.firstPocketed].number;
                    if (this.balls[this.state.firstPocketed].number == 1) {
                        this.state.players[ai].group = 2;
                        this.state.players[human].group = 1;
                    } else {
                        this.state.players[ai].group = 1;
                        this.state.players[human].group = 2;
                    }
                    // The groups are set even on a foul, but then the turn passes as set above.
                    if (human == 0 && !foul) {
                        this.state.phase = 10;
                    } else if (!foul) {
                        this.state.phase = 110;
                    }
                }
            }
        } else {
            // Nothing dropped: no touch or a wrong first touch give the opponent phase 141 or 41,
            // while a legal touch, or the 8 hit with corner true, passes the turn with 110 or 10;
            // a pocketed cue ball turns any of these into 141 or 41.
            if (this.state.firstHit == 0) {
                if (human == 0) {
                    EventCodes.showEvent(EventCodes.noTouchAisTurn);
                    this.state.phase = 141;
                } else {
                    EventCodes.showEvent(EventCodes.noTouchUsersTurn);
                    this.state.phase = 41;
                }
            } else if (this.state.firstHit == 8) {
                if (corner) {
                    if (human == 0) {
                        this.state.phase = 110;
                    } else {
                        this.state.phase = 10;
                    }
                } else if (human == 0) {
                    this.state.phase = 141;
                } else {
                    this.state.phase = 41;
                }
            } else if (this.balls[this.state.firstHit].number == this.state.players[human].group
                    || this.state.players[human].group == 0) {
                if (human == 0) {
                    EventCodes.showEvent(EventCodes.noPotAisTurn);
                    this.state.phase = 110;
                } else {
                    EventCodes.showEvent(EventCodes.noPotUsersTurn);
                    this.state.phase = 10;
                }
            } else if (human == 0) {
                EventCodes.showEvent(EventCodes.wrongTouchAisTurn);
                this.state.phase = 141;
            } else {
                EventCodes.showEvent(EventCodes.wrongTouchUsersTurn);
                this.state.phase = 41;
            }
            if (!this.balls[0].active) {
                if (human == 0) {
                    this.state.phase = 141;
                } else {
                    this.state.phase = 41;
                }
            }
        }
        // After scoring, a slot whose group has no active balls left gets group 3, the number of
        // ball 8; slots still at group 0 are skipped.
        boolean emptyMine = true;
        boolean emptyTheirs = true;
        if (this.state.players[human].group != 0) {
            for (int i = 1; i < this.balls.length; i++) {
                if (this.balls[i].number == this.state.players[human].group
                        && this.balls[i].active) {
                    emptyMine = false;
                }
            }
            if (emptyMine) {
                this.state.players[human].group = 3;
            }
        }
        if (this.state.players[ai].group != 0) {
            for (int i = 1; i < this.balls.length; i++) {
                if (this.balls[i].number == this.state.players[ai].group
                        && this.balls[i].active) {
                    emptyTheirs = false;
                }
            }
            if (emptyTheirs) {
                this.state.players[ai].group = 3;
            }
        }
    }

    /**
     * In this method ai holds the shooter's slot (turn), the opposite of scoreEightBall. A group
     * above 10 names the ball that must be hit first, so group 11 means ball 1.
     */
    private void scoreNineBall(int turn) {
        // bust comes from a pocketed cue ball or a first touch other than the ball stored in the
        // shooter's group; firstHit 0 also fails the comparison, since group - 10 is at least 1.
        boolean bust = false;
        int human = 1;
        int ai = 0;
        if (turn == 1) {
            ai = 1;
            human = 0;
        }
        if (!this.balls[0].active) {
            bust = true;
        }
        if (this.state.players[ai].group - 10 != this.state.firstHit) {
            bust = true;
        }
        // A legal first touch wins the frame if ball 9 is gone, even when the cue ball dropped
        // too, because the return comes before the bust check; otherwise the shooter continues
        // after a pot and the turn passes without one.
        if (this.state.players[ai].group - 10 == this.state.firstHit) {
            if (!this.balls[9].active) {
                this.state.players[ai].wins++;
                checkWinRound(ai);
                return;
            }
            if (this.state.pocketCount == 0) {
                if (ai == 0) {
                    this.state.phase = 110;
                } else {
                    this.state.phase = 10;
                }
            } else if (ai == 0) {
                this.state.phase = 10;
            } else {
                this.state.phase = 110;
            }
        } else if (!this.balls[9].active) {
            placeBall(9, -ACCEL_STEP - FixedMath.mul(this.clearanceOffset, FRICTION_B),
                    0, 0);
        }
        // bust replaces the phase chosen above with the foul hand-over, 141 for the second slot or
        // 41 for the first.
        if (bust) {
            if (ai == 0) {
                this.state.phase = 141;
            } else {
                this.state.phase = 41;
            }
        }
        // Both slots get the lowest active ball index plus 10 as the next required first touch;
        // with only ball 9 left that is 19.
        for (int i = 1; i <= 9; i++) {
            if (this.balls[i].active) {
                this.state.players[ai].group = i + 10;
                this.state.players[human].group = i + 10;
                return;
            }
        }
    }

    /**
     * owner is the shooter's slot. A pocketed cue ball or no touch at all costs one point and
     * passes the turn; otherwise each dropped object ball scores a point and the shooter
     * continues, and a shot that drops nothing passes the turn.
     */
    private void scoreStraightPool(int turnOwner) {
        int opponent = 0;
        int owner = 0;
        if (turnOwner == 1) {
            owner = 1;
        }
        boolean bust = false;
        if (!this.balls[0].active || this.state.firstHit == 0) {
            bust = true;
        }
        if (bust) {
            this.state.players[owner].score--;
            if (owner == 0) {
                this.state.phase = 141;
            } else {
                this.state.phase = 41;
            }
        } else {
            if (this.state.pocketCount == 0) {
                if (owner != 0) {
                    this.state.phase = 10;
                } else {
                    this.state.phase = 110;
                }
            } else {
                this.state.players[owner].score += this.state.pocketCount;
                if (owner == 0) {
                    this.state.phase = 10;
                } else {
                    this.state.phase = 110;
                }
            }
        }
        int pendingX = 0;
        int pendingZ = 0;
        int pendingCount = 0;
        // Counts active object balls and remembers the highest-index one with its position.
        for (int i = 1; i < this.balls.length; i++) {
            if (this.balls[i].active) {
                pendingCount++;
                pendingX = this.balls[i].position.x;
                pendingZ = this.balls[i].position.z;
                opponent = i;
            }
        }
        // With none or one left the 15-ball triangle is racked again, and a single leftover is
        // moved back to its old spot, leaving its rack slot empty. The cue ball, reset by
        // arrangeBalls, gets its old position back unless its x lay strictly between -2 - 4 * 2/10
        // = -2.8 and -2.
        if (pendingCount == 0) {
            Vec3 cuePos = new Vec3(this.balls[0].position);
            arrangeBalls(3);
            if (cuePos.x >= -ACCEL_STEP || cuePos.x <= -ACCEL_STEP - FixedMath.mul(this.touchRange, FRICTION_B)) {
                this.balls[0].position = cuePos;
            }
        } else if (pendingCount == 1) {
            Vec3 cuePos = new Vec3(this.balls[0].position);
            arrangeBalls(3);
            this.balls[opponent].position.x = pendingX;
            this.balls[opponent].position.z = pendingZ;
            if (cuePos.x >= -ACCEL_STEP || cuePos.x <= -ACCEL_STEP - FixedMath.mul(this.touchRange, FRICTION_B)) {
                this.balls[0].position = cuePos;
            }
        }
        // The frame is won when a score reaches OptionsStore.straightPoolTarget.
        if (this.state.players[owner].score >= OptionsStore.straightPoolTarget) {
            // checkWinRound then replaces the phase chosen above with 151 or 0.
            this.state.players[owner].wins++;
            checkWinRound(owner);
        }
    }

    /**
     * Needs a majority of OptionsStore.competitionFrames frames; for example, 5 needs 3 wins.
     * Otherwise phase 0 racks the next frame.
     */
    private void checkWinRound(int turn) {
        // The test is equality, so it fires on the win that reaches the majority; for levels 2 to
        // 4 the tick handler acts on phase 151 right after runTurnState returns.
        if (this.state.players[turn].wins == OptionsStore.competitionFrames / 2 + 1) {
            this.state.phase = 151;
        } else {
            this.state.phase = 0;
        }
    }

    /**
     * Walks a probe from from toward to in touchRange steps, stepping before each test, so a ball
     * sitting at from, 2/10 away after one step and beyond touching distance, is not reported. It
     * fails on the first active object ball touched and succeeds once the probe touches the goal
     * point; the cue ball is never tested as an obstacle. A 2/10 step is shorter than the roughly
     * 28/100 wide touch span, so a straight walk cannot jump past the goal.
     */
    private boolean hasClearPath(Vec3 from, Vec3 to) {
        Vec3 segment = Vec3.subtract(to, from);
        Ball walker = new Ball();
        Ball goal = new Ball();
        walker.position = new Vec3(from);
        goal.position = new Vec3(to);
        Vec3 step = Vec3.scale(Vec3.normalize(segment), this.touchRange);
        while (!overlapsBall(walker, goal)) {
            walker.position.x += step.x;
            walker.position.z += step.z;
            for (int i = 1; i < this.balls.length; i++) {
                if (this.balls[i].active && overlapsBall(walker, this.balls[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * For each candidate ball and pocket, the contact point lies touchRange behind the ball on the
     * far side from the pocket, and kickPos runs from that point to the cue ball. Among candidates
     * with clear lines from ball to cue and from ball to pocket, the lowest dot(kick, kickPos)
     * wins, favouring a cue ball that lies behind the ball along the pocket line.
     */
    private void chooseAim() {
        int bestScore = BIG_DISTANCE;
        Vec3 bestPocket = null;
        Vec3 bestKickPos = null;
        // Modes 1 and 3 consider every active ball of the second slot's group, or every active
        // object ball while that group is 0, which phase 0 keeps for mode 3.
        if (this.state.mode == 1 || this.state.mode == 3) {
            for (int b = 1; b < this.balls.length; b++) {
                if (this.balls[b].active
                        && (this.state.players[1].group == this.balls[b].number
                            || this.state.players[1].group == 0)) {
                    for (int i = 0; i < POCKETS.length; i++) {
                        // The pocket centre is the box midpoint, (min + max) / 2 on each axis; for
                        // pocket 2 that is (3.2, 1.55).
                        int px = FixedMath.div(POCKETS[i][0] + POCKETS[i][2], ACCEL_STEP);
                        int pz = FixedMath.div(POCKETS[i][1] + POCKETS[i][3], ACCEL_STEP);
                        Vec3 pocketVector = new Vec3(px - this.balls[b].position.x, 0, pz - this.balls[b].position.z);
                        Vec3 pocketCentre = new Vec3(px, 0, pz);
                        Vec3 kick = Vec3.scale(Vec3.normalize(pocketVector), this.touchRange);
                        Vec3 kickPos = new Vec3(this.balls[0].position.x - this.balls[b].position.x + kick.x,
                                0, this.balls[0].position.z - this.balls[b].position.z + kick.z);
                        if (hasClearPath(this.balls[b].position, this.balls[0].position)) {
                            int score = Vec3.dot(kick, kickPos);
                            // bestKickPos is overwritten by every candidate with a clear line to
                            // the cue ball, so it ends as the last one and serves when no pocket
                            // line is clear.
                            bestKickPos = kickPos;
                            if (hasClearPath(this.balls[b].position, pocketCentre) && score < bestScore) {
                                bestScore = score;
                                bestPocket = kickPos;
                            }
                        }
                    }
                }
            }
        } else if (this.state.mode == 2) {
            // Mode 2 aims only at the required ball, group - 10, so ball 1 while the group is 11.
            Ball target = this.balls[this.state.players[1].group - 10];
            for (int i = 0; i < POCKETS.length; i++) {
                int px = FixedMath.div(POCKETS[i][0] + POCKETS[i][2], ACCEL_STEP);
                int pz = FixedMath.div(POCKETS[i][1] + POCKETS[i][3], ACCEL_STEP);
                Vec3 pocketVector = new Vec3(px - target.position.x, 0, pz - target.position.z);
                Vec3 pocketCentre = new Vec3(px, 0, pz);
                Vec3 kick = Vec3.scale(Vec3.normalize(pocketVector), this.touchRange);
                Vec3 kickPos = new Vec3(this.balls[0].position.x - target.position.x + kick.x,
                            0, this.balls[0].position.z - target.position.z + kick.z);
                if (hasClearPath(target.position, this.balls[0].position)) {
                    int score = Vec3.dot(kick, kickPos);
                    bestKickPos = kickPos;
                    if (hasClearPath(target.position, pocketCentre) && score < bestScore) {
                        bestScore = score;
                        bestPocket = kickPos;
                    }
                }
            }
        }
        // The negative scale turns kickPos around so the cue ball heads to the contact point at 10
        // SPEED_UNITs; the random fallback, used when no ball had a clear line to the cue ball,
        // goes at 5.
        if (bestPocket != null) {
            this.aimVector = Vec3.normalize(bestPocket);
            this.aimVector = Vec3.scale(this.aimVector, SPEED_UNIT * -10);
        } else if (bestKickPos != null) {
            this.aimVector = Vec3.normalize(bestKickPos);
            this.aimVector = Vec3.scale(this.aimVector, SPEED_UNIT * -10);
        } else {
            Random random = new Random();
            int scale = -5;
            Vec3 randomVector = new Vec3(random.nextInt() >> 16, 0,
                    random.nextInt() >> 16);
            this.aimVector = Vec3.normalize(randomVector);
            this.aimVector = Vec3.scale(this.aimVector, SPEED_UNIT * scale);
        }
        // nameIndex is the last list position matching the second slot's name, or 0 when none
        // matches.
        int nameIndex = 0;
        for (int i = 0; i < PlayerNames.names.length; i++) {
            if (PlayerNames.names[i].equals(this.state.players[1].name)) {
                nameIndex = i;
            }
        }
        // Later opponents in the list aim with more random error.
        Random random = new Random();
        // The factor is BALL_RADIUS - jitter * (nameIndex / 14) * AIM_JITTER, with jitter the
        // signed top sixteen bits of a random int, so nameIndex 0 gives exactly BALL_RADIUS.
        // Scaling by one number changes the length of aimVector, the speed launchBall gives the
        // cue ball, and not its direction.
        int randomFactor1 = random.nextInt() >> 16;
        int skillFactor = FixedMath.div(FixedMath.fromInt(nameIndex), SPIN_DEFAULT);
        this.aimVector = Vec3.scale(this.aimVector,
                BALL_RADIUS - FixedMath.mul(
                        FixedMath.mul(randomFactor1, skillFactor), AIM_JITTER));
    }

    /**
     * Level 1, one player without scoring: it racks the triangle, lets the player place (40), aim
     * and charge (10, 21), captures the shot at 22, rolls it at 30 and, after a one-second pause
     * at 32, returns to aiming at 31.
     */
    private void tickPractice() {
        switch (this.state.phase) {
            case 0:
                this.state.pocketCount = 0;
                arrangeBalls(1);
                this.state.phase = 1;
                this.state.aimAngle = 0;
                this.state.players[0].group = 0;
                this.state.players[1].group = 0;
                break;
            case 1:
                this.state.phase = 40;
                break;
            case 10:
                planShot();
                break;
            case 21:
                planShot();
                break;
            case 22:
                this.state.phase = 30;
                GameState.replays.captureState(this.balls, this.state);
                // The capture comes after launchBall has set the cue velocity and before power and
                // firstHit are cleared.
                this.state.power = 0;
                this.state.firstHit = 0;
                break;
            case 30:
                updateBalls();
                if (!ballsMoving()) {
                    this.state.phase = 32;
                    this.stateTimer = System.currentTimeMillis();
                }
                break;
            case 31:
                this.state.paused = false;
                this.state.phase = 10;
                // A pocketed cue ball goes back to the start spot and the player moves to
                // placement phase 41.
                if (!this.balls[0].active) {
                    resetCue();
                    this.state.phase = 41;
                    EventCodes.showEvent(EventCodes.cuePottedUsersTurn);
                }
                this.state.spinY = 0;
                this.state.spinX = 0;
                // With every object ball down, the next tick racks the table again.
                boolean allPocketed = true;
                for (int i = 1; i < this.balls.length; i++) {
                    if (this.balls[i].active) {
                        allPocketed = false;
                    }
                }
                if (allPocketed) {
                    this.state.phase = 0;
                }
                break;
            case 32:
                if (System.currentTimeMillis() - this.stateTimer > 1000L) {
                    this.state.phase = 31;
                }
                break;
            case 40:
                planShot();
                break;
            case 41:
                planShot();
                break;
            case 201:
                // paused marks the replay as restored, so the restore runs once and later ticks
                // only wait one second before rolling the shot in phase 30; phase 31 clears it.
                if (!this.state.paused) {
                    this.stateTimer = System.currentTimeMillis();
                    GameState.replays.restoreState(this.balls, this.state);
                    this.state.paused = true;
                    this.state.firstHit = 0;
                }
                if (System.currentTimeMillis() - this.stateTimer > 1000L) {
                    this.state.phase = 30;
                }
                break;
        }
    }

    /**
     * true gives the first slot cue placement (40); false hands the turn to the second slot
     * through 140, which becomes 110 on the next tick.
     */
    public final void setPlaying(boolean isPlaying) {
        if (isPlaying) {
            this.state.phase = 40;
        } else {
            this.state.phase = 140;
        }
    }

    /**
     * Turn machine shared by levels 2 to 4; finished shots are scored by scoreEightBall,
     * scoreNineBall or scoreStraightPool for modes 1, 2 and 3.
     */
    private void runTurnState() {
        switch (this.state.phase) {
            case 0:
                // Starting a frame deletes the level's saved game, racks, sets groups, zeroes
                // scores while keeping wins, and clears the pocketed flags.
                SaveGame.delete(this.state.level);
                this.state.pocketCount = 0;
                this.state.firstPocketed = 0;
                arrangeBalls(this.state.mode);
                switch (this.state.mode) {
                    case 1:
                        this.state.players[0].group = 0;
                        this.state.players[1].group = 0;
                        break;
                    case 2:
                        // Mode 2 starts both slots on group 11, ball 1 first.
                        this.state.players[0].group = 11;
                        this.state.players[1].group = 11;
                        break;
                    case 3:
                        this.state.players[0].group = 0;
                        this.state.players[1].group = 0;
                        break;
                }
                this.state.players[0].score = 0;
                this.state.players[1].score = 0;
                this.state.phase = 1;
                this.state.aimAngle = 0;
                for (int i = 1; i < this.balls.length; i++) {
                    this.balls[i].pocketed = false;
                }
                // Who breaks: 0 and 1 (half the time) leave phase 1, where the first slot waits
                // until beginPlay or setPlaying moves it on; 2 gives the second slot the break
                // through 140; 3 sends the first slot to cue placement at 40.
                switch (new Random().nextInt(4)) {
                    case 0:
                    case 1:
                        EventCodes.showEvent(EventCodes.userWinsToss);
                        break;
                    case 2:
                        this.state.phase = 140;
                        EventCodes.showEvent(EventCodes.aiBreaks);
                        break;
                    case 3:
                        this.state.phase = 40;
                        EventCodes.showEvent(EventCodes.aiPasses);
                        break;
                }
                break;
            case 1:
                break;
            case 10:
                planShot();
                break;
            case 21:
                planShot();
                break;
            case 22:
                // A first-slot shot has just been launched; the per-shot counters are cleared
                // before the balls roll so scoring sees only this shot.
                this.state.phase = 30;
                this.state.pocketCount = 0;
                // Clears pocketed on every object ball, so scoreEightBall sees only balls pocketed
                // by the coming shot.
                for (int i = 1; i < this.balls.length; i++) {
                    this.balls[i].pocketed = false;
                }
                this.state.firstHit = 0;
                GameState.replays.captureState(this.balls, this.state);
                this.state.power = 0;
                break;
            case 30:
                updateBalls();
                if (!ballsMoving()) {
                    this.state.phase = 31;
                }
                break;
            case 31:
                this.state.spinY = 0;
                this.state.spinX = 0;
                // After a replay, marked by paused from phase 201, the shot is not scored again
                // and play returns to aiming.
                if (!this.state.paused) {
                    switch (this.state.mode) {
                        case 1:
                            scoreEightBall(0);
                            break;
                        case 2:
                            scoreNineBall(0);
                            break;
                        case 3:
                            scoreStraightPool(0);
                            break;
                    }
                } else {
                    this.state.phase = 10;
                    this.state.paused = false;
                }
                // resetCue runs after scoring so the scoring methods still see the cue ball
                // inactive.
                if (!this.balls[0].active) {
                    resetCue();
                }
                break;
            case 40:
                this.state.aimAngle = 0;
                planShot();
                break;
            case 41:
                this.state.aimAngle = 0;
                planShot();
                break;
            case 110:
                // Pick the aim angle whose direction best matches the computed aim vector.
                chooseAim();
                // Scans whole angles 0 to 359 for the direction, in launchBall's -cos and sin
                // form, with the largest dot product against the normalised aimVector; minDist
                // starts at -10, below any dot of two unit vectors, so angle 0 is always taken
                // first, and speed cancels out in the normalise.
                int aiAim = 0;
                int minDist = -MIN_POWER;
                Vec3 oldAim = Vec3.normalize(this.aimVector);
                for (int angle = 0; angle < 360; angle++) {
                    int speed = FixedMath.mul(SPEED_UNIT, MIN_POWER);
                    int dist = Vec3.dot(oldAim,
                            Vec3.normalize(new Vec3(-FixedMath.mul(speed, FixedMath.cos(FixedMath.fromInt(angle))),
                        0, FixedMath.mul(speed, FixedMath.sin(FixedMath.fromInt(angle))))));
                    if (dist > minDist) {
                        minDist = dist;
                        aiAim = FixedMath.fromInt(angle);
                    }
                }
                this.state.shotAngle = aiAim;
                this.state.phase = 111;
                break;
            case 111:
                // The cue turns one unit per tick until aimAngle lies in (shotAngle - 1, shotAngle
                // + 1], the shorter way round: with aimAngle 10 and shotAngle 350, delta = -340 <
                // -180, so it counts down through 0, where adding FULL_TURN_DEG wraps -1 to 358.
                if (this.state.aimAngle <= this.state.shotAngle + BALL_RADIUS
                        && this.state.aimAngle > this.state.shotAngle - BALL_RADIUS) {
                    this.state.phase = 121;
                } else {
                    int delta = this.state.aimAngle - this.state.shotAngle;
                    if (delta < -HALF_TURN_DEG) {
                        this.state.aimAngle -= BALL_RADIUS;
                    } else if (delta < 0 || delta >= HALF_TURN_DEG) {
                        this.state.aimAngle += BALL_RADIUS;
                    } else {
                        this.state.aimAngle -= BALL_RADIUS;
                    }
                    if (this.state.aimAngle < 0) {
                        this.state.aimAngle += FULL_TURN_DEG;
                    } else if (this.state.aimAngle > FULL_TURN_DEG) {
                        this.state.aimAngle -= FULL_TURN_DEG;
                    }
                }
                break;
            case 121:
                // The second slot's charge and launch happen in advancePhase.
                advancePhase();
                break;
            case 122:
                // The second slot's shot has started: the same counter clearing as phase 22,
                // without a replay capture.
                this.state.power = 0;
                this.state.phase = 130;
                this.state.pocketCount = 0;
                for (int i = 1; i < this.balls.length; i++) {
                    this.balls[i].pocketed = false;
                }
                this.state.firstHit = 0;
                break;
            case 130:
                // This clears the flag that onActionPressed checks before switching to the replay phase.
                GameState.replays.hasState = false;
                updateBalls();
                if (!ballsMoving()) {
                    this.state.phase = 131;
                }
                break;
            case 131:
                // Scores with turn 1, so the second slot is the shooter.
                switch (this.state.mode) {
                    case 1:
                        scoreEightBall(1);
                        break;
                    case 2:
                        scoreNineBall(1);
                        break;
                    case 3:
                        scoreStraightPool(1);
                        break;
                }
                if (!this.balls[0].active) {
                    resetCue();
                }
                break;
            case 140:
                this.state.phase = 110;
                break;
            case 141:
                this.state.phase = 110;
                break;
            case 201:
                // Replay for levels 2 to 4: the restored shot rolls in phase 30 at once, and
                // paused makes phase 31 skip scoring.
                GameState.replays.restoreState(this.balls, this.state);
                this.state.phase = 30;
                this.state.paused = true;
                this.state.firstHit = 0;
                break;
        }
    }

    /**
     * At match end (151) the saved game is deleted, and first-slot wins at or above the second
     * slot's show the win screen.
     */
    private void tickExhibition() {
        runTurnState();
        if (this.state.phase == 151) {
            SaveGame.delete(this.state.level);
            if (this.state.players[0].wins >= this.state.players[1].wins) {
                GameState.menu.showWin();
            } else {
                GameState.menu.showLost();
            }
        }
    }

    /**
     * A match won by the first slot advances the round through the menu and keeps the saved game;
     * a loss deletes it.
     */
    private void tickTournament() {
        runTurnState();
        if (this.state.phase == 151) {
            if (this.state.players[1].wins > this.state.players[0].wins) {
                SaveGame.delete(this.state.level);
                GameState.menu.showLost();
            } else {
                GameState.menu.advanceRound();
            }
        }
    }

    /**
     * Losses are handled as in the tournament; wins walk the opponent list down from index 14.
     */
    private void tickSharks() {
        runTurnState();
        if (this.state.phase == 151) {
            if (this.state.players[1].wins > this.state.players[0].wins) {
                SaveGame.delete(this.state.level);
                GameState.menu.showLost();
            } else if (this.state.nameIndex == 0) {
                GameState.menu.showCup();
            } else {
                // The ladder counts nameIndex down to 0. Beating index 0 wins the cup, and
                // any other win racks a new match, from no wins, against the previous name.
                this.state.players[1].name =
                    PlayerNames.names[--this.state.nameIndex];
                this.state.players[0].wins = this.state.players[1].wins = 0;
                this.state.phase = 0;
            }
        }
    }

    /**
     * Level 5 plays the captured shot once: restore (1001), roll until still (1003), wait a second
     * (1004), then 1005 starts menu music and clears paused on every tick it stays there.
     */
    private void tickReplay() {
        switch (this.state.phase) {
            case 0:
                this.state.phase = 1001;
                break;
            case 1001:
                this.state.paused = true;
                GameState.replays.restoreState(this.balls, this.state);
                this.state.phase = 1003;
                this.stateTimer = System.currentTimeMillis();
                break;
            case 1003:
                updateBalls();
                if (!ballsMoving()) {
                    this.state.phase = 1004;
                    this.stateTimer = System.currentTimeMillis();
                }
                break;
            case 1004:
                if (System.currentTimeMillis() - this.stateTimer > 1000L) {
                    this.state.phase = 1005;
                }
                break;
            case 1005:
                GameMenu.startMenuMusic();
                this.state.paused = false;
                break;
        }
    }

    /**
     * Levels outside 1 to 5 do nothing.
     */
    public final void tick() {
        switch (this.state.level) {
            case 1:
                tickPractice();
                break;
            case 2:
                tickExhibition();
                break;
            case 3:
                tickTournament();
                break;
            case 4:
                tickSharks();
                break;
            case 5:
                tickReplay();
                break;
        }
    }

    /**
     * lastPosition is set to the same spot because resolveCollisions rewinds touching balls to it;
     * a stale value would throw a newly placed ball back to its old spot.
     */
    private void placeBall(int index, int x, int y, int z) {
        this.balls[index].position.x = x;
        this.balls[index].position.y = y;
        this.balls[index].position.z = z;
        this.balls[index].lastPosition.x = x;
        this.balls[index].lastPosition.y = y;
        this.balls[index].lastPosition.z = z;
        this.balls[index].velocity.reset();
        this.balls[index].active = true;
    }

    public final void beginPlay() {
        this.state.phase = 10;
    }

    public final boolean isBallActive(int index) {
        return this.balls[index].active;
    }

    /**
     * Display coordinates: x times 100, y times 110 and z times 105 before truncating, so a cue
     * ball at x = 1.9 gives 190.
     */
    public final int getBallX(int index) {
        return FixedMath.toInt(this.balls[index].position.x * 100);
    }

    public final int getBallY(int index) {
        return FixedMath.toInt(this.balls[index].position.y * 110);
    }

    public final int getBallZ(int index) {
        return FixedMath.toInt(this.balls[index].position.z * 105);
    }

    public final int getTargetX(int index) {
        return FixedMath.toInt(this.targets[index].position.x * 100);
    }

    public final int getTargetZ(int index) {
        return FixedMath.toInt(this.targets[index].position.z * 105);
    }

    public final int getAltX(int index) {
        return FixedMath.toInt(this.ghostBalls[index].position.x * 100);
    }

    public final int getAltZ(int index) {
        return FixedMath.toInt(this.ghostBalls[index].position.z * 105);
    }

    /**
     * Velocities use a factor of 500, and getBallSpeed the squared length times 5000.
     */
    public final int getBallVelX(int index) {
        return FixedMath.toInt(this.balls[index].velocity.x * 500);
    }

    public final int getBallVelZ(int index) {
        return FixedMath.toInt(this.balls[index].velocity.z * 500);
    }

    public final int getBallSpeed(int index) {
        return FixedMath.toInt(Vec3.lengthSquared(this.balls[index].velocity)
                * 5000);
    }

    /**
     * Whole part of aimAngle, from 0 to 359.
     */
    public final int getAimAngle() {
        return FixedMath.toInt(this.state.aimAngle);
    }

    /**
     * Returns ball pad's velocity with x and z swapped; updateBalls adds it, scaled by spinX, to a
     * cushion normal.
     */
    private Vec3 cueVelocity(int pad) {
        return new Vec3(this.balls[pad].velocity.z, 0, this.balls[pad].velocity.x);
    }

    /**
     * Each call adds the current aimStep, then grows it by 2 while it is under 5, so held from the
     * start the angle moves by 1/4, 2 1/4, 4 1/4 and then 6 1/4 per call; past 359 it jumps to 0
     * rather than wrapping the remainder.
     */
    public final void rotateAimRight() {
        this.state.aimAngle += this.state.aimStep;
        if (this.state.aimStep < FRICTION_C) {
            this.state.aimStep += ACCEL_STEP;
        }
        if (this.state.aimAngle > FULL_TURN_DEG) {
            this.state.aimAngle = 0;
        }
    }

    /**
     * Puts the step back to AIM_STEP_START so the next turn starts slow.
     */
    public final void resetAimStepRight() {
        this.state.aimStep = getStartAimStep();
    }

    /**
     * Mirror of rotateAimRight; below 0 the angle jumps to 359.
     */
    public final void rotateAimLeft() {
        this.state.aimAngle -= this.state.aimStep;
        if (this.state.aimStep < FRICTION_C) {
            this.state.aimStep += ACCEL_STEP;
        }
        if (this.state.aimAngle < 0) {
            this.state.aimAngle = FULL_TURN_DEG;
        }
    }

    public final void resetAimStepLeft() {
        this.state.aimStep = getStartAimStep();
    }

    /**
     * aimAids 1 shows the cue ball path in the aim phases, and 2 also the hit ball's path through
     * canShoot.
     */
    public final boolean canAim() {
        if (this.state.aimAids != 0
                && (this.state.phase == 10
                    || this.state.phase == 41
                    || this.state.phase == 40
                    || this.state.phase == 21)) {
            return true;
        }
        return false;
    }

    public final boolean canShoot() {
        if (this.state.aimAids == 2
                && (this.state.phase == 10
                    || this.state.phase == 41
                    || this.state.phase == 40
                    || this.state.phase == 21)) {
            return true;
        }
        return false;
    }

    public final int getLastHitIndex() {
        return this.hitIndex;
    }

    /**
     * Maps a slot's group to an int: 0 gives -1, 1 gives 3, 2 gives 0 and 3 gives 8; a group above
     * 10 gives the required ball index only for the slot whose turn it is by phase, and -1
     * otherwise.
     */
    public final int getOwnerGroup(int who) {
        int result = -1;
        switch (this.state.players[who].group) {
            case 0:
                result = -1;
                break;
            case 1:
                result = 3;
                break;
            case 2:
                result = 0;
                break;
            case 3:
                result = 8;
                break;
            default:
                if (this.state.phase > 100 && who == 1) {
                    result = this.state.players[who].group - 10;
                } else if (this.state.phase < 100 && who == 0) {
                    result = this.state.players[who].group - 10;
                }
                break;
        }
        return result;
    }

    public final boolean isPaused() {
        return this.state.paused;
    }

    public static int getStartAimStep() {
        return AIM_STEP_START;
    }

    /**
     * group is 0 on an open table, 1 or 2 for the ball numbers owned, 3 once that group is
     * cleared, and ball index plus 10 in mode 2; wins counts frames and score counts mode 3
     * points.
     */
    public static final class PlayerSlot {
        public String name;
        public int group;
        public int wins;
        public int score;
    }
}
