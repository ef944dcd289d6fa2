package io.npay.subscriptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import io.npay.NPayTestRunner;
import io.npay.StandIn;
import io.npay.resources.NPayGetSuscriptionRules;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

@RunWith(NPayTestRunner.class)
public class SubscriptionRulesTest {

	private Activity activity;
	private SharedPreferences sp;
	private final List<Boolean> received = new ArrayList<Boolean>();

	@Before
	public void setUp() {
		activity = StandIn.start();
		sp = activity.getSharedPreferences("susc_preferences", Context.MODE_PRIVATE);
	}

	private NPayAsyncSubscriptionStatusTask task() {
		return new NPayAsyncSubscriptionStatusTask(status -> received.add(status), activity);
	}

	private String redirect() {
		return shadowOf(activity.getApplication()).getNextStartedActivity().getDataString();
	}

	@Test
	public void eachActionDecidesAccess() {
		sp.edit().putInt("max_allowed_accesses", 2).putInt("action_active", 1).putInt("action_nulo", 0)
				.putString("nulo_msj_en", "Subscribe first").putInt("action_pending", 2).putInt("action_created", 4)
				.putInt("action_pending_renewal", 5).putInt("action_canceling", 6).putString("canceling_url", "https://renew.example/")
				.putString("subscription_url", "https://subscribe.example/").putInt("action_successful_renewal", 6).commit();
		NPayAsyncSubscriptionStatusTask task = task();

		assertTrue(task.doActionRule("active"));
		assertEquals(2, sp.getInt("allowed_accesses", -1));
		assertFalse(task.doActionRule("nulo"));
		assertEquals("Subscribe first", ShadowToast.getTextOfLatestToast());
		assertEquals(0, sp.getInt("allowed_accesses", -1));
		assertFalse(task.doActionRule("pending"));
		assertFalse(task.doActionRule("created"));

		sp.edit().remove("allowed_accesses").commit();
		assertTrue(task.doActionRule("pending_renewal"));
		assertEquals(1, sp.getInt("allowed_accesses", -1));
		assertTrue(task.doActionRule("created"));
		assertFalse(task.doActionRule("created"));

		assertFalse(task.doActionRule("canceling"));
		assertEquals("https://renew.example/", redirect());
		assertFalse(task.doActionRule("successful_renewal"));
		assertEquals("https://subscribe.example/", redirect());
		assertFalse(task.doActionRule("no_such_status"));
	}

	private void postCanceled(long createdDaysAgo, Long updatedDaysAgo, String interval, int count) {
		long now = System.currentTimeMillis() / 1000;
		String updated = updatedDaysAgo == null ? "" : ",\"updated\":" + (now - updatedDaysAgo * 86400);
		NPayAsyncSubscriptionStatusTask task = task();
		task.onPreExecute();
		task.onPostExecute("{\"meta\":{\"code\":200},\"data\":{\"status\":\"canceled\",\"created\":" + (now - createdDaysAgo * 86400)
				+ updated + ",\"service\":{\"interval\":\"" + interval + "\",\"interval_count\":" + count + "}}}");
	}

	@Test
	public void canceledIsValidUntilItsPeriodFromTheLastUpdateEnds() {
		sp.edit().putInt("action_canceled", 3).putInt("action_canceled_allow", 1)
				.putString("subscription_url", "https://subscribe.example/").commit();
		postCanceled(40, 10L, "month", 1);
		postCanceled(40, null, "month", 1);
		assertEquals("https://subscribe.example/", redirect());
		postCanceled(13, null, "week", 2);
		postCanceled(15, null, "week", 2);
		postCanceled(0, null, "fortnight", 1);
		assertEquals(List.of(true, false, true, false, false), received);
	}

	@Test
	public void rulesAreStoredUnderTheirStatusKeys() {
		new NPayGetSuscriptionRules(activity, ok -> received.add(ok)).execute();
		StandIn.settle();
		assertEquals(List.of(true), received);
		assertEquals(1, sp.getInt("rules_obtained", 0));
		assertEquals(2, sp.getInt("max_allowed_accesses", 0));
		assertEquals(6, sp.getInt("action_nulo", -1));
		assertEquals("Suscríbete para jugar", sp.getString("nulo_msj_es", null));
		assertEquals("https://api.npay.io/subscribe/new", sp.getString("nulo_url", null));
		assertEquals(1, sp.getInt("action_pending_renewal", -1));
		assertEquals(1, sp.getInt("action_canceling", -1));
		assertEquals("Connect to keep playing", sp.getString("offline_deny_msj_en", null));
		long days = (sp.getLong("expiration_date", 0) - System.currentTimeMillis()) / 86400000L;
		assertEquals(29, days);
	}

	@Test
	public void rulesOfAnUnknownAppAreNotStored() {
		activity.getSharedPreferences("sdk_key", Context.MODE_PRIVATE).edit().putString("sdk_key", "sk_unknown").commit();
		new NPayGetSuscriptionRules(activity, ok -> received.add(ok)).execute();
		StandIn.settle();
		assertEquals(List.of(false), received);
		assertEquals(0, sp.getInt("rules_obtained", 0));
		assertNull(sp.getString("subscription_url", null));
	}
}
