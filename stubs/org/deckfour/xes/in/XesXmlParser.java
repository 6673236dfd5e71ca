// Stand-in for the XES library's parser (not served): reads the traces of an XES document,
// each with its events and the key/value attributes of their child elements.
package org.deckfour.xes.in;

import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.deckfour.xes.model.XAttributable;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XesXmlParser {
	public List<XLog> parse(InputStream input) throws Exception {
		NodeList traces = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getElementsByTagName("trace");
		XLog log = new XLog();
		for (int i = 0; i < traces.getLength(); i++) {
			log.add(read(traces.item(i), new XTrace()));
		}
		return Collections.singletonList(log);
	}

	private static <T extends XAttributable> T read(Node parent, T target) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				Element element = (Element) node;
				if (element.getTagName().equals("event")) {
					((XTrace) target).events.add(read(element, new XEvent()));
				} else if (element.hasAttribute("key")) {
					target.attributes.put(element.getAttribute("key"), element.getAttribute("value"));
				}
			}
		}
		return target;
	}
}
