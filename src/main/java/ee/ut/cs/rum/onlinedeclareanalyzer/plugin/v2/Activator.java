/*
 * Keeps the OSGi bundle context and a shared SLF4J logger in static fields for the rest of the
 * plugin.
 */
package ee.ut.cs.rum.onlinedeclareanalyzer.plugin.v2;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {

	private static BundleContext context;
	private static Logger logger;

	public void start(BundleContext bundleContext) throws Exception {
		Activator.context = bundleContext;

		logger = LoggerFactory.getLogger("ee.ut.cs.rum.virgoConsole");
		logger.info("OnlineAnalyserStarted started");
	}

	public void stop(BundleContext bundleContext) throws Exception {
		logger.info("OnlineAnalyserStarted bundle stopped");
		Activator.context = null;
	}

	static BundleContext getContext() {
		return context;
	}

	public static Logger getLogger() {
		// Returns null until start has run, so logging through it before then throws a
		// NullPointerException.
		return logger;
	}
}
