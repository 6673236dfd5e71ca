// Stand-in for the plugin host (not to be had): starts the bundle, hands the worker the configuration
// read from the file in args[0] and the output folder args[1], and stops the bundle when the process ends.
package ee.ut.cs.rum.plugins.development.host;

import java.io.File;

import ee.ut.cs.rum.onlinedeclareanalyzer.plugin.v2.Activator;
import ee.ut.cs.rum.onlinedeclareanalyzer.plugin.v2.factory.RumPluginWorkerImpl;
import ee.ut.cs.rum.onlinedeclareanalyzer.plugin.v2.util.Util;
import lombok.SneakyThrows;

public class PluginHost {
	public static void main(String[] args) throws Exception {
		Activator activator = new Activator();
		activator.start(null);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			@SneakyThrows
			public void run() {
				activator.stop(null);
			}
		});
		File outputParent = new File(args[1]);
		outputParent.mkdirs();
		new RumPluginWorkerImpl().runWork(Util.readFile(args[0]), outputParent);
	}
}
