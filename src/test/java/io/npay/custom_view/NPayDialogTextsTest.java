/*
 * Checks that NPayDialogTexts picks its texts by the default locale's language: Spanish and
 * Portuguese have their own, and French falls back to English.
 */
package io.npay.custom_view;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class NPayDialogTextsTest {

	/**
	 * Captured when the test object is built, so restoreLocale can undo each test's setDefault.
	 */
	private final Locale original = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(original);
	}

	@Test
	public void textsFollowTheLanguageWithEnglishFallback() {
		Locale.setDefault(new Locale("es", "MX"));
		assertEquals("Cargando...", new NPayDialogTexts().getDialogText("msg_loading"));
		Locale.setDefault(new Locale("pt", "BR"));
		assertEquals("Aceitar", new NPayDialogTexts().getDialogText("btn_accept"));
		Locale.setDefault(Locale.FRANCE);
		assertEquals("Loading...", new NPayDialogTexts().getDialogText("msg_loading"));
	}
}
