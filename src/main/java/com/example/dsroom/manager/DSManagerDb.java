/*
 * Opens the Room database dsroom.db on the first getInstance call and returns that holder
 * afterwards; synchronization stops two threads building two.
 */
package com.example.dsroom.manager;

import android.content.Context;

import androidx.room.Room;

import com.example.dsroom.DSRoomDatabase;

/** Holds the one Room database of the app. */
public class DSManagerDb {
    private static DSManagerDb instance;
    private final DSRoomDatabase roomDb;

    private DSManagerDb(Context context) {
        // Keeps the first caller's application context; contexts passed to later getInstance calls
        // are ignored.
        roomDb = Room.databaseBuilder(context.getApplicationContext(), DSRoomDatabase.class, "dsroom.db").build();
    }

    public static synchronized DSManagerDb getInstance(Context context) {
        if (instance == null) {
            instance = new DSManagerDb(context);
        }
        return instance;
    }

    public DSRoomDatabase getRoomDb() {
        return roomDb;
    }
}
