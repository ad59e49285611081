/*
 * Drives the edit screen through TaskerHostExample's host helpers under Robolectric and checks the
 * result intent it saves. One test saves with every capability, checks each key of the saved
 * bundle and each capability-dependent extra, then reopens the screen with that bundle to see the
 * fields restored. Another saves with no capabilities and checks those extras are left out. The
 * last checks that a variable picked from the dialog is inserted at the SQL field's cursor.
 */
package com.rendania.taskersqliteplugin;

import static com.rendania.taskersqliteplugin.TaskerHostExample.ALL_CAPABILITIES;
import static com.rendania.taskersqliteplugin.TaskerHostExample.edit;
import static com.rendania.taskersqliteplugin.TaskerHostExample.save;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

    @Test
    public void savesTheActionAndShowsItAgain() {
        EditActivity activity = edit(ALL_CAPABILITIES, null);
        Intent result = save(activity, "/data/test.db", "select * from t", true);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bundle bundle = result.getBundleExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE);
        assertEquals("/data/test.db", bundle.getString("Database"));
        assertEquals("select * from t", bundle.getString("Sql"));
        assertTrue(bundle.getBoolean("Create"));
        // The Extra array repeats the three values as strings, with the boolean written as "true".
        assertArrayEquals(new String[]{"/data/test.db", "select * from t", "true"}, bundle.getStringArray("Extra"));
        // Only the database and SQL fields are listed for variable replacement, not the create
        // flag.
        assertEquals("Database Sql", bundle.getString(TaskerPlugin.Setting.KEY_VARIABLE_REPLACE_KEYS));
        assertEquals(10000, result.getIntExtra(TaskerPlugin.Setting.EXTRA_REQUESTED_TIMEOUT, 0));
        String[] relevant = result.getStringArrayExtra(TaskerPlugin.KEY_RELEVANT_VARIABLES);
        // Each relevant entry is a variable name followed by a newline and more text, so only the
        // start is compared; %dbreturn must come first and %dberr second.
        assertTrue(relevant[0].startsWith("%dbreturn\n") && relevant[1].startsWith("%dberr\n"));

        // Passing the saved bundle back, as the host does when the action is edited again, must
        // refill all three inputs.
        EditActivity reopened = edit(ALL_CAPABILITIES, bundle);
        assertEquals("/data/test.db", ((EditText) reopened.findViewById(R.id.input_database)).getText().toString());
        assertEquals("select * from t", ((EditText) reopened.findViewById(R.id.input_sql)).getText().toString());
        assertTrue(((CheckBox) reopened.findViewById(R.id.checkbox_create_database)).isChecked());
    }

    @Test
    public void hostWithoutCapabilitiesGetsNoneOfThem() {
        // With capability bits 0 every hostSupports check is false, so the bundle and result must
        // lack the replace keys, the timeout and the relevant variables.
        Intent result = save(edit(0, null), "/data/test.db", "select 1", false);
        assertFalse(result.getBundleExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE)
                .containsKey(TaskerPlugin.Setting.KEY_VARIABLE_REPLACE_KEYS));
        assertFalse(result.hasExtra(TaskerPlugin.Setting.EXTRA_REQUESTED_TIMEOUT));
        assertFalse(result.hasExtra(TaskerPlugin.KEY_RELEVANT_VARIABLES));
    }

    @Test
    public void insertsChosenVariableAtTheCursor() {
        EditActivity activity = edit(ALL_CAPABILITIES, null, "%id", "%table");
        EditText sql = activity.findViewById(R.id.input_sql);
        sql.setText("select * from  where 1");
        // Offset 14 sits between the two spaces after "from", so inserting gives "select * from "
        // + "%table" + " where 1".
        sql.setSelection(14);
        activity.findViewById(R.id.button_sql_var).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Runs the main looper's pending work so the dialog's list has its rows before one is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        // The assertion below requires the row at index 1 to be %table, the second variable
        // offered.
        dialog.getRecyclerView().getChildAt(1).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("select * from %table where 1", sql.getText().toString());
    }
}
