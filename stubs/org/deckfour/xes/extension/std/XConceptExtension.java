// Stand-in for the XES library (not served): reads an element's concept:name.
package org.deckfour.xes.extension.std;

import org.deckfour.xes.model.XAttributable;

public class XConceptExtension {
	private static final XConceptExtension INSTANCE = new XConceptExtension();

	public static XConceptExtension instance() {
		return INSTANCE;
	}

	public String extractName(XAttributable element) {
		return element.attributes.get("concept:name");
	}
}
