// Stand-in for the XES library (not served): a log of traces.
package org.deckfour.xes.model;

import java.util.ArrayList;

public class XLog extends ArrayList<XTrace> {
}
