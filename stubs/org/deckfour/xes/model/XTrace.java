// Stand-in for the XES library (not served): a trace, its events in order.
package org.deckfour.xes.model;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class XTrace extends XAttributable implements Iterable<XEvent> {
	public final List<XEvent> events = new ArrayList<>();

	@Override
	public Iterator<XEvent> iterator() {
		return events.iterator();
	}
}
