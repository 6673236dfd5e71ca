// Stand-in for the plugin host's worker interface (the host is not to be had).
package ee.ut.cs.rum.plugins.development.interfaces.factory;

import java.io.File;

public interface RumPluginWorker {
	int runWork(String configuration, File outputParent);
}
