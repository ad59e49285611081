/*
 * Provides the Tasker/Locale setting editor, where the user enters a database path, an SQL
 * statement and a create-if-missing flag. On creation it reads Tasker's relevant-variable names
 * from the launching intent and refills the fields from the stored "Extra" string array. It also
 * asks for storage permission and probes for root in the background. Each variable button opens a
 * single-choice dialog that splices the chosen name into its field at the cursor. The floating
 * button packs the fields into the result bundle, adds a blurb and Tasker options, and finishes.
 */
package com.rendania.taskersqliteplugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import com.afollestad.materialdialogs.MaterialDialog;

import eu.chainfire.libsuperuser.Shell;

public class EditActivity extends AppCompatActivity {

    /**
     * Variable names reported by Tasker; this stays null when the host does not support relevant
     * variables, and it is handed unchanged to the selection dialog.
     */
    String[] passedNames;
    EditText mDatabasePath;
    EditText mSqlStatement;
    CheckBox mCreateDatabase;

    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Stored settings as a string array: slot 0 is the path, slot 1 the SQL, and slot 2 "true" or
     * "false" for the create flag.
     */
    String[] mExtra;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        toolbar.setTitle(R.string.app_name);

        /***
         * Get Tasker variables
         **/

        final Bundle bundleExtras = getIntent().getExtras();
        Bundle localeBundle = null;
        // Only hosts that support relevant variables supply the list.
        if (TaskerPlugin.hostSupportsRelevantVariables(bundleExtras)) {
            passedNames = TaskerPlugin.getRelevantVariableList(bundleExtras);
        }

        /***
         * Initialize activity
         **/

        localeBundle = getIntent().getBundleExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE);
        mDatabasePath = findViewById(R.id.input_database);
        mSqlStatement = findViewById(R.id.input_sql);
        mCreateDatabase = findViewById(R.id.checkbox_create_database);

        /***
         * Restore data
         ***/

        if (savedInstanceState == null) {
            if (localeBundle != null) {
                mExtra = localeBundle.getStringArray("Extra");
                mDatabasePath.setText(mExtra[0]);
                mSqlStatement.setText(mExtra[1]);
                // An array with two entries leaves the checkbox as laid out, and any third value
                // other than "true" unchecks it.
                if (mExtra.length > 2){ mCreateDatabase.setChecked(mExtra[2].equals("true")); }
            }
        }

        /***
         * Return to main activity
         */

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity(view);
            }
        });

        /***
         * Show variable dialog for databse
         */

        ImageButton databaseMore = findViewById(R.id.button_database_var);
        databaseMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field's view id is passed so that the dialog callback can find the same
                // EditText again with findViewById.
                VariableSelection(passedNames, mDatabasePath.getId());
            }
        });

        /***
         * Show variable dialog for sql statement
         */

        ImageButton sqlMore = findViewById(R.id.button_sql_var);
        sqlMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VariableSelection(passedNames, mSqlStatement.getId());
            }
        });

        // The request is made on every open; the answer is not stored, because FireReceiver checks
        // the permission itself each time it fires.
        RequestFileAccess(this);
        // Shell.SU.available() starts an su process and waits for it, so it runs on a background
        // thread; its result is discarded.
        new Startup().execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * A grant or refusal has no effect here beyond the system recording it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {

        switch(requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
            }
        }
    }

    private class Startup extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            Shell.SU.available();
            return null;
        }
    }

    /**
     * Builds the result intent from the current field values and closes the editor; it is wired to
     * the floating action button.
     */
    public void finishActivity(View view){

        final String database = mDatabasePath.getText().toString();
        final String sql = mSqlStatement.getText().toString();
        final String create = mCreateDatabase.isChecked()?"true":"false";

        // A fresh array always holds three entries, so onCreate's length check restores the
        // checkbox the next time the setting is edited.
        mExtra = new String[3];
        mExtra[0] = database;
        mExtra[1] = sql;
        mExtra[2] = create;

        final Bundle bundle = new Bundle();
        bundle.putStringArray("Extra", mExtra);

        final Intent returnIntent = new Intent();

        // FireReceiver reads these separate keys when the setting fires, while "Extra" only serves
        // to refill this editor.
        bundle.putString("Database", database);
        bundle.putString("Sql", sql);
        bundle.putBoolean("Create", mCreateDatabase.isChecked());

        returnIntent.putExtra(com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE, bundle);
        // For path /sdcard/a.db and SQL "select 1", the blurb ends with "SQLite command: sqlite
        // /sdcard/a.db 'select 1'".
        String blurb = "%dbreturn: The data returned from your sql statement\n%dberr: The error message (if any)\n\nSQLite command: sqlite " + database + " '" + sql + "'";
        returnIntent.putExtra(com.twofortyfouram.locale.api.Intent.EXTRA_STRING_BLURB, blurb);

        /***
         * Enable VariableReplace plugin compatibility
         */

        if (TaskerPlugin.Setting.hostSupportsOnFireVariableReplacement(this)) {
            // Only the two string keys are listed, so Tasker substitutes variables in the path and
            // the SQL before firing, and the boolean is left alone.
            TaskerPlugin.Setting.setVariableReplaceKeys(bundle, new String[]{"Database", "Sql"});
        }

        /***
         * Ask Tasker to wait while results of sql query are determined
         */

        if (TaskerPlugin.Setting.hostSupportsSynchronousExecution(getIntent().getExtras())){
            // Tasker then waits up to 10000 ms, that is 10 seconds, for the receiver to return its
            // variables.
            TaskerPlugin.Setting.requestTimeoutMS(returnIntent, 10000);
        }

        /***
         * Setup variables to be returned from plugin intent
         */

        if (TaskerPlugin.hostSupportsRelevantVariables(getIntent().getExtras())) {
            // Each entry is the variable name, a newline, then the description Tasker shows for
            // it.
            TaskerPlugin.addRelevantVariableList(returnIntent, new String[] {"%dbreturn\nThe data returned from your sql statement", "%dberr\nThe error from your sql query"});
        }

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    //This method displays tasker variables for the user to select
    private void VariableSelection(String[] taskerVars, final int textEditId) {
        // Lists the Tasker variable names in a single-choice dialog and inserts the picked name
        // into the field whose id is given.
        new MaterialDialog.Builder(this)
                .title(R.string.variable_select_title)
                .items(taskerVars)
                .positiveText(R.string.variable_select_positive)
                .titleColorRes(R.color.colorPrimaryDark)
                .contentColorRes(R.color.colorPrimaryDark)
                .widgetColorRes(R.color.colorAccent)
                .positiveColorRes(R.color.colorAccent)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Returning true accepts the dialog's choice whether or not an item was
                        // picked.
                        if (which != -1){  // -1 = no variable selected
                            InsertSelectionIntoEditText(textEditId, text.toString());
                        }
                        return true;
                    }
                })
                .show();
    }

    /**
     * Inserts txt at the cursor, or replaces the selected text. For "SELECT x" with "x" selected
     * (7 to 8), the result is "SELECT %var". The outer min and max handle a selection made
     * backwards, where start is greater than end. A negative position is clamped to 0, which
     * inserts at the beginning.
     */
    private void InsertSelectionIntoEditText(int textEditId, String txt){

        EditText et = findViewById(textEditId);

        //Check to ensure selection start and end points are not negative
        int start = Math.max(et.getSelectionStart(), 0);
        int end = Math.max(et.getSelectionEnd(), 0);

        //Replace the selected text with the given string
        et.getText().replace(Math.min(start, end), Math.max(start, end),
                txt, 0, txt.length());
    }

    /**
     * Uses request code 1, which onRequestPermissionsResult matches when the answer arrives.
     */
    public static void RequestFileAccess(Activity activity) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
    }
}
