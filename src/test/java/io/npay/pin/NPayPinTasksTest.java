/*
 * Feeds the PIN tasks' onPostExecute replies that hold no usable data and records both listener
 * calls in order.
 */
package io.npay.pin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import io.npay.NPayTestRunner;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(NPayTestRunner.class)
public class NPayPinTasksTest {

	private final List<Object> received = new ArrayList<Object>();

	private final OnPinInfoReceivedListener listener = new OnPinInfoReceivedListener() {
		public void onSendPinResponseReceive(Integer pinID) {
			received.add(pinID);
		}

		public void onValidatePinResponseReceive(boolean validation) {
			received.add(validation);
		}
	};

	@Test
	public void malformedRepliesGiveNoPinAndAFailedValidation() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A reply that is not JSON makes the send task report pin id 0, the value meaning no PIN
		// was sent.
		new NPayAsyncSendPinTask(listener, activity).onPostExecute("<html>Bad Gateway</html>");
		// A reply with code 200 but no validation data counts as a failed validation.
		new NPayAsyncValidatePinTask(listener, activity).onPostExecute("{\"meta\":{\"code\":200},\"data\":{}}");
		assertEquals(List.of(0, false), received);
	}
}
