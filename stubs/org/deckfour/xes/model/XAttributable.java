// Stand-in for the XES library (not served): an element carrying key/value attributes.
package org.deckfour.xes.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class XAttributable {
	public final Map<String, String> attributes = new LinkedHashMap<>();
}
