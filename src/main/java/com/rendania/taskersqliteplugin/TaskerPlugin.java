/*
 * Reads and writes the extras of the host's plug-in protocol: the capability bits the host sends,
 * the relevant-variable list passed between host and edit screen, the variable bundle put in a
 * fire's result extras, and the Setting keys for variable replacement and a requested timeout.
 * Each capability check goes through hostSupports, so a null extras bundle counts as no support.
 * The add and set methods only write keys and check no capability themselves.
 */
package com.rendania.taskersqliteplugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Tasker's side of the plug-in protocol: the host's capabilities, relevant and returned variables.
 */
public class TaskerPlugin {
    static final String EXTRA_HOST_CAPABILITIES = "net.dinglisch.android.tasker.extras.HOST_CAPABILITIES";
    static final String KEY_RELEVANT_VARIABLES = "net.dinglisch.android.tasker.RELEVANT_VARIABLES";
    static final String EXTRA_VARIABLES_BUNDLE = "net.dinglisch.android.tasker.extras.VARIABLES";

    /**
     * Each capability is a single bit, so they combine with OR and hostSupports tests one with
     * AND; a host sending 58 (2|8|16|32) supports all four, and one sending 24 supports relevant
     * variables and fire replacement but not variable return.
     */
    static final int CAPABILITY_SETTING_RETURN_VARIABLES = 2;
    static final int CAPABILITY_SETTING_FIRE_VARIABLE_REPLACEMENT = 8;
    static final int CAPABILITY_RELEVANT_VARIABLES = 16;
    static final int CAPABILITY_SETTING_SYNCHRONOUS_EXECUTION = 32;

    //A host that sends no extras supports nothing
    static boolean hostSupports(Bundle extras, int capability) {
        // A missing capabilities key reads as 0 through getInt, so it also gives false.
        return extras != null && (extras.getInt(EXTRA_HOST_CAPABILITIES) & capability) != 0;
    }

    public static boolean hostSupportsRelevantVariables(Bundle extras) {
        return hostSupports(extras, CAPABILITY_RELEVANT_VARIABLES);
    }

    /**
     * Returns null when the host sent no list; unlike hostSupports, extras must not be null here.
     */
    public static String[] getRelevantVariableList(Bundle extras) {
        return extras.getStringArray(KEY_RELEVANT_VARIABLES);
    }

    public static void addRelevantVariableList(Intent intent, String[] variables) {
        intent.putExtra(KEY_RELEVANT_VARIABLES, variables);
    }

    public static void addVariableBundle(Bundle resultExtras, Bundle variables) {
        resultExtras.putBundle(EXTRA_VARIABLES_BUNDLE, variables);
    }

    public static class Setting {
        static final String KEY_VARIABLE_REPLACE_KEYS = "net.dinglisch.android.tasker.extras.VARIABLE_REPLACE_KEYS";
        static final String EXTRA_REQUESTED_TIMEOUT = "net.dinglisch.android.tasker.extras.REQUESTED_TIMEOUT";

        public static boolean hostSupportsVariableReturn(Bundle extras) {
            return hostSupports(extras, CAPABILITY_SETTING_RETURN_VARIABLES);
        }

        public static boolean hostSupportsOnFireVariableReplacement(Activity editActivity) {
            // Takes the edit activity rather than extras and reads the extras of the intent that
            // started it.
            return hostSupports(editActivity.getIntent().getExtras(), CAPABILITY_SETTING_FIRE_VARIABLE_REPLACEMENT);
        }

        public static boolean hostSupportsSynchronousExecution(Bundle extras) {
            return hostSupports(extras, CAPABILITY_SETTING_SYNCHRONOUS_EXECUTION);
        }

        //The host replaces variables in the values of these keys of the bundle before firing
        public static void setVariableReplaceKeys(Bundle bundle, String[] keys) {
            // Stored as one space-separated string, so {"Database", "Sql"} becomes "Database Sql".
            bundle.putString(KEY_VARIABLE_REPLACE_KEYS, TextUtils.join(" ", keys));
        }

        /**
         * The value is in milliseconds; EditActivityTest expects 10000.
         */
        public static void requestTimeoutMS(Intent intent, int timeoutMS) {
            intent.putExtra(EXTRA_REQUESTED_TIMEOUT, timeoutMS);
        }
    }
}
