/*
 * Saves a game in progress to one of three MIDP record stores, chosen by the match level (2
 * exhibition, 3 tournament, 4 sharks), and reads it back into the live simulation. Each save
 * deletes the old store, creates it again and appends every value as a text record in a fixed
 * order, so record ids run from 1 upward and the loaders read them back by hard-coded id.
 * writeState and readState share the common layout of balls and match fields, and the sharks and
 * tournament paths add their own records after it. GameState.simulation must be set before any
 * save or load, and GameState.menu before tournament ones. Record store errors are printed and
 * swallowed, so callers get no signal of failure.
 */
package rms;

import com.nordedex.ksp.GameState;
import com.nordedex.ksp.MatchState;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

import physics.Ball;

/**
 * This class provides a way to save the state of the game engine to a rms file,
 * and restore it back to the engine.
 *
 **/
public final class SaveGame {

    /**
     * Record store name of the exhibition save game
     */
    private static final String THIS_GAME_EXHIBITION = "KSP_Exibhition";
    /**
     * Record store name of the sharks save game, which holds one record
     * more than the exhibition save game.
     */
    private static final String THIS_GAME_SHARKS = "KSP_Sharks";
    /**
     * Record store name of the tournament save game
     */
    private static final String THIS_GAME_TOURNAMENT = "KSP_Tournament";

    /**
     * Write the current simulation to the save game of its mode.
     */
    public static void save() {
        // The balls and state are read from the live simulation, so GameState.simulation must be
        // set before calling save.
        Ball[] balls = GameState.simulation.balls;
        MatchState state = GameState.simulation.state;
	
        // The level field picks the store; any level other than 2, 3 or 4 writes nothing.
        switch (state.level) {


            case 2: // exhibition
                saveExhibition(balls, state);
                break;
            case 3: // tournament
                saveTournament(balls, state);
                break;
            case 4: // sharks
                saveSharks(balls, state);
                break;
        }
    }

    /**
     * Load the save game back to the simulation.
     *
     * @param mode
     */
    public static void load(int mode) {
        Ball[] balls = GameState.simulation.balls;
        MatchState state = GameState.simulation.state;
        // The level is set to mode before the switch, so it changes even when mode matches no case
        // or when no save exists and loading fails.
        state.level = mode;
        switch (state.level) {
            case 2: // exhibition
                loadExhibition(balls, state);
                break;
            case 3: // tournament
                loadTournament(balls, state);
                break;
            case 4: // sharks
                loadSharks(balls, state);
                break;
        }
    }

    /**
     * Delete the save game.
     * @param mode
     */
    public static void delete(int mode) {
        // Each case checks first that the store exists, so a missing save returns quietly instead
        // of reaching deleteRecordStore; an unknown mode touches no store.
        try {
            switch (mode) {
                case 2: // exhibition
                    if (!hasExhibitionSave()) {
                        return;
                    }
                    RecordStore.deleteRecordStore(THIS_GAME_EXHIBITION);
                    break;
                case 3: // tournament
                    if (!hasTournamentSave()) {
                        return;
                    }
                    RecordStore.deleteRecordStore(THIS_GAME_TOURNAMENT);
                    break;
                case 4: // sharks
                    if (!hasSharksSave()) {
                        return;
                    }
                    RecordStore.deleteRecordStore(THIS_GAME_SHARKS);
                    break;

                default:
                    return;
                    
            }
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }	
    }


    private static void writeState(Ball[] balls, MatchState state,RecordStore file) 
		throws 	RecordStoreException,  RecordStoreNotFoundException,  RecordStoreFullException 
    {

        // Each ball takes five consecutive records: position x, position z, velocity x, velocity z
        // and the active flag as the text true or false. The y components and lastPosition are not
        // written. With 16 balls this fills ids 1 to 80, which is what readState's fixed id 81 for
        // phase needs.
        for (int a = 0; a < balls.length; a++) {
            file.addRecord(Integer.toString(balls[a].position.x).getBytes(), 0,Integer.toString(balls[a].position.x).getBytes().length);
            file.addRecord(Integer.toString(balls[a].position.z).getBytes(), 0,Integer.toString(balls[a].position.z).getBytes().length);
            file.addRecord(Integer.toString(balls[a].velocity.x).getBytes(), 0,Integer.toString(balls[a].velocity.x).getBytes().length);
            file.addRecord(Integer.toString(balls[a].velocity.z).getBytes(), 0,Integer.toString(balls[a].velocity.z).getBytes().length);
            if (balls[a].active) {

                file.addRecord("true".getBytes(), 0,"true".getBytes().length);
            } else {

                file.addRecord("false".getBytes(), 0,"false".getBytes().length);
            }
        }
        // Six match fields follow the balls, then players[1] name, score, wins and group, then
        // mode, then players[0] in the same four-field order. readState reads these from ids 81 to
        // 95 in exactly this order, so inserting or moving a record here shifts every later id,
        // including the mode-specific records from 96 on.
        file.addRecord(Integer.toString(state.phase).getBytes(), 0,Integer.toString(state.phase).getBytes().length);
        file.addRecord(Integer.toString(state.aimAngle).getBytes(), 0,Integer.toString(state.aimAngle).getBytes().length);
        file.addRecord(Integer.toString(state.aimAids).getBytes(), 0,Integer.toString(state.aimAids).getBytes().length);
        file.addRecord(Integer.toString(state.firstHit).getBytes(), 0,Integer.toString(state.firstHit).getBytes().length);
        file.addRecord(Integer.toString(state.pocketCount).getBytes(), 0,Integer.toString(state.pocketCount).getBytes().length);
        file.addRecord(Integer.toString(state.firstPocketed).getBytes(), 0,Integer.toString(state.firstPocketed).getBytes().length);

        // A name is stored as its raw bytes in the platform default encoding, one record per name,
        // and rebuilt with new String on load.
        file.addRecord(state.players[1].name.getBytes(), 0, state.players[1].name.getBytes().length);
        file.addRecord(Integer.toString(state.players[1].score).getBytes(), 0,Integer.toString(state.players[1].score).getBytes().length);


        file.addRecord(Integer.toString(state.players[1].wins).getBytes(), 0,Integer.toString(state.players[1].wins).getBytes().length);

        file.addRecord(Integer.toString(state.players[1].group).getBytes(), 0,Integer.toString(state.players[1].group).getBytes().length);


        file.addRecord(Integer.toString(state.mode).getBytes(), 0,Integer.toString(state.mode).getBytes().length);


        file.addRecord(state.players[0].name.getBytes(), 0, state.players[0].name.getBytes().length);
        file.addRecord(Integer.toString(state.players[0].score).getBytes(), 0,Integer.toString(state.players[0].score).getBytes().length);


        file.addRecord(Integer.toString(state.players[0].wins).getBytes(), 0,Integer.toString(state.players[0].wins).getBytes().length);

        file.addRecord(Integer.toString(state.players[0].group).getBytes(), 0,Integer.toString(state.players[0].group).getBytes().length);

 
    }

    private static void readState(Ball[] balls, MatchState state,RecordStore file) throws RecordStoreException,  RecordStoreNotFoundException {
        for (int a = 0; a < balls.length; a++) {
            // Record ids in a fresh store start at 1, so field k of ball a sits at id 1 + k + 5a;
            // for example ball 2 reads ids 11 through 15.
            int i = 1;
            balls[a].position.x = Integer.parseInt(new String(file.getRecord((i + (a * 5)))));
            balls[a].position.z = Integer.parseInt(new String(file.getRecord((i + 1 + (a * 5)))));
            balls[a].velocity.x = Integer.parseInt(new String(file.getRecord((i + 2 + (a * 5)))));
            balls[a].velocity.z = Integer.parseInt(new String(file.getRecord((i + 3 + (a * 5)))));
            String reading = new String(file.getRecord((i + 4 + (a * 5))));
            // Any text other than exactly true reads as inactive.
            balls[a].active = reading.equals("true");
        }

        state.phase = Integer.parseInt(new String(file.getRecord(( 81))));
        // The computer's aim vector is not saved, so its aiming (111, 121) starts again at 110.
        if (state.phase == 111 || state.phase == 121)
            state.phase = 110;
        state.aimAngle = Integer.parseInt(new String(file.getRecord(( 82))));
        state.aimAids = Integer.parseInt(new String(file.getRecord(( 83))));
        state.firstHit = Integer.parseInt(new String(file.getRecord(( 84))));
        state.pocketCount= Integer.parseInt(new String(file.getRecord(( 85))));
        state.firstPocketed = Integer.parseInt(new String(file.getRecord(( 86))));

        // Ids 87 to 95 mirror the write order: players[1] fields, then mode at 91, then players[0]
        // fields.
        state.players[1].name = new String(file.getRecord(( 87)));

        state.players[1].score = Integer.parseInt(new String(file.getRecord(( 88))));
        state.players[1].wins= Integer.parseInt(new String(file.getRecord(( 89))));

        state.players[1].group = Integer.parseInt(new String(file.getRecord(( 90))));


        state.mode = Integer.parseInt(new String(file.getRecord(( 91))));


        state.players[0].name = new String(file.getRecord(( 92)));

        state.players[0].score = Integer.parseInt(new String(file.getRecord(( 93))));


        state.players[0].wins = Integer.parseInt(new String(file.getRecord(( 94))));
        state.players[0].group = Integer.parseInt(new String(file.getRecord(( 95))));
    }

    private static void saveExhibition(Ball[] balls, MatchState state) {

        // The old store is deleted before a new one is created so that record ids restart at 1.
        // Without this, addRecord would append after the previous save and readState's fixed ids
        // would point at old records. A failed delete is only printed, and the write goes ahead.
        if (hasExhibitionSave()) {
            try {
                RecordStore.deleteRecordStore(THIS_GAME_EXHIBITION);
            } catch (RecordStoreNotFoundException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }


        RecordStore file = null;
        try {
            file = RecordStore.openRecordStore(THIS_GAME_EXHIBITION, true);
            // If a write throws partway, the old save is already gone and the store holds only the
            // records added so far. The exception is printed and not passed on.
            writeState( balls,state,file);

        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            // closeStore runs on every path; file is still null when openRecordStore itself threw.
            ReplayStore.closeStore(file);
        }
    }

    private static void loadExhibition(Ball[] balls, MatchState state) {
        RecordStore file = null;
        try {

            // Opening with create false makes no empty store when no save exists; that case
            // throws RecordStoreNotFoundException here.
            file = RecordStore.openRecordStore(THIS_GAME_EXHIBITION, false);
            // readState reads by fixed ids, so it depends on the store having been filled by
            // writeState in one pass into a fresh store.
            readState(balls,state,file);
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            ReplayStore.closeStore(file);
        }

    }

    /**
     * Does the rms file contain this game?
     *
     * @return true if the exhibition record store exists
     */
    public static boolean hasExhibitionSave() {
        // listRecordStores returns null when the suite has no record stores at all, so that case
        // is handled before the loop. The name must match exactly.
        String stores[] = RecordStore.listRecordStores();
        if (stores == null) {
            return false;
        }

        for (int a = 0; a < stores.length; a++) {
            if (stores[a].equals(THIS_GAME_EXHIBITION)) {
                return true;
            }
        }
        return false;
    }


    private static void saveSharks(Ball[] balls, MatchState state) {

        if (hasSharksSave()) {
            try {
                RecordStore.deleteRecordStore(THIS_GAME_SHARKS);
            } catch (RecordStoreNotFoundException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }


        RecordStore file = null;
        try {
            file = RecordStore.openRecordStore(THIS_GAME_SHARKS, true);
            writeState( balls,state,file);
            // nameIndex is appended after the 95 common records, so it lands at id 96, the id
            // loadSharks reads it from.
            file.addRecord(Integer.toString(state.nameIndex).getBytes(), 0,Integer.toString(state.nameIndex).getBytes().length);
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            ReplayStore.closeStore(file);
        }
    }

    private static void loadSharks(Ball[] balls, MatchState state) {
        RecordStore file = null;
        try {

            // As in loadExhibition, create false makes a missing sharks save throw here, so
            // readState never runs and the balls and state keep their current values.
            file = RecordStore.openRecordStore(THIS_GAME_SHARKS, false);
            readState(balls,state,file);
            // the sharks round follows the common records
            state.nameIndex = Integer.parseInt(new String(file.getRecord((96))));
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            ReplayStore.closeStore(file);
        }

    }

    /**
     * Does the rms file contain this game?
     *
     * @return true if the sharks record store exists
     */
    public static boolean hasSharksSave() {
        // Same lookup as hasExhibitionSave; delete and saveSharks call it so that
        // deleteRecordStore is never reached for a missing store.
        String stores[] = RecordStore.listRecordStores();
        if (stores == null) {
            return false;
        }

        for (int a = 0; a < stores.length; a++) {
            if (stores[a].equals(THIS_GAME_SHARKS)) {
                return true;
            }
        }
        return false;
    }




    private static void saveTournament(Ball[] balls, MatchState state) {

        if (hasTournamentSave()) {
            try {
                RecordStore.deleteRecordStore(THIS_GAME_TOURNAMENT);
            } catch (RecordStoreNotFoundException e) {
                e.printStackTrace();
            } catch (RecordStoreException e) {
                e.printStackTrace();
            }
        }
        RecordStore file = null;
        try {


            file = RecordStore.openRecordStore(THIS_GAME_TOURNAMENT, true);
            writeState( balls,state,file);


            // The tournament data comes from GameState.menu, which must be set. The length of each
            // array decides how many records follow the common 95, so changing either length moves
            // roundOpponents, finalOpponent and roundNumber away from the ids loadTournament
            // reads.
            for (int a = 0; a < GameState.menu.opponentIndices.length; a++) {
                file.addRecord(Integer.toString(GameState.menu.opponentIndices[a]).getBytes(), 0,Integer.toString(GameState.menu.opponentIndices[a]).getBytes().length);
            }

            for (int a = 0; a < GameState.menu.roundOpponents.length; a++) {
                file.addRecord(Integer.toString(GameState.menu.roundOpponents[a]).getBytes(), 0,Integer.toString(GameState.menu.roundOpponents[a]).getBytes().length);

            }

            // finalOpponent and roundNumber come after both arrays, each as a single record.
            file.addRecord(Integer.toString(GameState.menu.finalOpponent).getBytes(), 0,Integer.toString(GameState.menu.finalOpponent).getBytes().length);

            file.addRecord(Integer.toString(GameState.menu.roundNumber).getBytes(), 0,Integer.toString(GameState.menu.roundNumber).getBytes().length);
        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            ReplayStore.closeStore(file);
        }
    }

    private static void loadTournament(Ball[] balls, MatchState state) {
        RecordStore file = null;
        try {


            file = RecordStore.openRecordStore(THIS_GAME_TOURNAMENT, false);
            readState(balls,state,file);

            // GameState.menu must be set. Its arrays are filled in place, so their lengths
            // decide how many records are read.
            for (int a = 0; a < GameState.menu.opponentIndices.length; a++) {

                // Ids 96 + a, 103 + a, 106 and 107 match what saveTournament writes when
                // opponentIndices has 7 entries and roundOpponents has 3.
                GameState.menu.opponentIndices[a] = Integer.parseInt(new String(file.getRecord((96 + a))));
            }

            // This loop writes into the existing roundOpponents array, reading its entries from
            // ids 103 up.
            for (int a = 0; a < GameState.menu.roundOpponents.length; a++) {

                GameState.menu.roundOpponents[a] = Integer.parseInt(new String(file.getRecord((103 + a))));

            }


            // Both values are read after the arrays, as they were written, and fill menu fields
            // directly.
            GameState.menu.finalOpponent = Integer.parseInt(new String(file.getRecord((106))));
            GameState.menu.roundNumber = Integer.parseInt(new String(file.getRecord((107))));

        } catch (RecordStoreFullException e) {
            e.printStackTrace();
        } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } finally {
            ReplayStore.closeStore(file);
        }


    }

    /**
     * Does the rms file contain this game?
     *
     * @return true if the tournament record store exists
     */
    public static boolean hasTournamentSave() {
        // A false result here makes delete(3) return before deleteRecordStore and lets
        // saveTournament create the store without deleting it first.
        String stores[] = RecordStore.listRecordStores();
        if (stores == null) {
            return false;
        }

        for (int a = 0; a < stores.length; a++) {
            if (stores[a].equals(THIS_GAME_TOURNAMENT)) {
                return true;
            }
        }
        return false;
    }


}
