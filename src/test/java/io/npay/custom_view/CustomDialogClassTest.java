/*
 * Shows a CustomDialogClass once per button, checks that its pin field is set after show, and that
 * clicking either btn_yes or btn_no dismisses it.
 */
package io.npay.custom_view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import io.npay.NPayTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import pk.npaylibrary.R;

@RunWith(NPayTestRunner.class)
public class CustomDialogClassTest {

	@Test
	public void showsItsLayoutAndEitherButtonClosesIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		for (int button : new int[] {R.id.btn_yes, R.id.btn_no}) {
			// A fresh dialog for each button, as the previous one is already closed.
			CustomDialogClass dialog = new CustomDialogClass(activity);
			dialog.show();
			assertNotNull(dialog.pin);
			dialog.findViewById(button).performClick();
			assertFalse(dialog.isShowing());
		}
	}
}
