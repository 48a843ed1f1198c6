/*
 * Room database over the routers table, reached through one lazily built instance per process.
 */
package com.telmemex.ambeent.micro.database;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

@Database(entities = RouterEntity.class, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "ambeent_micro.db";

    /**
     * volatile ensures that a thread which sees a non-null value also sees the fully built
     * database.
     */
    private static volatile AppDatabase sInstance;

    /**
     * One database per process, built from the application context.
     */
    public static AppDatabase getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AppDatabase.class) {
                // The second check under the lock means two threads that race past the first check
                // still build only one database.
                if (sInstance == null) {
                    sInstance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, DATABASE_NAME).build();
                }
            }
        }
        return sInstance;
    }

    public abstract RouterDao routerDao();
}
