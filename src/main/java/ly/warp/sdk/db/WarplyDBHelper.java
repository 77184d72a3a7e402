/*
 * Keeps the SDK's outgoing micro-app requests in one SQLite table, one row per request with its
 * micro-app name and JSON text. Requests are added one by one, read all together in id order to
 * build a batch, and deleted by id. Every method is synchronized on the single helper, which
 * getInstance reopens when the application context changes.
 */
package ly.warp.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONObject;

/**
 * The queue of micro-app requests not yet taken by the server, kept in SQLite so it survives
 * until a post succeeds.
 */
public class WarplyDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "warply.db";
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_REQUESTS = "requests";
    private static final String KEY_ID = "_id";
    private static final String KEY_MICROAPP = "microapp";
    private static final String KEY_ENTITY = "entity";

    private static WarplyDBHelper mInstance;
    private final Context mContext;

    /**
     * @return the queue of the context's application
     */
    public static synchronized WarplyDBHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // One helper per application: a different context closes the old helper before the new one
        // opens.
        if (mInstance == null || mInstance.mContext != appContext) {
            if (mInstance != null) {
                mInstance.close();
            }
            mInstance = new WarplyDBHelper(appContext);
        }
        return mInstance;
    }

    private WarplyDBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids only grow, so id order is insertion order.
        db.execSQL("CREATE TABLE " + TABLE_REQUESTS + " ("
                + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_MICROAPP + " TEXT NOT NULL, "
                + KEY_ENTITY + " TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every queued request and starts with an empty table.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_REQUESTS);
        onCreate(db);
    }

    /**
     * Queues {microapp: entity} for the next batch.
     *
     * @return the row id of the queued request
     */
    public synchronized long addRequest(String microapp, JSONObject entity) {
        ContentValues values = new ContentValues();
        values.put(KEY_MICROAPP, microapp);
        values.put(KEY_ENTITY, entity.toString());
        // SQLiteDatabase.insert returns -1 when the row could not be written.
        return getWritableDatabase().insert(TABLE_REQUESTS, null, values);
    }

    /**
     * @return the queued requests, oldest first: columns id, microapp, entity
     */
    public synchronized Cursor getAllRequests() {
        return getReadableDatabase().query(TABLE_REQUESTS,
                new String[]{KEY_ID, KEY_MICROAPP, KEY_ENTITY}, null, null, null, null, KEY_ID);
    }

    /**
     * Removes the requests the server took.
     */
    public synchronized void deleteRequests(Long... ids) {
        // An empty list would produce "IN ()", which is not valid SQL.
        if (ids.length == 0) {
            return;
        }
        StringBuilder placeholders = new StringBuilder();
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            placeholders.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids[i]);
        }
        // Example: ids 5, 7 and 9 build "_id IN (?,?,?)" with the args "5", "7" and "9".
        getWritableDatabase().delete(TABLE_REQUESTS, KEY_ID + " IN (" + placeholders + ")", args);
    }
}
