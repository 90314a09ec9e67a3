/*
 * Supplies the app's single Room database, built on the first call to getInstance and returned
 * unchanged after that; callers reach the Equation table only through getDao.
 */
package net.garravex.equationbuilder;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * The Room database holding the equations_db table. One instance is shared by the whole app.
 */
@Database(entities = {Equation.class}, version = 1, exportSchema = false)
public abstract class EquationBuilderDatabase extends RoomDatabase {

    private static final String DATABASE_NAME = "equation_builder.db";
    private static EquationBuilderDatabase sInstance;

    // Synchronized so two threads arriving first cannot each build a database; the application
    // context is stored so the singleton never holds the caller's Activity.
    public static synchronized EquationBuilderDatabase getInstance(Context context) {
        if (sInstance == null)
            sInstance = Room.databaseBuilder(context.getApplicationContext(),
                    EquationBuilderDatabase.class, DATABASE_NAME).build();
        return sInstance;
    }

    public abstract EquationBuilderDao getDao();
}
