package io.npay;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for the library: Apache HTTP stays the real httpclient jar, and the billing
 * API stand-in is started as its own process (unless one already listens) before any sandbox.
 */
public class NPayTestRunner extends RobolectricTestRunner {

	static {
		if (!listening()) {
			try {
				String java = System.getProperty("java.home") + "/bin/java";
				final Process server = new ProcessBuilder(java, "stubs/billing/BillingStandIn.java", "stubs/billing/data.json",
						System.getProperty("standin.keystore")).redirectErrorStream(true)
						.redirectOutput(new File("target/stand-in.log")).start();
				Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
				for (int i = 0; i < 100 && !listening(); i++)
					Thread.sleep(200);
			} catch (Exception e) {
				throw new IllegalStateException("billing stand-in did not start", e);
			}
		}
	}

	private static boolean listening() {
		try (Socket s = new Socket()) {
			// Any failure to connect within 500 ms counts as not listening.
			s.connect(new InetSocketAddress("127.0.0.1", 443), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public NPayTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Excluding org.apache.http from instrumentation lets the sandbox use the real httpclient
		// classes as they are.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
