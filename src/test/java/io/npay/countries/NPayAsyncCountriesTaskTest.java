/*
 * Calls the countries task's onPostExecute directly with canned replies and records what its
 * listener receives.
 */
package io.npay.countries;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import io.npay.NPayTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(NPayTestRunner.class)
public class NPayAsyncCountriesTaskTest {

	private final List<Object> received = new ArrayList<Object>();

	private void post(String result) {
		new NPayAsyncCountriesTask(countries -> received.add(countries)).onPostExecute(result);
	}

	@Test
	public void emptyAnswerGivesNullAndAnErrorCodeAnEmptyList() {
		// An empty reply gives null, while a parsed reply with meta code 401 gives an empty list.
		post("");
		post("{\"meta\":{\"code\":401},\"data\":null}");
		assertNull(received.get(0));
		assertEquals(new ArrayList<NPayCountry>(), received.get(1));
	}

	@Test
	public void malformedCountryGivesAnEmptyList() {
		// A country with only its name yields an empty list rather than a partial country.
		post("{\"meta\":{\"code\":200},\"data\":{\"countries\":[{\"country_name\":\"Mexico\"}]}}");
		assertEquals(List.of(new ArrayList<NPayCountry>()), received);
	}
}
