package io.npay.purchase_payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import io.npay.LastWebView;
import io.npay.NPayTestRunner;
import io.npay.StandIn;
import io.npay.activity.NPay;
import io.npay.catalog.NPayCatalogItem;
import io.npay.catalog.NPayCatalogStorage;
import io.npay.custom_view.NPayDialogUserData;
import io.npay.db_conn.NPayQueryHandler;
import io.npay.resources.NPayConstants;
import io.npay.subscriptions.NPaySubscription;
import io.npay.user_credentials.NPayUserCredentials;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** NPay.requestPurchase and the steps it joins, against the billing stand-in. */
@RunWith(NPayTestRunner.class)
public class PurchaseTest {

	private Activity activity;
	private NPay npay;
	private final List<Object> received = new ArrayList<Object>();

	/** The app's Activity and NPay; devicePhone is the number the SIM reports, or null. */
	private void startApp(String devicePhone) {
		activity = StandIn.start();
		if (devicePhone != null) {
			shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
			shadowOf(activity.getSystemService(TelephonyManager.class)).setLine1Number(devicePhone);
		}
		npay = new NPay(activity);
		npay.setOnOnPurchaseDataListener(data -> received.add(data));
	}

	private static AlertDialog latest() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	private static View content(AlertDialog dialog, int index) {
		return ((ViewGroup) shadowOf(dialog).getView()).getChildAt(index);
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		StandIn.settle();
	}

	/** Fills the phone number form and then the PIN form as a user does. */
	private static void signInThroughTheForms(String msisdn) throws Exception {
		AlertDialog form = latest();
		((EditText) content(form, 0)).setText(msisdn);
		click(form, AlertDialog.BUTTON_POSITIVE);
		AlertDialog pinForm = latest();
		((EditText) content(pinForm, 0)).setText(StandIn.pin(msisdn));
		click(pinForm, AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void appInfoIsFetchedThenTheHeadersPageOpens() throws Exception {
		startApp(null);
		npay.requestPurchase("gems_100");
		StandIn.settle();
		assertEquals(1, activity.getSharedPreferences("app_data", Context.MODE_PRIVATE).getInt("app_info_obtained", 0));
		assertEquals(0, activity.getSharedPreferences("app_data", Context.MODE_PRIVATE).getInt("inapp_process", -1));
		assertTrue(StandIn.page().startsWith("https://api.payments.example/inapp/v1/customer/headers/?sdk_key=sk_demo_game"));
		assertEquals("Insert your information", title(latest()));
	}

	@Test
	public void signInFormsCheckTheNumberAndPinThenTheConfirmationShows() throws Exception {
		startApp(null);
		npay.requestPurchase("premium_level");
		StandIn.settle();
		StandIn.page();

		AlertDialog form = latest();
		assertEquals("Mexico", ((Spinner) content(form, 1)).getSelectedItem());
		assertEquals("Telcel", ((Spinner) content(form, 2)).getSelectedItem());
		((EditText) content(form, 0)).setText("551234");
		click(form, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Wrong Phone Number format", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isShowing());
		((EditText) content(form, 0)).setText("5512345678");
		click(form, AlertDialog.BUTTON_POSITIVE);
		assertFalse(form.isShowing());

		AlertDialog pinForm = latest();
		assertEquals("Insert the Pin received", title(pinForm));
		((EditText) content(pinForm, 0)).setText("12a4");
		click(pinForm, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Wrong Pin format", ShadowToast.getTextOfLatestToast());
		((EditText) content(pinForm, 0)).setText("0000".equals(StandIn.pin("5512345678")) ? "1111" : "0000");
		click(pinForm, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Invalid Pin, try again", ShadowToast.getTextOfLatestToast());
		pinForm = latest();
		assertTrue(pinForm.isShowing());
		assertEquals("Insert the Pin received", title(pinForm));
		((EditText) content(pinForm, 0)).setText(StandIn.pin("5512345678"));
		click(pinForm, AlertDialog.BUTTON_POSITIVE);

		assertTrue(npay.hasValidCustomerData());
		AlertDialog confirm = latest();
		assertEquals("Purchase Details", title(confirm));
		String details = ((TextView) content(confirm, 0)).getText().toString();
		assertTrue(details, details.contains("Premium Level") && details.contains("hero's") && details.contains("79.0 MXN"));
	}

	@Test
	public void countryComesFromTheSim() throws Exception {
		activity = StandIn.start();
		shadowOf(activity.getSystemService(TelephonyManager.class)).setSimCountryIso("gt");
		new NPayDialogUserData(activity, activity, 0, NPayConstants.ON_DEMAND_MODEL, new NPayPurchasePayment(activity, activity, activity, null));
		StandIn.settle();
		assertEquals("Guatemala", ((Spinner) content(latest(), 1)).getSelectedItem());
		assertEquals("Tigo", ((Spinner) content(latest(), 2)).getSelectedItem());
	}

	@Test
	public void subscriptionModelSignInGoesOnToTheStatusCheck() throws Exception {
		activity = StandIn.start();
		new NPay(activity);
		NPaySubscription subscription = new NPaySubscription(activity, status -> received.add(status), activity);
		new NPayDialogUserData(activity, activity, 0, NPayConstants.SUBSCRIPTION_MODEL, subscription);
		StandIn.settle();
		signInThroughTheForms("5512345678");
		assertEquals(List.of(true), received);
	}

	@Test
	public void unpaidCheckoutFailsAndAPaidOneReachesTheListener() throws Exception {
		startApp(null);
		StandIn.signIn(npay, "5512345678", "telcel");
		npay.requestPurchase("no_ads");
		StandIn.settle();
		click(latest(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Purchase was unsuccessful", title(latest()));
		assertTrue(received.isEmpty());
		assertFalse(new NPayCatalogStorage(activity).getPurchasedStatus("no_ads"));

		StandIn.call("checkout", "pay=true");
		npay.requestPurchase("no_ads");
		StandIn.settle();
		click(latest(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("Purchase made", title(latest()));
		NPayResponseData paid = (NPayResponseData) received.get(0);
		assertEquals("no_ads", paid.getSku());
		assertEquals("c-1001", paid.getId_customer());
		assertEquals("success", paid.getStatus());
		assertTrue(paid.getId_checkout().startsWith("ck-") && paid.getId_trx().startsWith("tx-"));
		assertTrue(new NPayCatalogStorage(activity).getPurchasedStatus("no_ads"));
		Cursor row = new NPayQueryHandler(activity).getContentById("user_credentials", 1);
		assertEquals("c-1001", row.getString(row.getColumnIndex("id_user_npay")));
		assertEquals("u-1001", row.getString(row.getColumnIndex("uuid")));
		assertEquals("1", row.getString(row.getColumnIndex("registered")));
		row.close();
	}

	@Test
	public void tigoCallbackSignsInAndProfilesSetThePaymentProfile() throws Exception {
		startApp("5512345678");
		activity.getSharedPreferences("sdk_key", Context.MODE_PRIVATE).edit().putString("sdk_key", "sk_demo_tigo").commit();
		npay.requestPurchase("premium_level");
		StandIn.settle();
		assertTrue(shadowOf(LastWebView.last).getLastLoadedUrl().startsWith("https://api.payments.example/inapp/v1/customer/tigo_headers/?sdk_key=sk_demo_tigo"));

		// The web view finishes the Tigo callback page; the code acts on its third finish.
		WebViewClient client = shadowOf(LastWebView.last).getWebViewClient();
		for (int i = 0; i < 3; i++) {
			client.onPageFinished(LastWebView.last, "https://appmarket.example/tigo/hen?code=dGMtMTAwMQ==");
			StandIn.settle();
		}
		assertTrue(npay.hasValidCustomerData());
		AlertDialog confirm = latest();
		assertEquals("Purchase Details", title(confirm));
		Spinner profiles = (Spinner) content(confirm, 1);
		assertEquals(2, profiles.getCount());
		assertEquals("balance", npay.getPayment().cv.requestPurchase.getPaymentProfile());
		profiles.setSelection(1);
		StandIn.settle();
		assertEquals("bill", npay.getPayment().cv.requestPurchase.getPaymentProfile());
		click(confirm, AlertDialog.BUTTON_POSITIVE);
		assertEquals("Purchase was unsuccessful", title(latest()));

		for (int i = 0; i < 2; i++)
			client.onPageFinished(LastWebView.last, "https://id.accounts.example/login.php");
		assertTrue(npay.getPayment().cv.dialog_view.isShowing());
		client.shouldOverrideUrlLoading(LastWebView.last, "https://api.payments.example/inapp/?action=close_dialog");
		assertFalse(npay.getPayment().cv.dialog_view.isShowing());
	}

	@Test
	public void restoreLogInRunsTheRestoreAgain() throws Exception {
		startApp("5512345678");
		new NPayUserCredentials(activity, activity).getSdkKey();
		npay.setOnCatalogReceivedListener((type, items) -> received.addAll(items));
		npay.getNpayCatalog().getPurchasedNonConsumableItems();
		StandIn.settle();
		assertEquals("Log in", title(latest()));
		click(latest(), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(StandIn.page().startsWith("https://api.payments.example/inapp/v1/customer/login/?sdk_key=sk_demo_game"));
		assertEquals(1, received.size());
		assertEquals("premium_level", ((NPayCatalogItem) received.get(0)).getSku());
	}

	/** A GSM SMS-DELIVER PDU whose text uses only letters, digits and spaces. */
	private static byte[] smsPdu(String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		for (int b : new int[] {0x00, 0x04, 0x04, 0x81, 0x21, 0x43, 0x00, 0x00, 0x62, 0x21, 0x71, 0x01, 0x00, 0x00, 0x00})
			pdu.write(b);
		pdu.write(text.length());
		int bits = 0, acc = 0;
		for (char c : text.toCharArray()) {
			acc |= c << bits;
			for (bits += 7; bits >= 8; bits -= 8, acc >>= 8)
				pdu.write(acc & 0xff);
		}
		if (bits > 0)
			pdu.write(acc);
		return pdu.toByteArray();
	}

	@Test
	public void smsPinFillsTheOpenPinFormAndIsStored() throws Exception {
		startApp(null);
		new NPayDialogUserData(activity, activity, 0, NPayConstants.ON_DEMAND_MODEL, npay.getPayment());
		StandIn.settle();
		AlertDialog form = latest();
		((EditText) content(form, 0)).setText("5512345678");
		click(form, AlertDialog.BUTTON_POSITIVE);

		String pin = StandIn.pin("5512345678");
		activity.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus",
				new Object[] {smsPdu("Your PIN is " + pin)}));
		StandIn.settle();
		assertEquals(pin, ((EditText) content(latest(), 0)).getText().toString());
		assertEquals(pin, activity.getSharedPreferences("NPayPreferences", Context.MODE_PRIVATE).getString("pin", null));
	}
}
