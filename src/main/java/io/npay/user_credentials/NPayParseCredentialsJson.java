/*
 * Turns a credentials reply into a stored credentials row and then resumes whichever payment flow
 * started it. setRequestJSon chooses a lookup endpoint from the request type and the stored row,
 * and opens it in the custom view's web view with this object as the handler. The reply later
 * reaches send. On meta.code 200, send stores the fields through setCredentials into the single
 * user_credentials row with id 1. It then loads the catalog for a purchase, checks status for a
 * subscription, or calls paymentAction for a catalog handler. Other codes reopen the user-data
 * dialog, and failures call paymentAction(false).
 */
package io.npay.user_credentials;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;

import io.npay.catalog.NPayCatalog;
import io.npay.catalog.NPayCatalogItem;
import io.npay.catalog.NPayCatalogStorage;
import io.npay.catalog.OnCatalogReceivedListener;
import io.npay.custom_view.NPayCustomView;
import io.npay.custom_view.NPayDialogUserData;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.purchase_payment.NPayPurchasePayment;
import io.npay.resources.NPayConstants;
import io.npay.resources.NPayDeviceInfo;
import io.npay.subscriptions.NPaySubscription;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NPayParseCredentialsJson implements OnCatalogReceivedListener {

	private Context context;

	private NPayQueryHandler qh;
	private NPayDeviceInfo dci;

	private NPayCustomView cv;
	private NPayProcessHandler processHandler;

	/**
	 * This constructor leaves processHandler and cv null, so only setCredentials works on an
	 * object built this way. send and setRequestJSon dereference both fields.
	 */
	public NPayParseCredentialsJson(Context context) {
		this.context = context;
		this.qh = new NPayQueryHandler(this.context);
		this.dci = new NPayDeviceInfo(this.context);
	}

	public NPayParseCredentialsJson(Context context, NPayQueryHandler qh,
			NPayProcessHandler processHandler, NPayCustomView cv) {
		this.context = context;
		this.qh = qh;
		this.processHandler = processHandler;
		this.dci = new NPayDeviceInfo(this.context);
		this.cv = cv;
	}

	/**
	 * sqlEscapeString wraps the value in single quotes and doubles any quote inside it, so O'Neil
	 * becomes 'O''Neil'. A null value is stored as the text null.
	 */
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	private void addCredentialsDBOnly(String mobile, String mobileAccountToken,
			String id_user_npay, String uuid, String country_code,
			String id_operator, String register) {

		String sdkKey = dci.getSdkKey();
		String imei = dci.getIMEI();
		String imsi = dci.getIMSI();
		// The row is marked registered only when a uuid came back and register is "1". For
		// example, uuid "" with register "1" gives "0".
		String registered = (uuid.length() > 0 && register.equals("1")) ? "1" : "0";

		Cursor cursor = this.qh
				.select("SELECT msisdn from user_credentials WHERE id = 1");

		// With no row yet, every field is inserted at once.
		if (cursor.getCount() < 1) {
			cursor.close();
			this.qh.insert("INSERT INTO user_credentials (sdk_key, imei, imsi, msisdn, id_user_npay, token_mobile, uuid, registered) VALUES"
					+ "("
					+ quote(sdkKey)
					+ ", "
					+ quote(imei)
					+ ","
					+ quote(imsi)
					+ ","
					+ quote(mobile)
					+ ","
					+ quote(id_user_npay)
					+ ", " + quote(mobileAccountToken) + ", " + quote(uuid) + ", " + quote(registered) + ")");
		} else {
			// An existing single row is only overwritten when the reply carried a number, and only
			// the number, customer id and token change.
			if (cursor.getCount() == 1 && mobile.length() > 0
					&& cursor.getString(0) != mobile) {
				cursor.close();
				this.qh.update("UPDATE user_credentials SET msisdn = "
						+ quote(mobile) + ", id_user_npay = " + quote(id_user_npay) + ", token_mobile = "+quote(mobileAccountToken)+" WHERE id = 1");
			} else {
				cursor.close();
			}
		}
		// This runs after either branch above. It can set registered back to "0" when the reply
		// says register "1" but has an empty uuid.
		if (register.equals("1")) {
			this.qh.update("UPDATE user_credentials SET id_user_npay = "
					+ quote(id_user_npay) + ", uuid = " + quote(uuid)
					+ ", registered = " + quote(registered) + " WHERE id = 1");
		}

		// The device-info number is updated even when mobile is empty.
		dci.setMsisdn(mobile);
	}

	/**
	 * A purchase resumes here after NPayCatalog finishes loading. The count and item list are
	 * ignored, and the payment always continues as a success.
	 */
	@Override
	public void OnCatalogReceived(int results, List<NPayCatalogItem> catalogItems) {
		this.processHandler.paymentAction(true);
	}

	/**
	 * A null or unparsable reply fails the payment, and a non-200 code reopens the user-data
	 * dialog for the purchase or subscription model.
	 */
	public void send(String result) {

		JSONObject json = new JSONObject();
		JSONObject data = new JSONObject();

		String mobile = "";
		String id_npay = "";
		String uuid = "";
		String id_country = "";
		String id_operator = "";
		String register = "";
		String token_mobile = "";

		try {
			if (result != null) {
				json = new JSONObject(result);

				// getString also turns a numeric 200 into "200", so the server may send the code
				// either as a number or as a string.
				if (json.getJSONObject("meta").getString("code")
						.equals("200")) {

					// Every field is required; a missing key throws JSONException, which lands in
					// the catch and fails the payment.
					data = json.getJSONObject("data");
					mobile = data.getString("msisdn");
					token_mobile = data.getString("mobile_account_token");
					id_npay = data.getString("id_customer");
					uuid = data.getString("uuid");
					id_country = data.getString("country_code");
					id_operator = data.getString("id_carrier");
					register = data.getString("register");
					// The row is stored before the dialogs close and before the next step runs,
					// because that step may read the stored credentials.
					setCredentials(mobile, token_mobile, id_npay, uuid,
							id_country, id_operator, register);
					this.cv.CancelDialog();
					this.cv.dismissProgressDialog();
					// Purchases load the catalog first and continue in OnCatalogReceived;
					// subscriptions go straight to the status check; a restore runs again;
					// other handler types stop here.
					if (this.processHandler instanceof NPayPurchasePayment) {
						// Passing this as the listener means the purchase continues in
						// OnCatalogReceived once the catalog arrives.
						NPayCatalog nc = new NPayCatalog(this.context, this);
						nc.getCatalog();
					} else if (this.processHandler instanceof NPaySubscription) {
						this.processHandler.getSubscriptionStatus();
					} else if (this.processHandler instanceof NPayCatalog) {
						this.processHandler.paymentAction(true);
					}
				} else {
					// A purchase or subscription handler is shown the user-data dialog again. Any
					// other handler type gets no callback on this path.
					this.cv.dismissProgressDialog();
					this.cv.CancelDialog();
					if (this.processHandler instanceof NPayPurchasePayment) {
						new NPayDialogUserData(this.context, this.context,
								0, NPayConstants.ON_DEMAND_MODEL,
								this.processHandler);
					} else if (this.processHandler instanceof NPaySubscription) {
						new NPayDialogUserData(this.context, this.context, 0,
								NPayConstants.SUBSCRIPTION_MODEL,
								(NPaySubscription) this.processHandler);
					}
				}
			} else {
				this.cv.CancelDialog();
				this.processHandler.paymentAction(false);
			}
		} catch (JSONException e) {
			this.cv.CancelDialog();
			e.printStackTrace();
			this.cv.dismissProgressDialog();
			this.processHandler.paymentAction(false);
		}
	}

	public void setCredentials(String mobile, String mobileAccountToken,
			String id_user_npay, String uuid, String country_code,
			String id_operator, String register) {
		addCredentialsDBOnly(mobile, mobileAccountToken, id_user_npay, uuid,
				country_code, id_operator, register);
		// The catalog's default codes change only when the reply had both a country and an
		// operator.
		if (country_code.length() > 0 && id_operator.length() > 0) {
			NPayCatalogStorage cs = new NPayCatalogStorage(this.context);
			cs.updateDefaultCodes(country_code, id_operator);
		}
	}

	/**
	 * Each branch builds the same query from the SDK key, IMSI and IMEI, then opens it with result
	 * code 100, or 101 for login. The stored uuid is sent only when a row exists and the device
	 * reports no number. For example, a stored row with an empty device number sends
	 * uuid=<stored>, and otherwise it sends uuid=.
	 */
	public void setRequestJSon(int request_type) {
		String sdkKey = dci.getSdkKey();
		String imei = dci.getIMEI();
		String imsi = dci.getIMSI();
		String mobile = dci.getMSISDN();
		String uuid = "";

		Cursor cursor = this.qh
				.select("SELECT msisdn, uuid, registered FROM user_credentials WHERE id = 1");

		if (request_type == NPayConstants.MSISDN) {
			if (cursor.getCount() < 1) {
				cursor.close();
				this.cv.webview(
						"https://api.payments.example/inapp/v1/customer/msisdn/?sdk_key="
								+ sdkKey + "&imsi=" + imsi + "&imei=" + imei
								+ "&msisdn=&uuid=", 100,
						this);
			} else if (cursor.getCount() > 0 && mobile.length() < 1) {
				uuid = cursor.getString(1);
				cursor.close();
				this.cv.webview(
						"https://api.payments.example/inapp/v1/customer/msisdn/?sdk_key="
								+ sdkKey + "&imsi=" + imsi + "&imei=" + imei
								+ "&msisdn=&uuid=" + uuid, 100,
						this);
			} else {
				cursor.close();
				this.cv.webview(
						"https://api.payments.example/inapp/v1/customer/msisdn/?sdk_key="
								+ sdkKey + "&imsi=" + imsi + "&imei=" + imei
								+ "&msisdn=&uuid=", 100,
						this);
			}

		}

		// Login is the only request that sends the stored number, and it always sends the stored
		// uuid when a row exists.
		if (request_type == NPayConstants.LOG_IN) {
			if (cursor.getCount() < 1) {
				cursor.close();
				this.cv.webview("https://api.payments.example/inapp/v1/customer/login/?sdk_key="
						+ sdkKey
						+ "&imsi="
						+ imsi
						+ "&imei="
						+ imei
						+ "&msisdn=&uuid=",
						101, this);
			} else {
				String msisdn = cursor.getString(0);
				uuid = cursor.getString(1);
				cursor.close();
				this.cv.webview("https://api.payments.example/inapp/v1/customer/login/?sdk_key="
						+ sdkKey
						+ "&imsi="
						+ imsi
						+ "&imei="
						+ imei
						+ "&msisdn=" + msisdn + "&uuid=" + uuid, 101, this);
			}
		}

		if (request_type == NPayConstants.HEADERS) {
			if (cursor.getCount() < 1) {
				cursor.close();
				this.cv.webview(
						"https://api.payments.example/inapp/v1/customer/headers/?sdk_key="
								+ sdkKey + "&imsi=" + imsi + "&imei=" + imei
								+ "&msisdn=&uuid=", 100,
						this);
			} else if (cursor.getCount() > 0 && mobile.length() < 1) {
				uuid = cursor.getString(1);
				cursor.close();
				this.cv.webview(
						"https://api.payments.example/inapp/v1/customer/headers/?sdk_key="
								+ sdkKey + "&imsi=" + imsi + "&imei=" + imei
								+ "&msisdn=&uuid=" + uuid, 100,
						this);
			} else {
				cursor.close();
				this.cv.webview(
						"https://api.payments.example/inapp/v1/customer/headers/?sdk_key="
								+ sdkKey + "&imsi=" + imsi + "&imei=" + imei
								+ "&msisdn=&uuid=", 100,
						this);
			}

		}

		if (request_type == NPayConstants.TIGO_HEADERS) {
			if (cursor.getCount() < 1) {
				cursor.close();
				this.cv.webview(
						"https://api.payments.example/inapp/v1/customer/tigo_headers/?sdk_key="
								+ sdkKey + "&imsi=" + imsi + "&imei=" + imei
								+ "&msisdn=&uuid=", 100,
						this);
			} else if (cursor.getCount() > 0 && mobile.length() < 1) {
				uuid = cursor.getString(1);
				cursor.close();
				this.cv.webview(
						"https://api.payments.example/inapp/v1/customer/tigo_headers/?sdk_key="
								+ sdkKey + "&imsi=" + imsi + "&imei=" + imei
								+ "&msisdn=&uuid=" + uuid,
								100, this);
			} else {
				cursor.close();
				this.cv.webview(
						"https://api.payments.example/inapp/v1/customer/tigo_headers/?sdk_key="
								+ sdkKey + "&imsi=" + imsi + "&imei=" + imei
								+ "&msisdn=&uuid=", 100,
						this);
			}
		}

	}

}
