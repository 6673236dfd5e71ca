/*
 * Reads the whole file at the given path and decodes its bytes as UTF-8.
 */
package ee.ut.cs.rum.onlinedeclareanalyzer.plugin.v2.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class Util {
	public static String readFile(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}
}
