// Stand-in for the XES library (not served): an event of a trace.
package org.deckfour.xes.model;

public class XEvent extends XAttributable {
}
