/*
 * Holds one server environment as a plain mutable object, filled either through its setters or
 * from a database cursor row with the columns named in EnvironmentEntry. The setters only store
 * values; nothing here writes to the database.
 */
package com.draratix.control.model.database;

import android.database.Cursor;

import com.draratix.control.model.database.EnvironmentHelper.EnvironmentEntry;

/**
 * A server environment: title and base address (luc). An id of 0 means not stored yet.
 */
public class Environment {

    private long mId;
    private String mTitle;
    private String mLuc;
    private boolean mEditable;
    private boolean mInUse;

    public Environment() {
    }

    /**
     * Reads the cursor's current row; the caller moves the cursor.
     */
    public Environment(Cursor cursor) {
        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor lacks a column, so
        // the query must select all five.
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(EnvironmentEntry._ID));
        mTitle = cursor.getString(cursor.getColumnIndexOrThrow(EnvironmentEntry.COLUMN_NAME_TITLE));
        mLuc = cursor.getString(cursor.getColumnIndexOrThrow(EnvironmentEntry.COLUMN_NAME_LUC));
        // The flags are stored as integers, and only 1 reads as true; 0 or any other value reads
        // as false.
        mEditable = cursor.getInt(cursor.getColumnIndexOrThrow(EnvironmentEntry.COLUMN_NAME_EDITABLE)) == 1;
        mInUse = cursor.getInt(cursor.getColumnIndexOrThrow(EnvironmentEntry.COLUMN_NAME_IN_USE)) == 1;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getLuc() {
        return mLuc;
    }

    public void setLuc(String luc) {
        mLuc = luc;
    }

    public boolean isEditable() {
        return mEditable;
    }

    public void setEditable(boolean editable) {
        mEditable = editable;
    }

    public boolean isInUse() {
        return mInUse;
    }

    public void setInUse(boolean inUse) {
        mInUse = inUse;
    }
}
