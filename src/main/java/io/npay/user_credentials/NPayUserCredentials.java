/*
 * Makes sure a local credentials row exists and matches the current SIM before a payment.
 * getSdkKey reads the row with id 1. When there is none, or its IMSI differs from the device, it
 * calls getCommonData. getCommonData inserts a row directly when the device reports a number.
 * Otherwise it starts the asynchronous HEADERS lookup through NPayParseCredentialsJson and returns
 * false. hasValidCredentials checks that a stored row has a customer id, a number and a token.
 */
package io.npay.user_credentials;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import io.npay.custom_view.NPayCustomView;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.resources.NPayConstants;
import io.npay.resources.NPayDeviceInfo;

public class NPayUserCredentials {

	private Context context;
	private Context contextQueryHandler;
	private Context contextWebView;

	private NPayQueryHandler qh;
	private NPayDeviceInfo dci;

	private NPayProcessHandler processHandler;
	private NPayCustomView cv;

	/**
	 * This constructor leaves contextWebView, processHandler and cv null. getExtraCredentials
	 * hands those null values to NPayParseCredentialsJson, so any path that reaches it needs the
	 * five-argument constructor.
	 */
	public NPayUserCredentials(Context context, Context contextQueryHandler) {
		this.context = context;
		this.contextQueryHandler = contextQueryHandler;
		this.qh = new NPayQueryHandler(this.contextQueryHandler);
		dci = new NPayDeviceInfo(this.context);
	}

	public NPayUserCredentials(Context context, Context contextQueryHandler,
			Context contextWebView, NPayProcessHandler processHandler,
			NPayCustomView cv) {
		this.context = context;
		this.contextQueryHandler = contextQueryHandler;
		this.contextWebView = contextWebView;
		this.qh = new NPayQueryHandler(this.contextQueryHandler);
		this.dci = new NPayDeviceInfo(this.context);
		this.processHandler = processHandler;
		this.cv = cv;
	}

	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	public boolean getCommonData(String sdk_key) {
		boolean credentials = true;
		String imei = dci.getIMEI();
		String imsi = dci.getIMSI();
		String msisdn = dci.getMSISDN();

		if (msisdn.length() <= 0) {
			// Without a number the result comes later through the web view and
			// NPayParseCredentialsJson.send, so false tells the caller not to proceed yet.
			getExtraCredentials(NPayConstants.HEADERS);
			credentials = false;
		} else {
			// The seeded row has no customer id or token, so hasValidCredentials stays false until
			// a credentials reply stores them.
			this.qh.insert("INSERT INTO user_credentials (sdk_key, imei, imsi, msisdn, registered) VALUES"
					+ "("
					+ quote(sdk_key)
					+ ", "
					+ quote(imei)
					+ ","
					+ quote(imsi)
					+ "," + quote(msisdn) + ", 0)");
		}

		return credentials;
	}

	public void getExtraCredentials(int request_type) {
		NPayParseCredentialsJson pcjson;

		pcjson = new NPayParseCredentialsJson(this.contextWebView, this.qh,
				this.processHandler, this.cv);
		pcjson.setRequestJSon(request_type);
	}

	public boolean getSdkKey() {
		boolean credentials = true;
		String sdk_key = dci.getSdkKey();
		Cursor cursor = this.qh
				.select("SELECT sdk_key, imsi FROM user_credentials WHERE id = 1");

		if (cursor.getCount() <= 0) {
			cursor.close();
			credentials = getCommonData(sdk_key);
		} else {
			String deviceImsi = dci.getIMSI();
			// A matching IMSI means the stored row is still current, and true is returned without
			// touching the database.
			if (cursor.getString(1).equals(deviceImsi)) {
				cursor.close();
			} else {
				// update DB
				cursor.close();
				// A changed IMSI means a different SIM. The stored IMSI is replaced, the
				// device-info number is blanked and the common data is collected again.
				this.qh.update("UPDATE user_credentials SET imsi = " + quote(deviceImsi)
						+ " WHERE id = 1");
				// update device object
				dci.setMsisdn("");
				credentials = getCommonData(sdk_key);
			}
		}

		return credentials;
	}

	public boolean hasValidCredentials() {
		boolean valid = false;
		// There is no id filter, so this reads whichever row the query returns first.
		final Cursor cursor = this.qh
				.select("SELECT id_user_npay, msisdn, token_mobile FROM user_credentials LIMIT 1");

		if (cursor.getCount() == 1) {
			String id_user_npay = cursor.getString(0);
			String msisdn = cursor.getString(1);
			String token_mobile = cursor.getString(2);
			cursor.close();

			// Null columns become empty strings, so a row that lacks any one of the three fields
			// counts as invalid rather than throwing.
			msisdn = (msisdn == null) ? "" : msisdn;
			token_mobile = (token_mobile == null) ? "" : token_mobile;
			id_user_npay = (id_user_npay == null) ? "" : id_user_npay;

			if (!id_user_npay.equals("") && !msisdn.equals("") && !token_mobile.equals("")) {
				valid = true;
			}
		} else {
			cursor.close();

		}

		return valid;
	}

}
