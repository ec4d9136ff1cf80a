package rms;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Global option values with built-in defaults, stored in "KSP_Options" as records 1-5: timeScale,
 * unitSystem, sound, vibration, hints.
 */
public final class OptionsStore {
    public static int timeScale = 25;
    public static int unitSystem = 1;
    public static boolean soundEnabled = false;
    public static boolean vibrationEnabled = false;
    public static boolean hintsEnabled = false;

    public static void load() {
        // With no store, nothing is read and the defaults above remain in effect.
        if (storeExists()) {
            try {
                RecordStore store = RecordStore.openRecordStore("KSP_Options", false);
                timeScale = Integer.parseInt(new String(store.getRecord(1)));
                unitSystem = Integer.parseInt(new String(store.getRecord(2)));
                String flag = new String(store.getRecord(3));
                // Only the exact text "true" turns a flag on; any other content reads as false.
                if (flag.equals("true")) {
                    soundEnabled = true;
                } else {
                    soundEnabled = false;
                }
                flag = new String(store.getRecord(4));
                if (flag.equals("true")) {
                    vibrationEnabled = true;
                } else {
                    vibrationEnabled = false;
                }
                flag = new String(store.getRecord(5));
                if (flag.equals("true")) {
                    hintsEnabled = true;
                } else {
                    hintsEnabled = false;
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
        // setRecord only works on records that already exist, so updating is done only once the
        // store has been created.
        if (storeExists()) {
            try {
                RecordStore store = RecordStore.openRecordStore("KSP_Options", false);
                store.setRecord(1, Integer.toString(timeScale).getBytes(), 0, Integer.toString(timeScale).getBytes().length);
                store.setRecord(2, Integer.toString(unitSystem).getBytes(), 0, Integer.toString(unitSystem).getBytes().length);
                if (soundEnabled) {
                    store.setRecord(3, "true".getBytes(), 0, "true".getBytes().length);
                } else {
                    store.setRecord(3, "false".getBytes(), 0, "false".getBytes().length);
                }
                if (vibrationEnabled) {
                    store.setRecord(4, "true".getBytes(), 0, "true".getBytes().length);
                } else {
                    store.setRecord(4, "false".getBytes(), 0, "false".getBytes().length);
                }
                if (hintsEnabled) {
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
            // The first save creates the store with addRecord. The five records must be added in
            // this order so they receive ids 1-5, which load and later saves depend on.
            try {
                RecordStore store = RecordStore.openRecordStore("KSP_Options", true);
                store.addRecord(Integer.toString(timeScale).getBytes(), 0, Integer.toString(timeScale).getBytes().length);
                store.addRecord(Integer.toString(unitSystem).getBytes(), 0, Integer.toString(unitSystem).getBytes().length);
                store.addRecord(String.valueOf(soundEnabled).getBytes(), 0, String.valueOf(soundEnabled).getBytes().length);
                store.addRecord(String.valueOf(vibrationEnabled).getBytes(), 0, String.valueOf(vibrationEnabled).getBytes().length);
                store.addRecord(String.valueOf(hintsEnabled).getBytes(), 0, String.valueOf(hintsEnabled).getBytes().length);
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
        // MIDP returns null rather than an empty array when the suite owns no record stores.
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
