package io.npay.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import io.npay.NPayTestRunner;
import io.npay.StandIn;
import io.npay.catalog.NPayCatalogItem;
import io.npay.catalog.NPayCatalogStorage;
import io.npay.countries.NPayCountry;
import io.npay.pin.OnPinInfoReceivedListener;
import io.npay.resources.NPayDeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs an app starts through NPay, against the billing stand-in. */
@RunWith(NPayTestRunner.class)
public class NPayTest {

	private Activity activity;
	private NPay npay;
	/**
	 * Values in callback order; each catalog callback adds two entries, the type and then the item
	 * list, which items(index) casts back.
	 */
	private final List<Object> received = new ArrayList<Object>();

	@Before
	public void setUp() {
		activity = StandIn.start();
		npay = new NPay(activity);
	}

	private void listenToCatalog() {
		npay.setOnCatalogReceivedListener((type, items) -> {
			received.add(type);
			received.add(items);
		});
	}

	/** Signs the customer in, then checks the subscription as the app does. */
	private void checkSubscription(String msisdn, String carrier) throws Exception {
		StandIn.signIn(npay, msisdn, carrier);
		npay.setSubscriptionStatusReceivedListener(status -> received.add(status));
		npay.getSubscriptionStatus();
		StandIn.settle();
	}

	private void goOffline() {
		// With null active network info, NPayNetworkHelper.getConnectivityStatus returns
		// TYPE_NOT_CONNECTED.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	@SuppressWarnings("unchecked")
	private List<NPayCatalogItem> items(int index) {
		return (List<NPayCatalogItem>) received.get(index);
	}

	@Test
	public void startStoresTheSdkKeyAndDeviceIds() {
		NPayDeviceInfo info = new NPayDeviceInfo(activity);
		// NPay, built in setUp, has already stored the SDK key; under Robolectric's defaults the
		// stored IMSI and the MSISDN are empty.
		assertEquals("sk_demo_game", activity.getSharedPreferences("sdk_key", Context.MODE_PRIVATE).getString("sdk_key", null));
		assertEquals("", activity.getSharedPreferences("imsi", Context.MODE_PRIVATE).getString("imsi", null));
		assertEquals("", info.getMSISDN());

		// A SIM that reports no number: the device's IMEI is no phone number.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
		// A new NPay reads the device again; the MSISDN must stay empty rather than take the IMEI
		// set just above.
		new NPay(activity);
		assertEquals("", info.getMSISDN());
	}

	@Test
	public void catalogInTheDeviceLanguageWithEnglishFallback() {
		// The default locale changes only around the request and is restored in finally, so a
		// failure cannot leave later tests in Spanish.
		Locale original = Locale.getDefault();
		Locale.setDefault(new Locale("es", "MX"));
		try {
			listenToCatalog();
			npay.getNpayCatalog().getCatalog();
			StandIn.settle();
		} finally {
			Locale.setDefault(original);
		}
		// Type 1 marks a catalog response; the restore test below expects type 2.
		assertEquals(1, received.get(0));
		List<NPayCatalogItem> items = items(1);
		assertEquals(4, items.size());
		NPayCatalogItem gems = items.get(0);
		assertEquals("gems_100", gems.getSku());
		// gems_100 has a Spanish translation, while the second item falls back to its English
		// name, "500 Coins".
		assertEquals("100 Gemas", gems.getName());
		assertEquals("Una bolsa de 100 gemas", gems.getDescription());
		assertEquals("1.99 USD", gems.getformattedLocalPrice());
		assertEquals("500 Coins", items.get(1).getName());
		// The received catalog is also saved locally.
		assertTrue(new NPayCatalogStorage(activity).isCatalogAvailable());
	}

	@Test
	public void catalogOfflineRequestsNothing() {
		// Offline the request is never made: no callback runs and nothing is stored.
		goOffline();
		listenToCatalog();
		npay.getNpayCatalog().getCatalog();
		StandIn.settle();
		assertTrue(received.isEmpty());
		assertFalse(new NPayCatalogStorage(activity).isCatalogAvailable());
	}

	@Test
	public void restoreGivesTheSignedInCustomersNonConsumables() throws Exception {
		StandIn.signIn(npay, "5512345678", "telcel");
		listenToCatalog();
		npay.getNpayCatalog().getPurchasedNonConsumableItems();
		StandIn.settle();
		// The restore lists only premium_level for this customer and marks it purchased in the
		// local catalog.
		assertEquals(2, received.get(0));
		assertEquals(1, items(1).size());
		assertEquals("premium_level", items(1).get(0).getSku());
		assertTrue(npay.getNpayCatalog().isPurchased("premium_level"));
	}

	@Test
	public void restoreWithNoCustomerAsksToLogIn() {
		// With no signed-in customer the restore calls no listener and shows a "Log in" dialog
		// instead.
		listenToCatalog();
		npay.getNpayCatalog().getPurchasedNonConsumableItems();
		StandIn.settle();
		assertTrue(received.isEmpty());
		assertEquals("Log in", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void countriesComeWithTheirCarriers() {
		npay.setOnCountriesReceivedListener(countries -> received.addAll(countries));
		npay.getCountriesList();
		StandIn.settle();
		// Two countries arrive; Mexico comes first, with a maximum length of 10 and the carriers
		// telcel then Movistar.
		assertEquals(2, received.size());
		NPayCountry mexico = (NPayCountry) received.get(0);
		assertEquals("MX", mexico.getCountryCode());
		assertEquals(Integer.valueOf(10), mexico.getMaxLength());
		assertEquals("telcel", mexico.getCarriers().get(0).getIdentifier());
		assertEquals("Movistar", mexico.getCarriers().get(1).getName());
	}

	@Test
	public void pinSignsTheCustomerInOnlyWithTheRightPin() throws Exception {
		npay.setOnPinResponseReceivedListener(new OnPinInfoReceivedListener() {
			public void onSendPinResponseReceive(Integer pinID) {
				received.add(pinID);
			}

			public void onValidatePinResponseReceive(boolean validation) {
				received.add(validation);
			}
		});
		npay.sendPin("5512345678", "telcel");
		StandIn.settle();
		int pinId = (Integer) received.get(0);
		assertTrue(pinId > 0);

		npay.validatePin(pinId, "5512345678", "0000".equals(StandIn.pin("5512345678")) ? "1111" : "0000", "telcel");
		StandIn.settle();
		// received holds the pin id at index 0, the failed validation at 1 and the successful one
		// at 2; a failed validation leaves no valid customer data.
		assertEquals(false, received.get(1));
		assertFalse(npay.hasValidCustomerData());

		npay.validatePin(pinId, "5512345678", StandIn.pin("5512345678"), "telcel");
		StandIn.settle();
		assertEquals(true, received.get(2));
		assertTrue(npay.hasValidCustomerData());
		// A successful validation for this telcel number also sets the device's default country
		// code to MX.
		assertEquals("MX", NPayDeviceInfo.getDefaultCountryCode(activity));
	}

	@Test
	public void activeSubscriptionIsAllowedAndItsRulesStored() throws Exception {
		checkSubscription("5512345678", "telcel");
		assertEquals(true, received.get(0));
		// rules_obtained set to 1 in susc_preferences shows the subscription rules were stored.
		assertEquals(1, activity.getSharedPreferences("susc_preferences", Context.MODE_PRIVATE).getInt("rules_obtained", 0));
	}

	@Test
	public void canceledSubscriptionIsAllowedOnlyWhileItsPeriodLasts() throws Exception {
		// This customer's subscription is canceled but still within its period: the check allows
		// access and starts no activity.
		checkSubscription("5587654321", "movistar");
		assertEquals(true, received.get(0));
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

		setUp();
		checkSubscription("5511112222", "telcel");
		assertEquals(false, received.get(1));
		// The refused check starts an activity whose intent data is the subscribe URL.
		Intent redirect = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals("https://api.npay.io/subscribe", redirect.getDataString());
	}

	@Test
	public void countedActionUsesUpItsAccesses() throws Exception {
		// This customer's counted action allows two checks, the sign-in one and the first repeat;
		// the third is refused.
		checkSubscription("5533334444", "telcel");
		for (int i = 0; i < 2; i++) {
			npay.getSubscriptionStatus();
			StandIn.settle();
		}
		assertEquals(List.of(true, true, false), received);
	}

	@Test
	public void offlineTheAccessCounterAndMessagesDecide() throws Exception {
		// After one online check, three offline checks: the first two are allowed with a "Playing
		// offline" dialog and the third is refused with "Connect to keep playing", giving true,
		// true, true, false.
		checkSubscription("5512345678", "telcel");
		goOffline();
		for (int i = 0; i < 3; i++) {
			npay.getSubscriptionStatus();
			StandIn.settle();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(i < 2 ? "Playing offline" : "Connect to keep playing", shadowOf(dialog).getMessage().toString());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			StandIn.settle();
		}
		assertEquals(List.of(true, true, true, false), received);
	}
}
