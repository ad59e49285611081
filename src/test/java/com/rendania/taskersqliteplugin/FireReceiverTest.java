/*
 * Runs the saved action end to end against a real SQLite file in a temporary folder. run saves it
 * on the edit screen, fires it through TaskerHostExample.fire and returns the result extras, and
 * variables takes the returned variable bundle from those. The tests check %dbreturn and %dberr
 * for a good query, a missing database with and without the create flag, a missing storage
 * permission, a bad statement and an empty result. A further test checks that a host without
 * capabilities gets no variable bundle. Each test grants the permission itself, so leaving
 * grantFileAccess out produces the permission error.
 */
package com.rendania.taskersqliteplugin;

import static com.rendania.taskersqliteplugin.TaskerHostExample.ALL_CAPABILITIES;
import static com.rendania.taskersqliteplugin.TaskerHostExample.edit;
import static com.rendania.taskersqliteplugin.TaskerHostExample.fire;
import static com.rendania.taskersqliteplugin.TaskerHostExample.grantFileAccess;
import static com.rendania.taskersqliteplugin.TaskerHostExample.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FireReceiverTest {
    /**
     * A fresh folder per test, so each test starts without the database file.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Only builds the path; makeDatabase or the create flag makes the file.
     */
    String path() {
        return new File(folder.getRoot(), "test.db").getPath();
    }

    void makeDatabase() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path(), null);
        db.execSQL("create table t (a, b)");
        db.execSQL("insert into t values (1, 'x'), (2, 'y')");
        db.close();
    }

    //Saves the action on the edit screen, fires it as the host does and returns its result extras
    Bundle run(String sql, boolean create, int capabilities) {
        Bundle saved = save(edit(capabilities, null), path(), sql, create)
                .getBundleExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE);
        return fire(saved, capabilities);
    }

    Bundle variables(String sql, boolean create) {
        // Fires with every capability, since without variable return the result has no bundle to
        // read.
        return run(sql, create, ALL_CAPABILITIES).getBundle(TaskerPlugin.EXTRA_VARIABLES_BUNDLE);
    }

    @Test
    public void returnsTheRowsOfTheStatement() {
        makeDatabase();
        grantFileAccess();
        // Rows are joined by newlines and columns by "|", and the trailing ";;" must not produce
        // an error.
        Bundle variables = variables("select a, b from t;;", false);
        assertEquals("1|x\n2|y", variables.getString("%dbreturn"));
        assertNull(variables.getString("%dberr"));
    }

    @Test
    public void missingDatabaseIsMadeOnlyWhenAsked() {
        grantFileAccess();
        // Without the create flag a missing file gives an error and is not made.
        assertEquals("Database not found", variables("select 1", false).getString("%dberr"));
        assertFalse(new File(path()).exists());
        assertEquals("made", variables("select 'made'", true).getString("%dbreturn"));
        assertTrue(new File(path()).exists());
    }

    @Test
    public void permissionNotGranted() {
        makeDatabase();
        // The file exists but access is not granted, so the permission error is returned.
        assertEquals("Must grant WRITE_EXTERNAL_STORAGE permission", variables("select a from t", false).getString("%dberr"));
    }

    @Test
    public void statementErrors() {
        makeDatabase();
        grantFileAccess();
        assertTrue(variables("selct a from t", false).getString("%dberr").startsWith("Invalid sql statement: "));
        // A valid statement that returns no rows is reported through %dberr too.
        assertEquals("Query did not return any data", variables("select a from t where a > 2", false).getString("%dberr"));
    }

    @Test
    public void hostWithoutCapabilitiesGetsNoVariables() {
        makeDatabase();
        grantFileAccess();
        assertFalse(run("select a from t", false, 0).containsKey(TaskerPlugin.EXTRA_VARIABLES_BUNDLE));
    }
}
