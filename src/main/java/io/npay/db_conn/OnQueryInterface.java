/*
 * Database operations a handler offers over raw SQL strings, plus reads and updates of one row
 * picked by table and integer id.
 */
package io.npay.db_conn;

import android.content.ContentValues;
import android.database.Cursor;

public interface OnQueryInterface {

	public void insert(String query);

	public void update(String query);

	public Cursor getContentById(String table, Integer id);

	public Cursor select(String query);

	public void updateContentById(String table, ContentValues values, Integer id);
}
