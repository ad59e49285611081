/*
 * Runs the stored SQL when Tasker fires the setting. It reads the path, SQL and create flag from
 * EXTRA_BUNDLE, checks the storage permission, and builds an SQLiteDb that checks for the file and
 * for any need for root. It stops early with an error text when the file is missing, or when root
 * is needed but su is unavailable. Otherwise it runs the query. Either way, it hands the results
 * back through the ordered-broadcast result extras as %dbreturn and %dberr.
 */
package com.rendania.taskersqliteplugin;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import eu.chainfire.libsuperuser.Shell;

public class FireReceiver extends BroadcastReceiver {

    /**
     * Every path reports RESULT_OK; failures reach Tasker only as text in %dberr.
     */
    int mTaskerResultCode = Activity.RESULT_OK;
    boolean mCreateDatabase, mWriteExternalPermission;
    String mDatabasePath, mSqlStatement, mReturnString, mReturnError;

    @Override
    public void onReceive(Context context, Intent intent) {

        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permission state is passed to SQLiteDb, which refuses a query that needs no root
        // when the permission is missing.
        mWriteExternalPermission = (result == PackageManager.PERMISSION_GRANTED);

        Bundle bundle = intent.getBundleExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE);

        mDatabasePath = bundle.getString("Database");
        mSqlStatement = bundle.getString("Sql");
        mCreateDatabase = bundle.getBoolean("Create");

        Log.d("Receiver", "Granted WRITE_EXTERAL_STORAGE permission: " + (mWriteExternalPermission ? "true" : "false"));
        Log.d("Receiver", "Database path: " + mDatabasePath);
        Log.d("Receiver", "Sql statement: " + mSqlStatement);
        Log.d("Receiver", "Create database if not exist: " + (mCreateDatabase ? "true" : "false"));

        SQLiteDb db = new SQLiteDb(mDatabasePath, mCreateDatabase, mWriteExternalPermission);

        // Exists() reflects the file after any creation done in the constructor, so a missing path
        // with Create set can still go on.
        if (!db.Exists()) {
            ReturnTaskerData(intent, mTaskerResultCode, null, "Database not found");
            return;
        }

        // su is probed only when the file needs root.
        if (db.RequiresRoot() && !Shell.SU.available()) {
            ReturnTaskerData(intent, mTaskerResultCode, null, "Root required to access " + mDatabasePath);
            return;
        }
        else {
            // The anchored pattern removes only the final run of semicolons, so "SELECT 1;;"
            // becomes "SELECT 1", while a semicolon earlier in the text stays.
            db.QueryDatabase(mSqlStatement.replaceAll(";+$", "")); //Trailing semicolons are stripped
        }

        ReturnTaskerData(intent, mTaskerResultCode, db.SqlReturn(), db.ErrReturn());

    }

    /**
     * Results can be set only on an ordered broadcast; getResultExtras(true) creates the extras
     * bundle when none exists yet. A null dbreturn is stored as a null value.
     */
    private void ReturnTaskerData(Intent intent, int taskerResultCode, String dbreturn, String dberr) {
        if (isOrderedBroadcast()) {
            setResultCode(taskerResultCode);

            if (TaskerPlugin.Setting.hostSupportsVariableReturn(intent.getExtras())) {
                Bundle bundleVars = new Bundle();
                bundleVars.putString("%dbreturn", dbreturn);
                bundleVars.putString("%dberr", dberr);
                TaskerPlugin.addVariableBundle(getResultExtras(true), bundleVars);
            }
        }
    }

}
