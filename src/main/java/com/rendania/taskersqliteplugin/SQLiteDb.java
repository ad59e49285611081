/*
 * Wraps one database file for a single statement. The constructor records whether the file exists
 * and whether it needs root, and creates the file when asked. QueryDatabase then either loosens
 * the file modes through su around a direct open, or opens the file directly when storage
 * permission is granted. It stores pipe-separated rows in _sqlReturn or a message in _errReturn,
 * which SqlReturn and ErrReturn read afterwards.
 */
package com.rendania.taskersqliteplugin;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.IOException;

public class SQLiteDb {
    private String _databasePath, _sqlReturn, _errReturn;
    /**
     * _requiresRoot starts false and is set only when the file exists, so a missing file never
     * reports that it needs root.
     */
    private Boolean _databaseExists, _permissionWriteExternal, _requiresRoot = false;

    public SQLiteDb(String dbPath, boolean createIfNotExist, boolean permissionWriteExternal){
        this._databasePath = dbPath;
        this._permissionWriteExternal = permissionWriteExternal;
        CheckIfExistsAndRequiresRoot();
        // CreateDatabase rechecks the file afterwards, so Exists() reports the newly created file.
        if (!_databaseExists && createIfNotExist){
            CreateDatabase(dbPath);
        }
        Log.d("SQLiteDB", "Database Exists: " + _databaseExists.toString());
        Log.d("SQLiteDB", "Database Requires Root: " + _requiresRoot.toString());
    }
    public String SqlReturn() {
        return _sqlReturn;
    }
    public String ErrReturn() {
        return _errReturn;
    }
    /**
     * The root route takes precedence, so a file that needs root is queried without regard to the
     * storage permission.
     */
    public void QueryDatabase(String sqlQuery){
        if (_requiresRoot){
            QueryExternalDatabase(sqlQuery);
        }
        else if (_permissionWriteExternal){
            QueryInternalDatabase(sqlQuery);
        }
        else {
            _errReturn = "Must grant WRITE_EXTERNAL_STORAGE permission";
        }
    }
    public Boolean Exists() {
        return _databaseExists;
    }
    public Boolean RequiresRoot() {
        return _requiresRoot;
    }


    private void QueryExternalDatabase(String sqlQuery) {
        SQLiteDatabase tempDatabase = null;
        Cursor sqlResult = null;

        try {
            // The file modes are loosened before the open; on an SQLiteException the database is
            // closed again, which restores the modes.
            tempDatabase = OpenExternalDatabase(_databasePath);
            sqlResult = tempDatabase.rawQuery(sqlQuery, null);
            Log.d("SQLiteDB", "Sql Result: " + DatabaseUtils.dumpCursorToString(sqlResult));
            CloseExternalDatabase(tempDatabase);
        } catch (SQLiteException exception) {
            Log.d("SQLiteDB", exception.toString());
            _errReturn = "Invalid sql statement: " + exception;
            if (tempDatabase != null) {
                CloseExternalDatabase(tempDatabase);
            }
            return;
        }

        // A cursor with no rows leaves _sqlReturn null and sets _errReturn instead.
        if (sqlResult != null && sqlResult.getCount() > 0) {
            //return cursor data as csv
            _sqlReturn = CursorToCsv(sqlResult);
        }
        else {
            //set error message
            _errReturn = "Query did not return any data";
            return;
        }

    }
    private void QueryInternalDatabase(String sqlQuery){
        SQLiteDatabase db = null;
        Cursor sqlResult = null;

        try {
            db = SQLiteDatabase.openDatabase(_databasePath, null, SQLiteDatabase.OPEN_READWRITE);
            sqlResult = db.rawQuery(sqlQuery, null);
            Log.d("SQLiteDB", "Sql Result: " + DatabaseUtils.dumpCursorToString(sqlResult));
        } catch (SQLiteException exception) {
            Log.d("SQLiteDB", exception.toString());
            _errReturn = "Invalid sql statement: " + exception;
            if (db != null) {
                db.close();
            }
            return;
        }

        if (sqlResult != null && sqlResult.getCount() > 0) {
            //return cursor data as csv
            _sqlReturn = CursorToCsv(sqlResult);
        } else {
            //set error message
            _errReturn = "Query did not return any data";
        }
        sqlResult.close();
        db.close();
    }
    /**
     * Asks about root only for an existing file.
     */
    private void CheckIfExistsAndRequiresRoot() {
        this._databaseExists = Utils.FileExists(this._databasePath);
        if (_databaseExists) {
            this._requiresRoot = Utils.FileRequiresRoot(_databasePath);
        }
    }
    private void CreateDatabase(String path){
        try {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, null);
            db.close();
            CheckIfExistsAndRequiresRoot();
        }
        catch(SQLiteException exception) {
            Log.d("SQLiteDB", exception.toString());
            _errReturn = "Error creating database: " + exception;
        }
    }
    /**
     * Joins the columns of each row with "|" and the rows with newlines, with no quoting. Rows (1,
     * "a") and (2, NULL) give "1|a\n2|null", since a null cell is appended as the text "null". The
     * cursor is walked from its current position with moveToNext.
     */
    private String CursorToCsv(Cursor cursor){
        String returnString = "";
        int colCount = cursor.getColumnCount();
        while (cursor.moveToNext()) {
            for (int i = 0; i < colCount; i++){
                returnString += i == 0 ? "" : "|";
                returnString += cursor.getString(i);
            }
            returnString += "\n";
        }
        return returnString.replaceAll("\\n+$", "");
    }
    /**
     * Sets mode 777 on the file, and on its "-journal" file when present, so that the openDatabase
     * call in this process can reach it.
     */
    private SQLiteDatabase OpenExternalDatabase(String databasePath) {
        if (!Utils.FileExists(databasePath)) {
            throw new RuntimeException("Database " + databasePath + " does not exist");
        }

        SetDatabasePermissions(databasePath, "777");
        if (Utils.FileExists(databasePath + "-journal")){
            SetDatabasePermissions(databasePath + "-journal", "777");
        }

        return SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
    }
    /**
     * The handle is closed first, and then the file and journal go back to mode 660.
     */
    private void CloseExternalDatabase(SQLiteDatabase tempDb){
        Log.d("SQLiteDB", "Closing datbase: " + tempDb.getPath());
        tempDb.close();
        SetDatabasePermissions(tempDb.getPath(), "660");
        if (Utils.FileExists(tempDb.getPath() + "-journal")){
            SetDatabasePermissions(tempDb.getPath() + "-journal", "660");
        }
    }
    /**
     * Runs "su -c chmod perm path" and blocks until it ends; an interrupt or a failure to start su
     * is rethrown as a RuntimeException.
     */
    private void SetDatabasePermissions(String dbPath, String perm){
        String[] cmd = {
                "su",
                "-c",
                "chmod",
                perm,
                dbPath
        };
        try {
            Process process = new ProcessBuilder(cmd).start();
            process.waitFor();
        }
        catch (InterruptedException | IOException e) {
            throw new RuntimeException(e);
        }
    }
}
