package com.rendania.taskersqliteplugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the host's part, as Tasker can't be had here: opens the edit screen, types and saves as a
 * user, then fires the saved action and prints what comes back. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskerHostExample {
    /**
     * All four flags together: 2|8|16|32 = 58.
     */
    static final int ALL_CAPABILITIES = TaskerPlugin.CAPABILITY_SETTING_RETURN_VARIABLES
            | TaskerPlugin.CAPABILITY_SETTING_FIRE_VARIABLE_REPLACEMENT
            | TaskerPlugin.CAPABILITY_RELEVANT_VARIABLES
            | TaskerPlugin.CAPABILITY_SETTING_SYNCHRONOUS_EXECUTION;

    //Opens the edit screen as the host does, with a saved bundle or none
    static EditActivity edit(int capabilities, Bundle saved, String... relevantVariables) {
        // With no relevant variables given, the varargs array is empty, not null. A null saved
        // bundle stands for a new action.
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
                .putExtra(TaskerPlugin.EXTRA_HOST_CAPABILITIES, capabilities)
                .putExtra(TaskerPlugin.KEY_RELEVANT_VARIABLES, relevantVariables)
                .putExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE, saved);
        // setup takes the activity through create, start and resume, as when the host opens it.
        return Robolectric.buildActivity(EditActivity.class, intent).setup().get();
    }

    //Types into the fields, ticks the box and taps save; returns the result that the host gets
    static Intent save(EditActivity activity, String database, String sql, boolean create) {
        ((EditText) activity.findViewById(R.id.input_database)).setText(database);
        ((EditText) activity.findViewById(R.id.input_sql)).setText(sql);
        CheckBox box = activity.findViewById(R.id.checkbox_create_database);
        // performClick toggles the box, so it is clicked only when its state differs from the one
        // wanted.
        if (box.isChecked() != create) box.performClick();
        activity.findViewById(R.id.fab).performClick();
        // Holds whatever the activity passed to setResult when save was tapped.
        return shadowOf(activity).getResultIntent();
    }

    //Fires the saved action as an ordered broadcast, as the host does; returns the result extras
    static Bundle fire(Bundle saved, int capabilities) {
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.FIRE_SETTING")
                .putExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE, saved)
                .putExtra(TaskerPlugin.EXTRA_HOST_CAPABILITIES, capabilities);
        // A one-element array, because the anonymous receiver can only write through an
        // effectively final local.
        final Bundle[] result = new Bundle[1];
        // This receiver runs last, after the plug-in's receiver. getResultExtras(true) gives an
        // empty bundle rather than null when nothing was set.
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = getResultExtras(true);
            }
        }, null, Activity.RESULT_OK, null, null);
        // Ordered broadcasts are delivered on the main looper. Without idling, result[0] would
        // still be null here.
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    static void grantFileAccess() {
        // Tests that skip this get the "Must grant WRITE_EXTERNAL_STORAGE permission" error.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void run() {
        EditActivity activity = edit(ALL_CAPABILITIES, null, "%path", "%query");
        grantFileAccess();
        // Inputs come from the system properties database, sql and create. Boolean.getBoolean is
        // true only when create is set to "true", ignoring case.
        Intent saved = save(activity, System.getProperty("database"), System.getProperty("sql"), Boolean.getBoolean("create"));
        System.out.println("Blurb:\n" + saved.getStringExtra(com.twofortyfouram.locale.api.Intent.EXTRA_STRING_BLURB) + "\n");
        Bundle variables = fire(saved.getBundleExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE), ALL_CAPABILITIES)
                .getBundle(TaskerPlugin.EXTRA_VARIABLES_BUNDLE);
        // variables is non-null only because ALL_CAPABILITIES includes returning variables.
        System.out.println("%dbreturn: " + variables.getString("%dbreturn"));
        System.out.println("%dberr: " + variables.getString("%dberr"));
    }
}
