/*
 * Wraps one SQLite database holding a single credentials row. Each open method creates a new
 * helper and database handle, and close releases it, so callers open, call readbyID or
 * updateServer, then close. On first open the table is created and one empty row is inserted. No
 * method adds rows, so reads and updates all target id 1.
 */
package com.normetro.mincotelusage;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLiteAdapter {

    public static final String MYDATABASE_NAME = "mt";
    public static final String MYDATABASE_TABLE = "creds";
    public static final int MYDATABASE_VERSION = 1;
    public static final String KEY_ID = "_id";
    public static final String KEY_CONTENT = "Content";
    public static final String KEY_DETAILS = "Details";

    private SQLiteHelper sqLiteHelper;
    private SQLiteDatabase sqLiteDatabase;

    // el Context
    private Context context;

    public SQLiteAdapter(Context c){
        context = c;
    }

    /**
     * Opening triggers the helper's onCreate when the database file does not yet exist.
     */
    public SQLiteAdapter openToRead() throws android.database.SQLException {
        sqLiteHelper = new SQLiteHelper(context, MYDATABASE_NAME,
                null, MYDATABASE_VERSION);
        sqLiteDatabase = sqLiteHelper.getReadableDatabase();
        return this;
    }

    public SQLiteAdapter openToWrite() throws android.database.SQLException {
        sqLiteHelper = new SQLiteHelper(context, MYDATABASE_NAME,
                null, MYDATABASE_VERSION);
        sqLiteDatabase = sqLiteHelper.getWritableDatabase();
        return this;
    }

    public void close() {
        sqLiteHelper.close();
    }

    /**
     * Values are bound as parameters. Matching no row updates nothing, and no error is raised.
     */
    public void updateServer(String serverID, String serverUsername, String serverPassword) {
        sqLiteDatabase.execSQL("UPDATE " + MYDATABASE_TABLE + " SET Username=?, Pass=? WHERE " + KEY_ID + "=?", new Object[]{serverUsername, serverPassword, serverID});
    }

    /**
     * Returns an open cursor that the caller must close before closing the adapter.
     */
    public Cursor readbyID(String id) {
        return sqLiteDatabase.rawQuery("SELECT * FROM " + MYDATABASE_TABLE + " WHERE "+KEY_ID+" = ?", new String[]{id});
    }


    public class SQLiteHelper extends SQLiteOpenHelper {

        public SQLiteHelper(Context context, String name,
                            SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            //create a String that contains the SQL statement to create the table
            String sqlCode = "CREATE TABLE " + MYDATABASE_TABLE + " (";
            sqlCode += KEY_ID + " INTEGER PRIMARY KEY , ";
            sqlCode += "Username TEXT , ";
            sqlCode += "Pass TEXT)";

            //execute the SQL statement
            db.execSQL(sqlCode);
            // The first row of a new INTEGER PRIMARY KEY table gets _id 1, which is the id every
            // caller reads and updates.
            db.execSQL("INSERT INTO creds ( Username, Pass) VALUES ('', '')");          //insert default data
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
