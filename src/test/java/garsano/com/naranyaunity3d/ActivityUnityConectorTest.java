package garsano.com.naranyaunity3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import io.npay.NPayTestRunner;
import io.npay.StandIn;
import io.npay.activity.NPay;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/** What the bridge sends to Unity, read from the lines the UnityPlayer stand-in prints. */
@RunWith(NPayTestRunner.class)
public class ActivityUnityConectorTest {

	/**
	 * The real System.out, kept so restoreOut can put it back after each test; without that, later
	 * tests would keep printing into this test's buffer.
	 */
	private final PrintStream out = System.out;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private Activity game;
	private ActivityUnityConector bridge;

	@Before
	public void setUp() {
		game = StandIn.start();
		bridge = new ActivityUnityConector(game);
		// Capture starts only after the bridge is built, so just the messages caused by the test's
		// own calls are read; autoflush pushes each println into the buffer at once.
		System.setOut(new PrintStream(printed, true));
	}

	@After
	public void restoreOut() {
		System.setOut(out);
	}

	/** Each message as {method, text}. */
	private List<String[]> messages() {
		List<String[]> messages = new ArrayList<String[]>();
		// 25 is the length of the prefix "UnitySendMessage Naranya ", so the substring starts at
		// the method name; splitting with limit 2 keeps the text whole even when it holds spaces,
		// e.g. "resultGetCatalog success" gives {resultGetCatalog, success}.
		for (String line : printed.toString().split("\n"))
			if (line.startsWith("UnitySendMessage Naranya "))
				messages.add(line.substring(25).split(" ", 2));
		// Resetting consumes what was read, so each call returns only messages printed since the
		// previous call.
		printed.reset();
		return messages;
	}

	@Test
	public void callsBeforeTheBridgeIsReadyAreDropped() throws Exception {
		// The bridge is built and used at once on a thread other than the main looper's; the test
		// expects no message at all, even after the looper settles.
		final ActivityUnityConector[] early = new ActivityUnityConector[1];
		Thread unity = new Thread(() -> {
			early[0] = new ActivityUnityConector(game);
			early[0].getCatalog();
		});
		unity.start();
		unity.join();
		StandIn.settle();
		assertTrue(messages().isEmpty());
	}

	@Test
	public void catalogItemsThenItsResult() throws Exception {
		// An app the server doesn't know gets no catalog.
		game.getSharedPreferences("sdk_key", Context.MODE_PRIVATE).edit().putString("sdk_key", "sk_unknown").commit();
		bridge.getCatalog();
		StandIn.settle();
		String[] failed = messages().get(0);
		assertEquals("resultGetCatalog failed", failed[0] + " " + failed[1]);

		game.getSharedPreferences("sdk_key", Context.MODE_PRIVATE).edit().putString("sdk_key", "sk_demo_game").commit();
		bridge.getCatalog();
		StandIn.settle();
		// With the known key the catalog gives five messages: index 2 is the addItemNaranya for
		// premium_level and index 4, the last, the success result.
		List<String[]> messages = messages();
		assertEquals(5, messages.size());
		assertEquals("addItemNaranya", messages.get(2)[0]);
		JSONObject level = new JSONObject(messages.get(2)[1]);
		assertEquals("201", level.getString("id"));
		assertEquals("Premium Level", level.getString("name"));
		assertEquals("premium_level", level.getString("sku"));
		// The price text is the amount followed by its currency code.
		assertEquals("4.99 USD", level.getString("price"));
		assertEquals("Unlocks the hero's premium level", level.getString("description"));
		assertEquals(false, level.getBoolean("isPurchased"));
		assertEquals(false, level.getBoolean("isConsumable"));
		assertEquals("resultGetCatalog success", messages.get(4)[0] + " " + messages.get(4)[1]);
	}

	@Test
	public void paidPurchaseSendsItsResult() throws Exception {
		StandIn.signIn(new NPay(game), "5512345678", "telcel");
		StandIn.call("checkout", "pay=true");
		bridge.purchaseItem("gems_100");
		StandIn.settle();
		// Pressing the positive button of the latest dialog confirms the purchase; the result
		// message is checked only after a second settle.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		StandIn.settle();
		String[] result = messages().get(0);
		assertEquals("resultPurchaseItem", result[0]);
		JSONObject paid = new JSONObject(result[1]);
		assertTrue(paid.getString("id").startsWith("ck-"));
		assertTrue(paid.getString("id_transaction").startsWith("tx-"));
		assertEquals("gems_100", paid.getString("sku"));
		assertEquals("c-1001", paid.getString("id_customer"));
		assertEquals("success", paid.getString("status"));
	}

	@Test
	public void restoreSendsThePurchasedItemsThenItsResult() throws Exception {
		// A signed-in customer gets one addItemPurchaseNoConsumable message per purchased
		// non-consumable, here one, before the single success result.
		StandIn.signIn(new NPay(game), "5512345678", "telcel");
		bridge.getPurchasedNonConsumableItems();
		StandIn.settle();
		List<String[]> messages = messages();
		assertEquals(2, messages.size());
		assertEquals("addItemPurchaseNoConsumable", messages.get(0)[0]);
		assertEquals(true, new JSONObject(messages.get(0)[1]).getBoolean("isPurchased"));
		assertEquals("resultPurchasedNonConsumableItems success", messages.get(1)[0] + " " + messages.get(1)[1]);
	}
}
