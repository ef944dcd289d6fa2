package io.npay.user_credentials;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import io.npay.NPayTestRunner;
import io.npay.StandIn;
import io.npay.db_conn.NPayQueryHandler;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(NPayTestRunner.class)
public class NPayUserCredentialsTest {

	@Test
	public void validOnlyWithCustomerIdNumberAndToken() {
		Activity activity = StandIn.start();
		NPayUserCredentials credentials = new NPayUserCredentials(activity, activity);
		NPayQueryHandler qh = new NPayQueryHandler(activity);
		assertFalse(credentials.hasValidCredentials());

		// As a checkout stores a customer with no row yet: the other columns keep their defaults.
		qh.insert("INSERT INTO user_credentials (id, id_user_npay) VALUES (1,'c-1001')");
		assertFalse(credentials.hasValidCredentials());

		qh.update("UPDATE user_credentials SET msisdn = '5512345678' WHERE id = 1");
		assertFalse(credentials.hasValidCredentials());

		qh.update("UPDATE user_credentials SET token_mobile = 'mat-1' WHERE id = 1");
		assertTrue(credentials.hasValidCredentials());
	}
}
