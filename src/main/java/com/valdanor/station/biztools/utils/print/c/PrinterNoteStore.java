/*
 * Keeps one note per printer MAC in the key-value store "printerMmkvModule", under the key mac +
 * "_note_name". getInstance creates the single instance lazily, and swapNote writes the new note
 * and returns the one it replaced.
 */
package com.valdanor.station.biztools.utils.print.c;

import com.valdanor.core.kv.StoreFactory.Store;
import com.valdanor.core.kv.StoreManager;

public class PrinterNoteStore {
    private static PrinterNoteStore instance;

    private PrinterNoteStore() { }

    public static PrinterNoteStore getInstance() {
        if (instance == null) {
            instance = new PrinterNoteStore();
        }
        return instance;
    }

    private Store store = StoreManager.getInstance().getStore("printerMmkvModule", false);

    private String noteKey(String mac) {
        return mac + "_note_name";
    }

    public String getNote(String mac) {
        return store.getString(noteKey(mac), "");
    }

    public String swapNote(String mac, String note) {
        String key = noteKey(mac);
        String result = store.getString(key, "");
        // A missing previous note is returned as "", never null.
        result = result != null ? result : "";
        store.putString(key, note);
        return result;
    }

}
