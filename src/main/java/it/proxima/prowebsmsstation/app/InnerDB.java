/*
 * Local SQLite store for received SMS items and the answers sent to them, in two tables, smsitems
 * and smsanswers, whose columns are all TEXT apart from the integer key. Each CRUD method opens
 * the database with getWritableDatabase, runs one statement and closes it before returning, so no
 * handle is held between calls. Rows are mapped to and from SMSItem and SMSAnswer objects.
 * Failures are logged at debug level, not thrown, and callers see them only as a 0 id, a null
 * object, a short list or an unchanged row.
 */
package it.proxima.prowebsmsstation.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class InnerDB extends SQLiteOpenHelper {

    private Context context;
    /**
     * Raising this makes onUpgrade drop both tables and recreate them empty, so stored rows are
     * not carried over.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "proweb";

    public InnerDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The tables are linked only through TEXT columns (idsmsanswer, idsmsitem) with no foreign
        // key, so deleting a row in one table leaves the other table untouched.
        String CREATE_STORE_TABLE = "CREATE TABLE smsitems ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "idsmsitempb TEXT, "
                + "sendernumber TEXT, "
                + "sendermessage TEXT, "
                + "status TEXT, "
                + "letturarilevata TEXT, "
                + "idsmsanswer TEXT, "
                + "utposiz TEXT, "
                + "datetime TEXT)";
        db.execSQL(CREATE_STORE_TABLE);

        CREATE_STORE_TABLE = "CREATE TABLE smsanswers ( "
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "idsmsanswerpb TEXT, "
                + "senttonumber TEXT, "
                + "sentbody TEXT, "
                + "status TEXT, "
                + "idsmsitem TEXT, "
                + "utposiz TEXT, "
                + "datetime TEXT)";
        db.execSQL(CREATE_STORE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS smsitems");
        db.execSQL("DROP TABLE IF EXISTS smsanswers");
        onCreate(db);
    }

    /**
     * Same drop-and-recreate as onUpgrade but callable at any time, so every stored item and
     * answer is lost.
     */
    public void clearDb() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS smsitems");
        db.execSQL("DROP TABLE IF EXISTS smsanswers");
        onCreate(db);
    }

    /* --------------- CRUD for smsItem --------------- */

    public long addSmsItem(SMSItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // idsmsitempb is not written here, so a new row holds NULL there until updateSmsItem sets
        // it; the id column is filled by AUTOINCREMENT.
        values.put("sendernumber", item.getSenderNumber());
        values.put("sendermessage", item.getSenderMessage());
        values.put("status", item.getStatus());
        values.put("letturarilevata", item.getLetturaRilevata());
        values.put("idsmsanswer", item.getIdSmsAnswer());
        values.put("utposiz", item.getUtPosiz());
        values.put("datetime", item.getDateTime());

        // Stays 0 when insertOrThrow throws; AUTOINCREMENT keys start at 1, so a returned 0 names
        // no row and tells the caller the insert failed.
        long insertID = 0;
        try {
            insertID = db.insertOrThrow("smsitems", null, values);
        } catch (SQLException e) {
            logDebug("InnerDb", "addSmsItem() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        Log.d("InnerDb", "addSmsItem() -> Success");
        return insertID;
    }

    public void updateSmsItem(SMSItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Every column is overwritten, so a null field on the item clears that column, since
        // ContentValues stores a null string as NULL.
        values.put("idsmsitempb", item.getIdSmsItemPB());
        values.put("sendernumber", item.getSenderNumber());
        values.put("sendermessage", item.getSenderMessage());
        values.put("status", item.getStatus());
        values.put("letturarilevata", item.getLetturaRilevata());
        values.put("idsmsanswer", item.getIdSmsAnswer());
        values.put("utposiz", item.getUtPosiz());
        values.put("datetime", item.getDateTime());

        // The quoted id still matches the INTEGER key because SQLite applies the column's affinity
        // to the text literal, so '5' compares as 5.
        int affected = db.update("smsitems", values, "id='" + item.getIdSmsItem() + "'", null);
        if(affected < 1) {
            logDebug("InnerDb", "updateSmsItem() -> Error: cannot update smsItem " + item.getIdSmsItem());
        } else {
            logDebug("InnerDb", "updateSmsItem() -> Success: successfully updated " + item.getIdSmsItem());
        }
        db.close();
    }

    public SMSItem getSmsItem(long itemId) {
        // Reads use the writable handle too, and it is closed before returning in every path.
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursore;
        SMSItem smsItem = null;

        try {
            cursore = db.rawQuery("SELECT * FROM smsitems WHERE id=" + itemId, null);
            // Not found and a failed query both return null to the caller.
            if (cursore.getCount() < 1) {
                logDebug("InnerDb", "getSmsItem() -> smsItem not found");
            } else {
                cursore.moveToFirst();
                // Every column, the key included, is read as a string; getString turns the integer
                // id into its decimal text, so 12 becomes "12".
                smsItem = new SMSItem(
                        cursore.getString(cursore.getColumnIndex("id")),
                        cursore.getString(cursore.getColumnIndex("idsmsitempb")),
                        cursore.getString(cursore.getColumnIndex("sendernumber")),
                        cursore.getString(cursore.getColumnIndex("sendermessage")),
                        cursore.getString(cursore.getColumnIndex("status")),
                        cursore.getString(cursore.getColumnIndex("letturarilevata")),
                        cursore.getString(cursore.getColumnIndex("idsmsanswer")),
                        cursore.getString(cursore.getColumnIndex("utposiz")),
                        cursore.getString(cursore.getColumnIndex("datetime"))
                );
            }
            cursore.close();
        } catch (SQLiteException e) {
            logDebug("InnerDb", "getActiveUser() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return smsItem;
    }

    public ArrayList<SMSItem> getSMSItemsList() {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<SMSItem> smsItems = new ArrayList<SMSItem>();
        Cursor cursore;

        try {
            // Newest rows come first, since a higher AUTOINCREMENT id means a later insert.
            cursore = db.rawQuery("SELECT * FROM smsitems ORDER BY id DESC", null);
            if (cursore.getCount() < 1) {
                logDebug("InnerDb", "getSMSItemsList() -> no smsItems found");
                // An empty table yields a one-element list holding null, not an empty list, so
                // callers must check get(0) for null rather than isEmpty().
                smsItems.add(null);
            } else {
                cursore.moveToFirst();

                do {
                    SMSItem smsItem = new SMSItem(
                            cursore.getString(cursore.getColumnIndex("id")),
                            cursore.getString(cursore.getColumnIndex("idsmsitempb")),
                            cursore.getString(cursore.getColumnIndex("sendernumber")),
                            cursore.getString(cursore.getColumnIndex("sendermessage")),
                            cursore.getString(cursore.getColumnIndex("status")),
                            cursore.getString(cursore.getColumnIndex("letturarilevata")),
                            cursore.getString(cursore.getColumnIndex("idsmsanswer")),
                            cursore.getString(cursore.getColumnIndex("utposiz")),
                            cursore.getString(cursore.getColumnIndex("datetime"))
                    );
                    smsItems.add(smsItem);
                } while (cursore.moveToNext());
            }
            cursore.close();
        } catch (SQLiteException e) {
            // If the query throws partway, the returned list holds only the rows added before the
            // error, which may be none.
            logDebug("InnerDb", "getSMSItemsList() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return smsItems;
    }

    public void removeSMSItem(SMSItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        // If the item's id is null the clause reads id=null, which matches no row, so nothing is
        // deleted and the miss is logged.
        int removed = db.delete("smsitems", "id=" + item.getIdSmsItem(), null);
        if (removed < 1) {
            logDebug("InnerDb", "removeSMSItem() -> Error: cannot remove SMSItem " + item.getIdSmsItem());
        }
        db.close();
    }

    /* --------------- CRUD for smsAnswer --------------- */

    public long addSmsAnswer(SMSAnswer answer) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Unlike addSmsItem, the remote id is written at insert time, along with the idsmsitem
        // value that links the answer to its item.
        values.put("idsmsanswerpb", answer.getIdSmsAnswerPB());
        values.put("senttonumber", answer.getSentToNumber());
        values.put("sentbody", answer.getSentBody());
        values.put("status", answer.getStatus());
        values.put("idsmsitem", answer.getIdSmsItem());
        values.put("utposiz", answer.getUtPosiz());
        values.put("datetime", answer.getDateTime());

        // Stays 0 if insertOrThrow throws, the same failure signal as in addSmsItem.
        long idSmsAnswer = 0;
        try {
            idSmsAnswer = db.insertOrThrow("smsanswers", null, values);
        } catch (SQLException e) {
            logDebug("InnerDb", "addSmsAnswer() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        Log.d("InnerDb", "addSmsAnswer() -> Success");
        return idSmsAnswer;
    }

    public void updateSmsAnswer(SMSAnswer answer) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("idsmsanswerpb", answer.getIdSmsAnswerPB());
        values.put("senttonumber", answer.getSentToNumber());
        values.put("sentbody", answer.getSentBody());
        values.put("status", answer.getStatus());
        values.put("idsmsitem", answer.getIdSmsItem());
        values.put("utposiz", answer.getUtPosiz());
        values.put("datetime", answer.getDateTime());

        // The quoted id match and the full-column overwrite work as in updateSmsItem.
        int affected = db.update("smsanswers", values, "id='" + answer.getIdSmsAnswer() + "'", null);
        if(affected < 1) {
            logDebug("InnerDb", "updateSmsAnswer() -> Error: cannot update smsAnswer " + answer.getIdSmsAnswer());
        } else {
            logDebug("InnerDb", "updateSmsAnswer() -> Success: successfully updated " + answer.getIdSmsAnswer());
        }
        db.close();
    }

    public SMSAnswer getSmsAnswer(long answerId) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursore;
        SMSAnswer smsAnswer = null;

        try {
            cursore = db.rawQuery("SELECT * FROM smsanswers WHERE id=" + answerId, null);
            // Not found and a failed query both leave smsAnswer null for the caller.
            if (cursore.getCount() < 1) {
                logDebug("InnerDb", "getSmsAnswer() -> smsAnswer not found");
            } else {
                cursore.moveToFirst();
                // Columns are read as strings, the key included, and passed to the SMSAnswer
                // constructor in this order.
                smsAnswer = new SMSAnswer(
                        cursore.getString(cursore.getColumnIndex("id")),
                        cursore.getString(cursore.getColumnIndex("idsmsanswerpb")),
                        cursore.getString(cursore.getColumnIndex("senttonumber")),
                        cursore.getString(cursore.getColumnIndex("sentbody")),
                        cursore.getString(cursore.getColumnIndex("status")),
                        cursore.getString(cursore.getColumnIndex("idsmsitem")),
                        cursore.getString(cursore.getColumnIndex("utposiz")),
                        cursore.getString(cursore.getColumnIndex("datetime"))
                );
            }
            cursore.close();
        } catch (SQLiteException e) {
            logDebug("InnerDb", "getSmsAnswer() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return smsAnswer;
    }

    public ArrayList<SMSAnswer> getSMSAnswersList() {
        SQLiteDatabase db = this.getWritableDatabase();
        ArrayList<SMSAnswer> smsAnswers = new ArrayList<SMSAnswer>();
        Cursor cursore;

        try {
            // Newest answers come first, ordered by descending id.
            cursore = db.rawQuery("SELECT * FROM smsanswers ORDER BY id DESC", null);
            if (cursore.getCount() < 1) {
                logDebug("InnerDb", "getSMSAnswersList() -> no smsItems found");
                // As with items, an empty table returns a list holding a single null entry.
                smsAnswers.add(null);
            } else {
                cursore.moveToFirst();
                do {
                    SMSAnswer smsAnswer = new SMSAnswer(
                            cursore.getString(cursore.getColumnIndex("id")),
                            cursore.getString(cursore.getColumnIndex("idsmsanswerpb")),
                            cursore.getString(cursore.getColumnIndex("senttonumber")),
                            cursore.getString(cursore.getColumnIndex("sentbody")),
                            cursore.getString(cursore.getColumnIndex("status")),
                            cursore.getString(cursore.getColumnIndex("idsmsitem")),
                            cursore.getString(cursore.getColumnIndex("utposiz")),
                            cursore.getString(cursore.getColumnIndex("datetime"))
                    );
                    smsAnswers.add(smsAnswer);

                } while (cursore.moveToNext());
            }
            cursore.close();
        } catch (SQLiteException e) {
            logDebug("InnerDb", "getSMSAnswersList() -> Error: " + e.getMessage());
            db.close();
        }
        db.close();
        return smsAnswers;
    }

    public void removeSMSAnswer(SMSAnswer answer) {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null answer id gives id=null and deletes nothing, the same as in removeSMSItem.
        int removed = db.delete("smsanswers", "id=" + answer.getIdSmsAnswer(), null);
        if (removed < 1) {
            logDebug("InnerDb", "removeSMSAnswer() -> Error: cannot remove SMSItem " + answer.getIdSmsAnswer());
        }
        db.close();
    }




    /**
     * Errors are only logged, so callers always go on after one.
     */
    private void logDebug(String tag, String message) {
        Log.d(tag, message);
    }
}
