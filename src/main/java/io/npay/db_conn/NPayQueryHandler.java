/*
 * Runs SQL against the database opened by the NPayDataBaseConn superclass. Write methods open a
 * writable handle, execute and close it. Read methods open a readable handle and return a cursor
 * already moved to its first row. The last opened handle is kept in one shared field, so each call
 * replaces it.
 */
package io.npay.db_conn;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class NPayQueryHandler extends NPayDataBaseConn implements OnQueryInterface{

	private SQLiteDatabase db;

	public NPayQueryHandler(Context context) {
		super(context);
	}

	@Override
	public void insert(String query) {
		db = getWritableDatabase();

		db.execSQL(query);
		db.close();
	}

	@Override
	public void update(String query) {
		db = getWritableDatabase();

		db.execSQL(query);
		db.close();
	}

	@Override
	public Cursor getContentById(String table, Integer id) {
		db = getReadableDatabase();
		Cursor cur = db.query(table, null, "id=?", new String[] { String.valueOf(id) }, null, null, null, null);
		if (cur != null) {
			// Moving to the first row lets callers read columns at once; with no matching row the
			// cursor is empty and moveToFirst returns false.
			cur.moveToFirst();
		}
		return cur;
	}

	@Override
	public Cursor select(String query) {
		db = getReadableDatabase();

		Cursor cur = db.rawQuery(query, null);
		if (cur != null) {
			cur.moveToFirst();
		}
		return cur;
	}

	@Override
	public void updateContentById(String table, ContentValues values, Integer id) {
		db = getWritableDatabase();
		// The id is joined into the where text here, while getContentById binds it as an argument.
		db.update(table, values, "id = " + id, null);
		db.close();
	}
}
