import android.app.Activity;
import android.app.AlertDialog;

import garsano.com.naranyaunity3d.ActivityUnityConector;

import io.npay.NPayTestRunner;
import io.npay.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays a Unity game's part, and no more: the game's Activity creates the bridge, then its script
 * asks for the catalog, buys one item (-Dsku, default gems_100) and restores the purchased items.
 * What Unity would receive shows as the UnityPlayer stand-in's "UnitySendMessage" lines; the
 * dialogs that the library opens for the player show as "Dialog" lines.
 */
@RunWith(NPayTestRunner.class)
public class UnityExample {

	private static void showDialog() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing())
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());
	}

	@Test
	public void run() throws Exception {
		Activity game = StandIn.start();
		ActivityUnityConector bridge = new ActivityUnityConector(game);

		bridge.getCatalog();
		StandIn.settle();

		bridge.purchaseItem(System.getProperty("sku", "gems_100"));
		StandIn.settle();
		// The credentials page the purchase opened: a web view loads no page here, so the run
		// does the page's part.
		StandIn.page();
		showDialog();

		bridge.getPurchasedNonConsumableItems();
		StandIn.settle();
		showDialog();
	}
}
