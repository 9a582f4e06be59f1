/*
 * Checks DatabaseAPI's environment table on a Robolectric database: the four fixed, non-editable
 * rows, and the rule that exactly one row is in use through insert, select, update and delete.
 * Each test opens the database with initializeDatabase in setUp and closes its helpers in
 * tearDown. inUseTitles lists the titles of the rows whose in-use flag is set, and the second test
 * compares it after each step.
 */
package com.draratix.control.model.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseAPITest {

    private final DatabaseAPI mDatabaseAPI = new DatabaseAPI();

    @Before
    public void setUp() {
        mDatabaseAPI.initializeDatabase(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        mDatabaseAPI.closeDatabaseHelpers();
    }

    /**
     * Returns every flagged row in list order, so two rows in use would show as two titles and
     * fail the single-title checks.
     */
    private List<String> inUseTitles() {
        List<String> titles = new ArrayList<>();
        for (Environment environment : mDatabaseAPI.getEnvironmentList()) {
            if (environment.isInUse()) titles.add(environment.getTitle());
        }
        return titles;
    }

    @Test
    public void freshDatabaseHoldsTheFixedEnvironmentsWithDefaultInUse() {
        List<String> titles = new ArrayList<>();
        for (Environment environment : mDatabaseAPI.getEnvironmentList()) {
            assertFalse(environment.isEditable());
            titles.add(environment.getTitle());
        }
        assertEquals(List.of("Default", "China", "Bangladesh", "Indonesia"), titles);
        // Default, which is the row in use on a fresh database, points at
        // DatabaseConstants.luCentralAddress.
        assertEquals(DatabaseConstants.luCentralAddress, mDatabaseAPI.getEnvironmentInUse().getLuc());
    }

    @Test
    public void insertSetInUseUpdateAndDeleteKeepOneEnvironmentInUse() {
        Environment environment = new Environment();
        environment.setTitle("Lab");
        environment.setLuc("https://127.0.0.1:8543");
        environment.setEditable(true);
        mDatabaseAPI.insertEnvironment(environment);
        // insertEnvironment writes the generated row id back into the object; an id still at 0
        // would mean no id was set.
        assertNotEquals(0, environment.getId());
        // Inserting a row whose inUse is false leaves the flag on Default.
        assertEquals(List.of("Default"), inUseTitles());

        environment.setInUse(true);
        mDatabaseAPI.setEnvironmentInUse(environment);
        assertEquals(List.of("Lab"), inUseTitles());

        environment.setLuc("https://127.0.0.1:9443");
        mDatabaseAPI.updateEnvironment(environment);
        assertEquals("https://127.0.0.1:9443", mDatabaseAPI.getEnvironmentById(environment.getId()).getLuc());

        // Passing null hands the in-use flag back to Default.
        mDatabaseAPI.setEnvironmentInUse(null);
        assertEquals(List.of("Default"), inUseTitles());

        // The row read back here has inUse false, because the null call cleared it, yet it still
        // becomes the in-use row, so the selection depends on the call and not on the object's own
        // flag.
        mDatabaseAPI.setEnvironmentInUse(mDatabaseAPI.getEnvironmentById(environment.getId()));
        assertEquals(List.of("Lab"), inUseTitles());

        environment.setInUse(true);
        mDatabaseAPI.setEnvironmentInUse(environment);
        // Deleting the in-use row gives the flag back to Default and leaves only the four fixed
        // rows.
        mDatabaseAPI.deleteEnvironment(environment);
        assertNull(mDatabaseAPI.getEnvironmentById(environment.getId()));
        assertEquals(List.of("Default"), inUseTitles());
        assertEquals(4, mDatabaseAPI.getEnvironmentList().size());
    }
}
