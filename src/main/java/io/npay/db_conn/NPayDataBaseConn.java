package io.npay.db_conn;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's local database: the customer's credentials, the catalog and its translations.
 * Defaults let a catalog row inserted without status be active, and a user row inserted with only
 * id and id_user_npay read back empty strings and registered '0'.
 */
public class NPayDataBaseConn extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "npay.db";
	private static final int DATABASE_VERSION = 1;

	public NPayDataBaseConn(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE user_credentials (id INTEGER PRIMARY KEY, sdk_key TEXT DEFAULT '', imei TEXT DEFAULT '', "
				+ "imsi TEXT DEFAULT '', msisdn TEXT DEFAULT '', id_user_npay TEXT DEFAULT '', token_mobile TEXT DEFAULT '', "
				+ "uuid TEXT DEFAULT '', registered TEXT DEFAULT '0')");
		db.execSQL("CREATE TABLE catalog (id_item TEXT, sku TEXT, country_code TEXT, base_price INTEGER, base_currency_code TEXT, "
				+ "id_carrier TEXT, id_rate TEXT, amount INTEGER, currency_code TEXT, i_type INTEGER, purchased INTEGER DEFAULT 0, "
				+ "status INTEGER DEFAULT 1)");
		db.execSQL("CREATE TABLE catalog_translations (sku TEXT, language_code TEXT, name TEXT, description TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
