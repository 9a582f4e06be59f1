package com.draratix.control.model.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.draratix.control.logging.CustomLogging;

/**
 * The EnvironmentHelper class provides the implementation for all methods needed to create, read, update, delete,
 * and get SQLite data related to the environment table.
 */

class EnvironmentHelper extends SQLiteOpenHelper {

    private static final String TAG = "EnvironmentHelper";

    /** Inner class that defines the table contents. */
    public static class EnvironmentEntry implements BaseColumns {
        static final String TABLE_NAME = "environment";
        public static final String COLUMN_NAME_TITLE = "title";
        public static final String COLUMN_NAME_LUC = "luc";
        public static final String COLUMN_NAME_EDITABLE = "editable";
        /**
         * The column name is quoted only as a plain identifier in the SQL built below.
         */
        public static final String COLUMN_NAME_IN_USE = "use";
    }

    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + EnvironmentEntry.TABLE_NAME + " (" +
                    EnvironmentEntry._ID + " INTEGER PRIMARY KEY," +
                    EnvironmentEntry.COLUMN_NAME_TITLE + " TEXT," +
                    EnvironmentEntry.COLUMN_NAME_LUC + " TEXT," +
                    EnvironmentEntry.COLUMN_NAME_EDITABLE + " INTEGER," +
                    EnvironmentEntry.COLUMN_NAME_IN_USE + " INTEGER)";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + EnvironmentEntry.TABLE_NAME;

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 4;
    /**
     * Raising DATABASE_VERSION requires a matching step in onUpgrade.
     */
    private static final String DATABASE_NAME = "Environment.db";

    public EnvironmentHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        CustomLogging.logDebug(TAG,"on create");
        db.execSQL(EnvironmentHelper.SQL_CREATE_ENTRIES);
        // A fresh install gets the same rows an upgrade to version 4 produces: Default in use,
        // China, Bangladesh and Indonesia.
        insertDefaultEnvironmentEntries(db);
        upgrade2to3AddIndonesia(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case chains the steps from oldVersion up to newVersion, so a new version must be
        // added to every case.
        switch (oldVersion) {
            case 1:
                if (newVersion == 2) {
                    upgrade1to2(db);
                } else if (newVersion == 3) {
                    upgrade1to2(db);
                    upgrade2to3(db);
                } else if (newVersion == 4) {
                    upgrade1to2(db);
                    upgrade2to3(db);
                    upgrade3to4(db);
                }
                break;
            case 2:
                if (newVersion == 3) {
                    upgrade2to3(db);
                } else if (newVersion == 4) {
                    upgrade2to3(db);
                    upgrade3to4(db);
                }
                break;
            case 3:
                if (newVersion == 4) {
                    upgrade3to4(db);
                }
                break;
            default:
                // Any other old version drops the table and recreates it with no rows, without the
                // defaults onCreate inserts.
                db.execSQL(EnvironmentHelper.SQL_DELETE_ENTRIES);
                db.execSQL(EnvironmentHelper.SQL_CREATE_ENTRIES);
                break;
        }
    }

    /**
     * Overriding this keeps SQLiteOpenHelper from throwing on a downgrade; the existing table is
     * kept as is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // no downgrades
    }

    /**
     * Upgrade steps take the db passed to onUpgrade, because calling getWritableDatabase during
     * onUpgrade fails as a recursive open.
     */
    private void upgrade1to2(SQLiteDatabase db) {
        Environment defaultEnvironment = getEnvironmentByName(db, DatabaseConstants.luCentralTitleChina);
        if (defaultEnvironment != null) {
            defaultEnvironment.setLuc(DatabaseConstants.luCentralAddressChina);
            updateEnvironment(db, defaultEnvironment);
        }
    }

    private void upgrade2to3AddIndonesia(SQLiteDatabase db) {
        // Inserts unconditionally; every call adds another Indonesia row.
        Environment newEnvironment = new Environment();
        newEnvironment.setInUse(false);
        newEnvironment.setEditable(false);

        newEnvironment.setTitle(DatabaseConstants.luCentralTitleIndonesia);
        newEnvironment.setLuc(DatabaseConstants.luCentralAddressIndonesia);

        db.insert(EnvironmentEntry.TABLE_NAME, null,
                getContentValues(newEnvironment));
    }

    private void upgrade2to3(SQLiteDatabase db) {
        Environment defaultEnvironment = getEnvironmentByName(db, DatabaseConstants.luCentralTitleBg);
        if (defaultEnvironment != null) {
            defaultEnvironment.setLuc(DatabaseConstants.luCentralAddressBg);
            updateEnvironment(db, defaultEnvironment);
        }

        upgrade2to3AddIndonesia(db);
    }

    /**
     * Only the address is rewritten; a missing Indonesia row is left missing.
     */
    private void upgrade3to4(SQLiteDatabase db) {
        Environment defaultEnvironment = getEnvironmentByName(db,
                DatabaseConstants.luCentralTitleIndonesia);
        if (defaultEnvironment != null) {
            defaultEnvironment.setLuc(DatabaseConstants.luCentralAddressIndonesia);
            updateEnvironment(db, defaultEnvironment);
        }
    }

    /**
     * Insert the default list of configurations.
     *
     * @param db Database.
     */
    private void insertDefaultEnvironmentEntries(SQLiteDatabase db) {
        Environment newEnvironment = new Environment();
        // This row is the only one inserted as in use.
        newEnvironment.setInUse(true);
        newEnvironment.setTitle(DatabaseConstants.luCentralTitle);
        newEnvironment.setLuc(DatabaseConstants.luCentralAddress);
        newEnvironment.setEditable(false);

        db.insert(EnvironmentEntry.TABLE_NAME, null,
                getContentValues(newEnvironment));

        Environment newEnvironment2 = new Environment();
        newEnvironment2.setInUse(false);
        newEnvironment2.setTitle(DatabaseConstants.luCentralTitleChina);
        newEnvironment2.setLuc(DatabaseConstants.luCentralAddressChina);
        newEnvironment2.setEditable(false);

        db.insert(EnvironmentEntry.TABLE_NAME, null,
                getContentValues(newEnvironment2));

        Environment newEnvironment3 = new Environment();
        newEnvironment3.setInUse(false);
        newEnvironment3.setTitle(DatabaseConstants.luCentralTitleBg);
        newEnvironment3.setLuc(DatabaseConstants.luCentralAddressBg);
        newEnvironment3.setEditable(false);

        db.insert(EnvironmentEntry.TABLE_NAME, null,
                getContentValues(newEnvironment3));
    }

    /**
     * Get Database content from Environment Object.
     *
     * @param environment Environment data.
     * @return Content Values with environment data.
     */
    private ContentValues getContentValues(Environment environment) {
        ContentValues values = new ContentValues();
        values.put(EnvironmentEntry.COLUMN_NAME_TITLE, environment.getTitle());
        values.put(EnvironmentEntry.COLUMN_NAME_LUC, environment.getLuc());
        // Booleans are stored as 1 and 0; getEnvironmentInUse queries for "1".
        values.put(EnvironmentEntry.COLUMN_NAME_EDITABLE, environment.isEditable() ? 1 : 0);
        values.put(EnvironmentEntry.COLUMN_NAME_IN_USE, environment.isInUse() ? 1 : 0);
        // The id is left out, so an insert gets a new row id and an update keeps the existing one.
        return values;
    }

    private Environment getFirstEnvironment(Cursor cursor) {
        Environment environment = null;
        // Reads only the first row; returns null on an empty cursor.
        if (cursor.moveToNext()) {
            environment = new Environment(cursor);
        }
        return environment;
    }

    /**
     * Insert environment.
     *
     * @param environment to insert.
     * @return Environment with id field set.
     */
    public Environment insertEnvironment(Environment environment) {
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        // SQLiteDatabase.insert returns -1 on failure, and that becomes the id.
        environment.setId(db.insert(EnvironmentEntry.TABLE_NAME, null,
                getContentValues(environment)));

        return environment;
    }

    /**
     * Update an environment.
     *
     * @param environment Environment to update.
     * @return Environment updated.
     */
    public Environment updateEnvironment(Environment environment) {
        return updateEnvironment(null, environment);
    }

    /**
     * Update an environment.
     *
     * @param db Database.
     * @param environment Environment to update.
     * @return Environment updated.
     */
    private Environment updateEnvironment(SQLiteDatabase db, Environment environment) {

        SQLiteDatabase writableDb = db;
        if (db == null) {
            // Gets the data repository in write mode
            writableDb = this.getWritableDatabase();
        }

        // Matches by id; an unknown id updates no rows, yet the environment is still returned.
        writableDb.update(EnvironmentEntry.TABLE_NAME,
                getContentValues(environment), EnvironmentEntry._ID + "= ?",
                new String[]{String.valueOf(environment.getId())});

        return environment;
    }

    /**
     * Get a cursor for all environments.
     *
     * @return Cursor to environments.
     */
    public Cursor getCursor() {
        // Gets the data repository in read mode
        SQLiteDatabase db = getReadableDatabase();
        // The caller owns the returned cursor and must close it.
        return db.query(EnvironmentEntry.TABLE_NAME, null, null,
                null, null, null, null);
    }

    /**
     * Get the environment at the database id.
     *
     * @param id Database id of environment.
     * @return Environment with matching id.
     */
    public Environment getEnvironment(long id) {
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        Cursor c = db.query(EnvironmentEntry.TABLE_NAME, null,
                EnvironmentEntry._ID + "= ?",
                new String[]{String.valueOf(id)}, null, null, null);

        Environment environment = getFirstEnvironment(c);
        c.close();

        return environment;
    }

    /**
     * Get the environment by title.
     *
     * @param title Title of environment.
     * @return Environment with matching title.
     */
    private Environment getEnvironmentByName(String title) {
        return getEnvironmentByName(null, title);
    }

    /**
     * Get the environment by title.
     *
     * @param db Database.
     * @param title Title of environment.
     * @return Environment with matching title.
     */
    private Environment getEnvironmentByName(SQLiteDatabase db, String title) {
        SQLiteDatabase writableDb = db;
        if (db == null) {
            // Gets the data repository in write mode
            writableDb = this.getWritableDatabase();
        }

        // LIKE matches ASCII letters case-insensitively, and % or _ in a title act as wildcards;
        // the first match is returned.
        Cursor c = writableDb.query(EnvironmentEntry.TABLE_NAME, null,
                EnvironmentEntry.COLUMN_NAME_TITLE + " LIKE " + "?", new String[]{title},
                null, null, null);

        Environment environment = getFirstEnvironment(c);
        c.close();

        return environment;
    }

    /**
     * Get the Active Environment.
     *
     * @return Active Environment.
     */
    public Environment getEnvironmentInUse() {
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        // Returns the first flagged row in cursor order if several are flagged.
        Cursor c = db.query(EnvironmentEntry.TABLE_NAME, null, EnvironmentEntry.COLUMN_NAME_IN_USE
                        + "= ?",
                new String[]{"1"}, null, null, null);

        Environment environment = getFirstEnvironment(c);
        c.close();

        return environment;
    }

    /**
     * Set an Environment to in use.
     *
     * @param environment to set.
     * @return Environment In use.
     */
    public Environment setEnvironmentInUse(Environment environment) {

        // An id of 0 marks an unsaved environment, which is not written.
        if ((environment != null) && (environment.getId() != 0)) {
            // The previous row is cleared before the new one is written flagged, so only the new
            // row stays flagged.
            Environment oldInUse = getEnvironmentInUse();
            if (oldInUse != null) {
                oldInUse.setInUse(false);
                updateEnvironment(oldInUse);
            }

            environment.setInUse(true);
            updateEnvironment(environment);
        }
        // Passing null clears the current choice and falls back to the default.
        if (environment == null) {
            Environment oldInUse = getEnvironmentInUse();
            if (oldInUse != null) {
                oldInUse.setInUse(false);
                updateEnvironment(oldInUse);
            }
            setDefaultInUseEnvironment();
        }
        // Whatever happened above, an unflagged table gets the default flagged.
        Environment inUseEnvironment = getEnvironmentInUse();
        if (inUseEnvironment == null) {
            setDefaultInUseEnvironment();
        }

        // Returns the argument, which may be null.
        return environment;
    }

    private void setDefaultInUseEnvironment() {
        // Requires a row titled luCentralTitle; if none exists, the lookup returns null and the
        // next line throws.
        Environment defaultEnvironment = getEnvironmentByName(DatabaseConstants.luCentralTitle);
        defaultEnvironment.setInUse(true);
        updateEnvironment(defaultEnvironment);
    }

    /**
     * Delete an environment from database.
     *
     * @param environment Environment to delete.
     */
    public void deleteEnvironment(Environment environment) {
        // Gets the data repository in write mode
        SQLiteDatabase db = this.getWritableDatabase();

        db.delete(EnvironmentEntry.TABLE_NAME,EnvironmentEntry._ID + "= ?",
        new String[]{String.valueOf(environment.getId())});

        // Deleting the in-use row hands in-use status to the default row.
        Environment inUseEnvironment = getEnvironmentInUse();
        if (inUseEnvironment == null) {
            setDefaultInUseEnvironment();
        }
    }
}
