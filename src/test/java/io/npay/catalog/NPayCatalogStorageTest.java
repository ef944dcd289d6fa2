package io.npay.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import io.npay.NPayTestRunner;
import io.npay.StandIn;
import io.npay.db_conn.NPayQueryHandler;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(NPayTestRunner.class)
public class NPayCatalogStorageTest {

	private Activity activity;
	private NPayCatalogStorage storage;

	@Before
	public void setUp() {
		activity = StandIn.start();
		storage = new NPayCatalogStorage(activity);
	}

	@Test
	public void refreshUpdatesItemsAndTranslationsInPlaceKeepingQuotes() {
		assertTrue(storage.requestCatalog("sk_demo_game", "", "", ""));
		assertEquals("1.99 USD", storage.getItemBySku("gems_100").getformattedLocalPrice());

		// The second request, for MX and telcel, updates the existing gems_100 row in place: the
		// local price becomes 29.0 MXN while the base stays 1.99 USD, and its three translations
		// remain.
		assertTrue(storage.requestCatalog("sk_demo_game", "", "MX", "telcel"));
		NPayCatalogItem gems = storage.getItemBySku("gems_100");
		assertEquals("29.0 MXN", gems.getformattedLocalPrice());
		assertEquals("1.99 USD", gems.getformattedBasePrice());
		assertEquals(3, gems.getTranslations().size());
		// premium_level's description stays the English text.
		assertEquals("Unlocks the hero's premium level", storage.getItemBySku("premium_level").getDescription());
		// The count of 1 shows the refresh added no duplicate gems_100 row.
		Cursor c = new NPayQueryHandler(activity).select("SELECT COUNT(*) FROM catalog WHERE sku = 'gems_100'");
		assertEquals(1, c.getInt(0));
		c.close();
	}

	@Test
	public void itemsMissingFromARefreshTurnInactive() {
		// Inserted without status, the row takes the column default 1, so it reads back as an
		// item.
		new NPayQueryHandler(activity).insert("INSERT INTO catalog (id_item, sku, country_code, base_price, base_currency_code, id_carrier, id_rate, amount, currency_code, i_type, purchased)"
				+ " VALUES ('9', 'old_item', '', 100, 'USD', '', '', 0, 'USD', 0, 0)");
		assertEquals("old_item", storage.getItemBySku("old_item").getSku());

		assertTrue(storage.requestCatalog("sk_demo_game", "", "", ""));
		// After a refresh that lacks old_item, a lookup by its sku gives an empty item with a null
		// sku.
		assertNull(storage.getItemBySku("old_item").getSku());
		// The active list holds only the four refreshed items.
		List<NPayCatalogItem> active = storage.getItemsFromDB(false);
		assertEquals(4, active.size());
	}

	@Test
	public void purchasedListHoldsOnlyPurchasedNonConsumables() {
		assertTrue(storage.requestCatalog("sk_demo_game", "", "", ""));
		// updatePurchaseStatus reports true for known skus and false for an unknown one.
		assertTrue(storage.updatePurchaseStatus("gems_100"));
		assertTrue(storage.updatePurchaseStatus("no_ads"));
		assertFalse(storage.updatePurchaseStatus("unknown_sku"));

		// gems_100, though marked purchased, is excluded as a consumable, leaving no_ads alone.
		List<NPayCatalogItem> purchased = storage.getItemsFromDB(true);
		assertEquals(1, purchased.size());
		assertEquals("no_ads", purchased.get(0).getSku());
		assertTrue(purchased.get(0).isPurchased());
	}

	@Test
	public void unknownSkuGivesAnEmptyItem() {
		// An unknown sku gives an item, not null, whose sku and translations are both null.
		NPayCatalogItem item = storage.getItemBySku("nothing");
		assertNull(item.getSku());
		assertNull(item.getTranslations());
	}
}
