// Stand-in for the online Declare analyzer (not served): checks each event's trace so far against
// existence, absence, init, response and precedence constraints, one a line as template(a) or template(a,b).
package org.processmining.onlinedeclareanalyzer.plugins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.deckfour.xes.extension.std.XConceptExtension;
import org.deckfour.xes.model.XEvent;
import org.deckfour.xes.model.XLog;
import org.deckfour.xes.model.XTrace;

public class OnlineDeclareAnalyzerPlugin {
	private final List<String> constraints = new ArrayList<>();
	private final Map<String, List<String>> traces = new HashMap<>();

	public void accept(String model, Vector<String> weights, int n) {
		for (String line : model.split("\n")) {
			String constraint = line.replaceAll("\\s", "");
			if (!constraint.isEmpty()) {
				constraints.add(constraint);
			}
		}
	}

	public Map<String, String> simple(XLog log, String query, boolean isLastEvent) {
		XTrace trace = log.get(0);
		XEvent event = trace.iterator().next();
		String traceID = XConceptExtension.instance().extractName(trace);
		List<String> events = traces.computeIfAbsent(traceID, id -> new ArrayList<>());
		events.add(XConceptExtension.instance().extractName(event));
		if (isLastEvent) {
			traces.remove(traceID);
		}
		List<String> payload = new ArrayList<>();
		event.attributes.forEach((key, value) -> {
			if (!key.equals("concept:name")) {
				payload.add(key + "=" + value);
			}
		});
		List<String> fluents = new ArrayList<>();
		for (String constraint : constraints) {
			String state = state(constraint.split("[(),]"), events);
			state = isLastEvent ? state.replace("poss.", "") : state;
			fluents.add("mholds_for(status(" + constraint + "," + state + "),[[" + events.size() + ",inf]])");
		}
		Map<String, String> result = new HashMap<>();
		result.put("traceID", traceID);
		result.put("eventName", events.get(events.size() - 1));
		result.put("payload", String.join(",", payload));
		result.put("fluents", "[" + String.join(",", fluents) + "]");
		return result;
	}

	private static String state(String[] constraint, List<String> events) {
		int a = events.indexOf(constraint[1]);
		switch (constraint[0]) {
		case "existence":
			return a >= 0 ? "sat" : "poss.viol";
		case "absence":
			return a >= 0 ? "viol" : "poss.sat";
		case "init":
			return a == 0 ? "sat" : "viol";
		case "response":
			return events.lastIndexOf(constraint[1]) > events.lastIndexOf(constraint[2]) ? "poss.viol" : "poss.sat";
		case "precedence":
			int b = events.indexOf(constraint[2]);
			return b >= 0 && (a < 0 || b < a) ? "viol" : a >= 0 ? "sat" : "poss.sat";
		default:
			throw new IllegalArgumentException("Unknown Declare template: " + constraint[0]);
		}
	}
}
