/*
 * Checks that creating the Unity native activity kills the app's process when the package carries
 * the build's own signature.
 */
package com.unity3d.player;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;
import android.os.Process;

import io.npay.NPayTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(NPayTestRunner.class)
public class UnityPlayerNativeActivityTest {

	@Test
	public void withThisBuildsSignatureItDoesNotComeUp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The build's certificate is server.cer, the file next to the keystore named by the
		// standin.keystore property.
		byte[] buildCertificate = Files.readAllBytes(Path.of(System.getProperty("standin.keystore")).resolveSibling("server.cer"));
		// Replaces the package's signatures with that single certificate before the activity is
		// created.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] {
				new Signature(buildCertificate)};
		try {
			Robolectric.buildActivity(UnityPlayerNativeActivity.class).create();
		} catch (RuntimeException e) {
			// Robolectric's process goes on after the kill; the native activity then fails too.
		}
		// Only the kill is asserted, so the test passes whether or not creation threw.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
