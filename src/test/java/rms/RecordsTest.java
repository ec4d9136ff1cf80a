/*
 * These tests save game, options and replay data through SaveGame, OptionsStore and ReplayStore
 * into the emulator's RecordStore. They then overwrite the in-memory values and load again, so
 * that a passing check shows the value came from the store. The stores read and write the shared
 * statics GameState.menu, GameState.simulation and GameState.replays. The stores live for the
 * whole run, so a store written by one test can still be there in another.
 */
package rms;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import com.nordedex.ksp.GameMenu;
import com.nordedex.ksp.GameState;
import com.nordedex.ksp.Phone;

import physics.GameSimulation;

/**
 * Record layouts written and read back through the emulator's memory record store.
 */
public class RecordsTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootWithoutLoop();
    }

    @Test
    public void tournamentRoundAndOpponentsComeBack() {
        GameMenu menu = GameState.menu;
        GameState.simulation = new GameSimulation();
        // A competition of 3 is the tournament, with game 3 and a second name.
        GameState.simulation.configure(3, 3, 2, "Player", "Ben");
        int[] opponents = {1, 2, 3, 4, 5, 6, 7};
        System.arraycopy(opponents, 0, menu.opponentIndices, 0, 7);
        menu.roundOpponents = new int[] {8, 9, 10};
        menu.finalOpponent = 10;
        menu.roundNumber = 3;
        SaveGame.save();
        // Each saved field is overwritten before loading, so the assertions only pass if the
        // values came back from the store.
        menu.opponentIndices[6] = 0;
        menu.roundOpponents = new int[3];
        menu.finalOpponent = 0;
        menu.roundNumber = 1;
        GameState.simulation = new GameSimulation();
        SaveGame.load(3);
        assertArrayEquals(opponents, menu.opponentIndices);
        assertArrayEquals(new int[] {8, 9, 10}, menu.roundOpponents);
        assertEquals(10, menu.finalOpponent);
        assertEquals(3, menu.roundNumber);
        assertEquals(3, GameState.simulation.getMode());
        assertEquals("Ben", GameState.simulation.getRightName());
    }

    @Test
    public void sharksRungComesBackAndASecondSaveReplacesTheFirst() {
        GameState.simulation = new GameSimulation();
        GameState.simulation.configure(4, 1, 0, "Player", null);
        GameState.simulation.state.nameIndex = 9;
        GameState.simulation.state.players[0].score = 4;
        SaveGame.save();
        // A second save with new values must replace the first; loading returns 6 and 5, not 9 and
        // 4.
        GameState.simulation.state.nameIndex = 6;
        GameState.simulation.state.players[0].score = 5;
        SaveGame.save();
        GameState.simulation = new GameSimulation();
        SaveGame.load(4);
        assertEquals(6, GameState.simulation.state.nameIndex);
        assertEquals(5, GameState.simulation.getLeftScore());
        SaveGame.delete(4);
        assertFalse(SaveGame.hasSharksSave());
    }

    /** Loading no save makes none, and a save cut short is replaced whole by the next one. */
    @Test
    public void loadingNoSaveOrAShortOneLeavesTheNextSaveWhole() throws Exception {
        // The store names are indexed by competition minus 2, running from 2 for the exhibition to
        // 4 for Sharks.
        String[] names = {"KSP_Exibhition", "KSP_Tournament", "KSP_Sharks"};
        for (int mode = 2; mode <= 4; mode++) {
            String name = names[mode - 2];
            SaveGame.delete(mode);
            GameState.simulation = new GameSimulation();
            SaveGame.load(mode);
            String[] stores = RecordStore.listRecordStores();
            // Loading when no save exists must not create the store.
            assertFalse(name, stores != null && Arrays.asList(stores).contains(name));
            RecordStore shortSave = RecordStore.openRecordStore(name, true);
            // A one-byte record stands for a save that was cut short. Loading it must not throw,
            // and the next save has to write a complete one.
            shortSave.addRecord("1".getBytes(), 0, 1);
            shortSave.closeRecordStore();
            SaveGame.load(mode);
            GameState.simulation.configure(mode, 2, 0, "Player", "Ben");
            // The opponent is read back from the simulation rather than taken from the literal
            // "Ben".
            String opponent = GameState.simulation.getRightName();
            SaveGame.save();
            GameState.simulation = new GameSimulation();
            SaveGame.load(mode);
            assertEquals(name, opponent, GameState.simulation.getRightName());
            assertEquals(name, 2, GameState.simulation.getMode());
        }
    }

    @Test
    public void optionsKeepTheirValuesFromTheFirstSaveOn() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        // This assertion holds only while no earlier test in the run has saved options.
        assertFalse("no options stored yet", stores != null && Arrays.asList(stores).contains("KSP_Options"));
        OptionsStore.straightPoolTarget = 50;
        OptionsStore.competitionFrames = 3;
        OptionsStore.soundEnabled = false;
        OptionsStore.musicEnabled = true;
        OptionsStore.manualCamera = false;
        OptionsStore.save();
        OptionsStore.musicEnabled = false;
        OptionsStore.manualCamera = true;
        OptionsStore.straightPoolTarget = 75;
        OptionsStore.load();
        assertEquals(50, OptionsStore.straightPoolTarget);
        assertEquals(3, OptionsStore.competitionFrames);
        assertFalse(OptionsStore.soundEnabled);
        assertTrue(OptionsStore.musicEnabled);
        // A manualCamera of false must survive the load that follows setting it true in memory.
        assertFalse("Camera stays Auto", OptionsStore.manualCamera);
        OptionsStore.soundEnabled = true;
        // Saving a second time overwrites the stored options instead of keeping the first values.
        OptionsStore.save();
        OptionsStore.soundEnabled = false;
        OptionsStore.load();
        assertTrue(OptionsStore.soundEnabled);
    }

    @Test
    public void replaySlotKeepsItsShotAndRestoresTheCueVelocity() {
        GameSimulation table = new GameSimulation();
        ReplayStore replays = GameState.replays;
        table.balls[0].active = true;
        table.balls[0].position.x = 1234;
        table.balls[7].position.z = -4321;
        table.state.power = 65536 / 10;
        // The aim angle is 90 degrees, shifted into the 16-bit fixed-point form.
        table.state.aimAngle = 90 << 16;
        table.state.spinX = 777;
        replays.captureState(table.balls, table.state);
        replays.saveReplay(4);
        replays.captureState(new GameSimulation().balls, new GameSimulation().state);
        // Slot index 4 is listed as "Replay 5", so the list names slots counting from one.
        assertEquals("Replay 5", replays.listReplays()[4]);
        assertEquals("Empty", replays.listReplays()[3]);
        replays.loadReplay(3);
        // Loading the empty slot 3 is expected to give the shot that was captured before saving (x
        // 1234), not the fresh state captured just before.
        assertEquals("an empty slot holds the shot the store was made with", 1234, replays.partStates[0].x);
        replays.loadReplay(4);
        GameSimulation replayed = new GameSimulation();
        replays.restoreState(replayed.balls, replayed.state);
        assertEquals(1234, replayed.balls[0].position.x);
        assertEquals(-4321, replayed.balls[7].position.z);
        assertTrue(replayed.isBallActive(0));
        assertFalse(replayed.isBallActive(7));
        assertEquals(777, replayed.state.spinX);
        // After restoring, power is 0 and the cue ball's velocity carries the shot instead. At an
        // aim of 90 degrees it points along +z, at about 65536 / 10.
        assertEquals(0, replayed.state.power);
        assertEquals(65536 / 10, replayed.balls[0].velocity.z, 100);
    }
}
