/*
 * Keeps five game options as static fields with built-in defaults and saves them as text records
 * in the record store "KSP_Options". load reads records 1 to 5 back into the fields only when the
 * store already exists, so a first run keeps the defaults. save either overwrites those five
 * records or, on first save, creates the store and appends them in the same order so they receive
 * IDs 1 to 5. storeExists picks the path for both, and every record store failure is printed and
 * swallowed, leaving fields as they stood when it happened.
 */
package rms;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Global option values with built-in defaults, stored in "KSP_Options" as records 1-5:
 * straightPoolTarget, competitionFrames, sound, music, manual camera.
 */
public final class OptionsStore {
    /**
     * Stored as record 1 in decimal text; stays 25 until load finds an existing store.
     */
    public static int straightPoolTarget = 25;
    public static int competitionFrames = 1;
    /**
     * Record 3; the three flags default to off and are stored as the text "true" or "false".
     */
    public static boolean soundEnabled = false;
    public static boolean musicEnabled = false;
    public static boolean manualCamera = false;

    public static void load() {
        if (storeExists()) {
            try {
                RecordStore store = RecordStore.openRecordStore("KSP_Options", false);
                // Each numeric record is decimal text; a non-numeric record throws
                // NumberFormatException, which none of the catches below handle, so it reaches the
                // caller.
                straightPoolTarget = Integer.parseInt(new String(store.getRecord(1)));
                competitionFrames = Integer.parseInt(new String(store.getRecord(2)));
                String flag = new String(store.getRecord(3));
                // Anything other than exactly "true", including a different letter case, reads as
                // false.
                if (flag.equals("true")) {
                    soundEnabled = true;
                } else {
                    soundEnabled = false;
                }
                flag = new String(store.getRecord(4));
                if (flag.equals("true")) {
                    musicEnabled = true;
                } else {
                    musicEnabled = false;
                }
                flag = new String(store.getRecord(5));
                if (flag.equals("true")) {
                    manualCamera = true;
                } else {
                    manualCamera = false;
                }
                store.closeRecordStore();
            } catch (RecordStoreFullException ex) {
                ex.printStackTrace();
            } catch (RecordStoreNotFoundException ex) {
                ex.printStackTrace();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
    }

    public static void save() {
        if (storeExists()) {
            try {
                RecordStore store = RecordStore.openRecordStore("KSP_Options", false);
                // The store already holds records 1 to 5, so they are replaced in place rather
                // than appended.
                store.setRecord(1, Integer.toString(straightPoolTarget).getBytes(), 0, Integer.toString(straightPoolTarget).getBytes().length);
                store.setRecord(2, Integer.toString(competitionFrames).getBytes(), 0, Integer.toString(competitionFrames).getBytes().length);
                if (soundEnabled) {
                    store.setRecord(3, "true".getBytes(), 0, "true".getBytes().length);
                } else {
                    store.setRecord(3, "false".getBytes(), 0, "false".getBytes().length);
                }
                if (musicEnabled) {
                    store.setRecord(4, "true".getBytes(), 0, "true".getBytes().length);
                } else {
                    store.setRecord(4, "false".getBytes(), 0, "false".getBytes().length);
                }
                if (manualCamera) {
                    store.setRecord(5, "true".getBytes(), 0, "true".getBytes().length);
                } else {
                    store.setRecord(5, "false".getBytes(), 0, "false".getBytes().length);
                }
                store.closeRecordStore();
            } catch (RecordStoreFullException ex) {
                ex.printStackTrace();
            } catch (RecordStoreNotFoundException ex) {
                ex.printStackTrace();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        } else {
            try {
                // On first save the store is created and records are appended; a new store hands
                // out IDs from 1 upward, so this order fixes the IDs that load and the branch
                // above rely on.
                RecordStore store = RecordStore.openRecordStore("KSP_Options", true);
                store.addRecord(Integer.toString(straightPoolTarget).getBytes(), 0, Integer.toString(straightPoolTarget).getBytes().length);
                store.addRecord(Integer.toString(competitionFrames).getBytes(), 0, Integer.toString(competitionFrames).getBytes().length);
                // String.valueOf(boolean) yields "true" or "false", the same text load compares
                // against.
                store.addRecord(String.valueOf(soundEnabled).getBytes(), 0, String.valueOf(soundEnabled).getBytes().length);
                store.addRecord(String.valueOf(musicEnabled).getBytes(), 0, String.valueOf(musicEnabled).getBytes().length);
                store.addRecord(String.valueOf(manualCamera).getBytes(), 0, String.valueOf(manualCamera).getBytes().length);
                store.closeRecordStore();
            } catch (RecordStoreFullException ex) {
                ex.printStackTrace();
            } catch (RecordStoreNotFoundException ex) {
                ex.printStackTrace();
            } catch (RecordStoreException ex) {
                ex.printStackTrace();
            }
        }
    }

    private static boolean storeExists() {
        // listRecordStores returns null rather than an empty array when this MIDlet suite owns no
        // stores, hence the null check.
        String[] stores = RecordStore.listRecordStores();
        if (stores == null)
            return false;

        for (int i = 0; i < stores.length; i++) {
            if (stores[i].equals("KSP_Options")) {
                return true;
            }
        }
        return false;
    }
}
