/*
 * Holds one replay snapshot in memory and copies it between the live game and the "KSP_Replay"
 * record store. captureState and restoreState move part positions, active flags and shot values
 * between Ball objects, MatchState and this object. saveReplay and loadReplay move the same fields
 * between this object and one of five storage slots, so loading and applying are separate steps.
 * Each call opens the store through openStore, which creates and fills it on first use, and closes
 * it through closeStore. Every stored value is decimal text or "true"/"false", addressed by a
 * record ID computed from the slot number.
 */
package rms;

import com.nordedex.ksp.MatchState;
import com.nordedex.ksp.GameState;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import physics.Ball;
import physics.FixedMath;
import physics.Vec3;

/**
 * Persists up to NUM_SLOTS replay snapshots of part positions, part flags and the shot's power, aim
 * and spin in the "KSP_Replay" record store, one text record per value.
 */
public final class ReplayStore {
    /**
     * Each slot holds 16 parts times three records plus four shot records, which gives the
     * 52-record stride used by saveReplay and loadReplay.
     */
    private static final int NUM_PARTS = 16;
    private static final int NUM_SLOTS = 5;

    /**
     * Only x and z of each position are written to the store; y is kept in memory only, so after
     * loadReplay it still holds whatever value it last had.
     */
    public Vec3[] partStates = new Vec3[NUM_PARTS];
    public boolean[] partFlags = new boolean[NUM_PARTS];

    public int power, aimAngle, spinX, spinY;
    /**
     * Set to true only by captureState; loadReplay leaves it unchanged.
     */
    public boolean hasState;

    public ReplayStore() {
        for (int i = 0; i < NUM_PARTS; i++) {
            this.partStates[i] = new Vec3();
            this.partFlags[i] = false;
        }
        // Registers this instance in a static field of GameState, so the most recently constructed
        // ReplayStore is the one reachable there.
        GameState.replays = this;
        this.hasState = false;
    }

    /**
     * Copies the live parts and shot into this object only; nothing is written to the record
     * store until saveReplay.
     */
    public final void captureState(Ball[] parts, MatchState state) {
        // Iterates over parts.length, so the array must hold no more than NUM_PARTS entries.
        for (int i = 0; i < parts.length; i++) {
            this.partStates[i].x = parts[i].position.x;
            this.partStates[i].y = parts[i].position.y;
            this.partStates[i].z = parts[i].position.z;
            this.partFlags[i] = parts[i].active;
        }
        this.power = state.power;
        this.aimAngle = state.aimAngle;
        this.spinX = state.spinX;
        this.spinY = state.spinY;
        this.hasState = true;
    }

    public final void restoreState(Ball[] parts, MatchState state) {
        for (int i = 0; i < parts.length; i++) {
            parts[i].position.x = this.partStates[i].x;
            parts[i].position.y = this.partStates[i].y;
            parts[i].position.z = this.partStates[i].z;
            // Every part's velocity is cleared first; only the first part then gets a new velocity
            // below.
            parts[i].velocity.reset();
            parts[i].active = this.partFlags[i];
        }
        state.power = this.power;
        state.aimAngle = this.aimAngle;
        state.spinX = this.spinX;
        state.spinY = this.spinY;
        // power acts as a magnitude and aimAngle as an angle for the first part's x/z velocity,
        // so both must be restored before this line runs.
        parts[0].velocity.x = -FixedMath.mul(state.power, FixedMath.cos(state.aimAngle));
        parts[0].velocity.z = FixedMath.mul(state.power, FixedMath.sin(state.aimAngle));
        // power is cleared only after it has been turned into velocity.
        state.power = 0;
    }

    // Records 1-5 mark which slots hold a replay; each slot's data records follow them.
    private RecordStore createStore() {
        RecordStore store = null;
        try {
            // Reached only when opening without create fails as not found, so the store is new and
            // addRecord assigns IDs 1, 2, 3 and so on in call order. The slot layout that
            // saveReplay addresses by arithmetic depends on this exact order.
            store = RecordStore.openRecordStore("KSP_Replay", true);
            store.addRecord("false".getBytes(), 0, "false".getBytes().length);
            store.addRecord("false".getBytes(), 0, "false".getBytes().length);
            store.addRecord("false".getBytes(), 0, "false".getBytes().length);
            store.addRecord("false".getBytes(), 0, "false".getBytes().length);
            store.addRecord("false".getBytes(), 0, "false".getBytes().length);
            // All five slots are filled with the current in-memory snapshot as placeholders,
            // giving records 6 to 265 (5*52 after the five markers), while their markers above
            // stay "false".
            for (int slot = 0; slot < NUM_SLOTS; slot++) {
                for (int i = 0; i < NUM_PARTS; i++) {
                    store.addRecord(Integer.toString(this.partStates[i].x).getBytes(), 0, Integer.toString(this.partStates[i].x).getBytes().length);
                    store.addRecord(Integer.toString(this.partStates[i].z).getBytes(), 0, Integer.toString(this.partStates[i].z).getBytes().length);
                    if (this.partFlags[i]) {
                        store.addRecord("true".getBytes(), 0, "true".getBytes().length);
                    } else {
                        store.addRecord("false".getBytes(), 0, "false".getBytes().length);
                    }
                }
                store.addRecord(Integer.toString(this.power).getBytes(), 0, Integer.toString(this.power).getBytes().length);
                store.addRecord(Integer.toString(this.aimAngle).getBytes(), 0, Integer.toString(this.aimAngle).getBytes().length);
                store.addRecord(Integer.toString(this.spinX).getBytes(), 0, Integer.toString(this.spinX).getBytes().length);
                store.addRecord(Integer.toString(this.spinY).getBytes(), 0, Integer.toString(this.spinY).getBytes().length);
            }
        } catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        } catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (InvalidRecordIDException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        // The store is returned open for the caller to close; it is null only if openRecordStore
        // itself threw.
        return store;
    }

    private RecordStore openStore() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("KSP_Replay", false);
        } catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        } catch (RecordStoreNotFoundException ex) {
            ex.printStackTrace();
            // A missing store is created and laid out here, so callers get an open store either
            // way.
            return createStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        return store;
    }

    /**
     * SaveGame closes its stores here too, also after a failed read or write, so that its next
     * save can delete them. A store that failed to open is null and is skipped.
     */
    static void closeStore(RecordStore store) {
        if (store == null) {
            return;
        }
        try {
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * slot is 0-based for the data offset, but its marker is record slot + 1, so slot 0 marks
     * record 1.
     */
    public final void saveReplay(int slot) {
        RecordStore store = this.openStore();
        // Slot is 0-based here. Slot 0 data starts at record 6 and slot 4 at 4*52+6 = 214. Each
        // part takes three records (x, z, flag), then four shot records sit at off+48..off+51.
        int off = slot * 52 + 6;
        try {
            for (int i = 0; i < NUM_PARTS; i++) {
                store.setRecord(off + i * 3, Integer.toString(this.partStates[i].x).getBytes(), 0, Integer.toString(this.partStates[i].x).getBytes().length);
                store.setRecord(off + i * 3 + 1, Integer.toString(this.partStates[i].z).getBytes(), 0, Integer.toString(this.partStates[i].z).getBytes().length);
                if (this.partFlags[i]) {
                    store.setRecord(off + i * 3 + 2, "true".getBytes(), 0, "true".getBytes().length);
                } else {
                    store.setRecord(off + i * 3 + 2, "false".getBytes(), 0, "false".getBytes().length);
                }
            }
            store.setRecord(off + 48, Integer.toString(this.power).getBytes(), 0, Integer.toString(this.power).getBytes().length);
            store.setRecord(off + 49, Integer.toString(this.aimAngle).getBytes(), 0, Integer.toString(this.aimAngle).getBytes().length);
            store.setRecord(off + 50, Integer.toString(this.spinX).getBytes(), 0, Integer.toString(this.spinX).getBytes().length);
            store.setRecord(off + 51, Integer.toString(this.spinY).getBytes(), 0, Integer.toString(this.spinY).getBytes().length);
            // The marker is written last, so if any data write throws, the slot's marker keeps its
            // previous value.
            store.setRecord(slot + 1, "true".getBytes(), 0, "true".getBytes().length);
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (InvalidRecordIDException ex) {
            ex.printStackTrace();
        } catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        // Closed after the catches so the store is released both on success and after a caught
        // failure.
        closeStore(store);
    }

    public final String[] listReplays() {
        String[] labels = new String[NUM_SLOTS];
        RecordStore store = this.openStore();
        try {
            // Here slot runs 1 to 5 because it is the marker record ID itself; the label index is
            // slot - 1, so slot 0 as used by saveReplay shows as "Replay 1".
            for (int slot = 1; slot <= NUM_SLOTS; slot++) {
                String data = new String(store.getRecord(slot));
                // Any marker text other than exactly "false" counts as filled. If a read throws,
                // the remaining labels stay null.
                if (data.equals("false")) {
                    labels[slot - 1] = "Empty";
                } else {
                    labels[slot - 1] = "Replay " + slot;
                }
            }
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (InvalidRecordIDException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        closeStore(store);
        return labels;
    }

    /**
     * Reads without checking the slot's marker, so an unused slot yields the placeholder values
     * createStore wrote when the store was made.
     */
    public final void loadReplay(int slot) {
        RecordStore store = openStore();
        // Same offset as saveReplay: slot 2 starts at 2*52+6 = 110, its first part's x, z and flag
        // sit at 110, 111 and 112, and its shot values at 158 to 161.
        int off = slot * 52 + 6;
        try {
            for (int i = 0; i < NUM_PARTS; i++) {
                // A non-numeric record throws NumberFormatException, which none of the catches
                // handle, so it reaches the caller with earlier parts already overwritten.
                this.partStates[i].x = Integer.parseInt(new String(store.getRecord(off + i * 3)));
                this.partStates[i].z = Integer.parseInt(new String(store.getRecord(off + i * 3 + 1)));
                String flag = new String(store.getRecord(off + i * 3 + 2));
                if (flag.equals("true")) {
                    this.partFlags[i] = true;
                } else {
                    this.partFlags[i] = false;
                }
            }
            // Fills only this object's fields; restoreState must be called to apply them to the
            // parts and shot.
            this.power = Integer.parseInt(new String(store.getRecord(off + 48)));
            this.aimAngle = Integer.parseInt(new String(store.getRecord(off + 49)));
            this.spinX = Integer.parseInt(new String(store.getRecord(off + 50)));
            this.spinY = Integer.parseInt(new String(store.getRecord(off + 51)));
        } catch (RecordStoreNotOpenException ex) {
            ex.printStackTrace();
        } catch (InvalidRecordIDException ex) {
            ex.printStackTrace();
        } catch (RecordStoreFullException ex) {
            ex.printStackTrace();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
        }
        closeStore(store);
    }
}
