package com.draratix.control.model.database;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Database API Methods.
 * This class will allow all methods required by the views and controllers
 * to access database information.
 */

public class DatabaseAPI {

    /**
     * Set by initializeDatabase, which must run before any other method here.
     */
    private EnvironmentHelper mEnvironmentHelper;

    /**
     * Initialize the environment database helper.
     *
     * @param context of the application.
     */
    public void initializeDatabase(Context context) {
        mEnvironmentHelper = new EnvironmentHelper(context);
    }

    /**
     * Close the all of the database helpers.
     */
    public void closeDatabaseHelpers() {
      mEnvironmentHelper.close();
    }

    /**
     * Get all environments from the database.
     *
     * @return All environments saved in database.
     */
    public List<Environment> getEnvironmentList() {
        List<Environment> environments = new ArrayList<>();
      // try-with-resources closes the cursor even if building an Environment throws.
      try (Cursor cursor = mEnvironmentHelper.getCursor()) {
        while (cursor.moveToNext()) {
          // Each Environment is built from the cursor's current row.
          Environment environment = new Environment(cursor);
          environments.add(environment);
        }
      }
        return environments;
    }

    /**
     * Get environment currently in use.
     *
     * @return Environment in use.
     */
    public Environment getEnvironmentInUse() {
        // Returns null when no row is flagged in use.
        return mEnvironmentHelper.getEnvironmentInUse();
    }

    /**
     * Get environment by id.
     *
     * @param id of environment.
     * @return Environment at id.
     */
    public Environment getEnvironmentById(long id) {
        // Returns null when no row has this id.
        return mEnvironmentHelper.getEnvironment(id);
    }


    /**
     * Delete an environment.
     *
     * @param environment environment to delete.
     */
    public void deleteEnvironment(Environment environment) {
        mEnvironmentHelper.deleteEnvironment(environment);
    }

    /**
     * Insert an environment to the database.
     *
     * @param environment Environment to insert.
     * @return Environment with new database id.
     */
    public Environment insertEnvironment(Environment environment) {
        return mEnvironmentHelper.insertEnvironment(environment);
    }

    /**
     * Update an environment.
     *
     * @param environment Environment to update.
     * @return Environment updated.
     */
    public Environment updateEnvironment(Environment environment) {
        return mEnvironmentHelper.updateEnvironment(environment);
    }

    /**
     * Set environment in use.
     *
     * @param environment environment to set.
     * @return Environment set to in use.
     */
    public Environment setEnvironmentInUse(Environment environment) {
        // The environment is written as given, so its inUse flag must already be true.
        return mEnvironmentHelper.setEnvironmentInUse(environment);
    }
}
