/*
 * Keeps purchase records in an SQLite file with two tables: "history" holds one row per purchase
 * notification, and "purchased" holds a count per product. The constructor opens a writable
 * database right away. recordPurchase writes or overwrites a history row, recounts that product's
 * PURCHASED rows and passes the count to updatePurchasedItem, which upserts the row or deletes it
 * at zero. The transaction methods pass straight through, so callers pair beginTransaction with
 * endTransaction and call setTransactionSuccessfull in between to keep the writes.
 */
package com.ixtenix.talkingfriends.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixtenix.talkingfriends.billing.PurchaseManager.PurchaseState;

public class PurchaseDatabase {
	private DatabaseHelper dbHelper;
    public SQLiteDatabase database;

	/**
	 * Column order matters: recordPurchase reads the state by index 2 from a cursor built with
	 * this projection.
	 */
	private static final String[] historyColumns = { "_id", "productId", "state", "purchaseTime", "developerPayload" };
    public static final String[] purchasedColumns = { "_id", "quantity" };

	public PurchaseDatabase(Context context) {
		dbHelper = new DatabaseHelper(context);
        // The first open of a new file runs DatabaseHelper.onCreate, so both tables exist before
        // any method here runs.
        database = dbHelper.getWritableDatabase();
	}
	
	public void beginTransaction() {
		database.beginTransaction();
	}
	
	/**
	 * Without this call before endTransaction, SQLite rolls back everything written since
	 * beginTransaction.
	 */
	public void setTransactionSuccessfull() {
		database.setTransactionSuccessful();
	}
	
	public void endTransaction() {
		database.endTransaction();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Updates the quantity of a purchased item in the purchased table.
	 * The row is deleted when the quantity is zero.
	 */
	public void updatePurchasedItem(String productId, int quantity) {
		if (quantity == 0) {
			database.delete("purchased", DatabaseHelper.COLUMN_ID + "=?", new String[] { productId });
		} else {
			ContentValues values = new ContentValues();
			values.put(DatabaseHelper.COLUMN_ID, productId);
			values.put(DatabaseHelper.COLUMN_QUANTITY, quantity);
			// The product id is the primary key, so replace overwrites the earlier count instead
			// of adding a second row.
			database.replace("purchased", null, values);
		}
	}

	/**
	 * Stores the purchase in the history table and returns the number of
	 * purchased entries for the product.
	 */
	public synchronized final int recordPurchase(String notificationId, String productId, PurchaseState state, long purchaseTime, String developerPayload) {
		// Insert the purchase into the history table
		ContentValues values = new ContentValues();
		// The notification id is the primary key, so a repeated notification replaces its row
		// instead of being counted twice.
		values.put(DatabaseHelper.COLUMN_ID, notificationId);
		values.put(DatabaseHelper.COLUMN_PRODUCT_ID, productId);
		// The stored ordinal is turned back into a state by PurchaseState.fromCode when counting.
		values.put(DatabaseHelper.COLUMN_STATE, state.ordinal());
		values.put(DatabaseHelper.COLUMN_PURCHASE_TIME, purchaseTime);
		values.put(DatabaseHelper.COLUMN_DEVELOPER_PAYLOAD, developerPayload);
		database.replace("history", null, values);

        // Stays 0 when the query returns no cursor, and then the purchased table is left
        // untouched.
        int quantity = 0;
		// Calculate the quantity and update the purchased table.
		Cursor cursor = database.query("history",
				historyColumns, DatabaseHelper.COLUMN_PRODUCT_ID + "=?",
				new String[] { productId }, null, null, null, null);
		if (cursor != null) {
			try {
				// Counts only PURCHASED rows; for example, states PURCHASED, CANCELED, PURCHASED
				// give a quantity of 2.
				while (cursor.moveToNext()) {
					int s = cursor.getInt(2);
					PurchaseState ps = PurchaseState.fromCode(s);
					if (ps == PurchaseState.PURCHASED) {
						quantity++;
                    }
                }
                // A count of 0 deletes the product's purchased row.
                updatePurchasedItem(productId, quantity);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
		}
        return quantity;
	}

	private class DatabaseHelper extends SQLiteOpenHelper {
		private static final String DATABASE_NAME = "purchase.db";
		private static final int VERSION = 1;

		private static final String COLUMN_ID = "_id";
		private static final String COLUMN_PRODUCT_ID = "productId";
		private static final String COLUMN_STATE = "state";
		private static final String COLUMN_PURCHASE_TIME = "purchaseTime";
		private static final String COLUMN_DEVELOPER_PAYLOAD = "developerPayload";
		private static final String COLUMN_QUANTITY = "quantity";

		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase database) {
			createTables(database);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// VERSION is 1, so this returns before dropping any tables.
			if (newVersion == 1) {
				return;
			}
			new StringBuilder().append("Database upgrade from old: ").append(oldVersion).append(" to: ").append(newVersion);
			db.execSQL("DROP TABLE IF EXISTS history");
			db.execSQL("DROP TABLE IF EXISTS purchased");
			createTables(db);
		}

		private static void createTables(SQLiteDatabase db) {
			// History of all the transactions.
			db.execSQL("CREATE TABLE history("
					+ COLUMN_ID + " TEXT PRIMARY KEY, "
					+ COLUMN_STATE + " INTEGER, "
					+ COLUMN_PRODUCT_ID + " TEXT, "
					+ COLUMN_DEVELOPER_PAYLOAD + " TEXT, "
					+ COLUMN_PURCHASE_TIME + " INTEGER)");
			// Purchased quantity per product.
			db.execSQL("CREATE TABLE purchased("
					+ COLUMN_ID + " TEXT PRIMARY KEY, " + COLUMN_QUANTITY + " INTEGER)");
		}
	}
}
