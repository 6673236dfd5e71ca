/*
 * Consumes XES-encoded event messages from RabbitMQ, runs each one through an online Declare
 * analyzer and publishes a summary of constraint states to a reply queue. handleDelivery parses
 * the body, passes the log to the analyzer, folds the returned fluents into currentEvents and
 * sends the formatted string. The map lives as long as the consumer, so each reply carries every
 * fluent seen so far, not only the latest event's.
 */
package ee.ut.cs.rum.onlinedeclareanalyzer.messaging;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import ee.ut.cs.rum.onlinedeclareanalyzer.plugin.v2.Activator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.deckfour.xes.extension.std.XConceptExtension;
import org.deckfour.xes.in.XesXmlParser;
import org.deckfour.xes.model.XLog;
import org.processmining.onlinedeclareanalyzer.plugins.OnlineDeclareAnalyzerPlugin;

public class EventManager extends DefaultConsumer {
	private String producerName;
	private XesXmlParser parser = new XesXmlParser();
	/**
	 * Keyed by fluent text up to its last closing parenthesis; a later fluent with the same key
	 * replaces the old value, and entries are never removed.
	 */
	private Map<String, String> currentEvents = new HashMap<String, String>();
	private OnlineDeclareAnalyzerPlugin onlineDeclareAnalyzer;

	public EventManager(Channel channel, OnlineDeclareAnalyzerPlugin onlineDeclareAnalyzer, String producerName) {
		super(channel);
		this.onlineDeclareAnalyzer = onlineDeclareAnalyzer;
		this.producerName = producerName;
	}

	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body)
			throws IOException {
		String message = new String(body, "UTF-8");
		XLog incomingLog = convertMessageToLog(message);
		// Unparseable bodies were already logged in convertMessageToLog and are dropped without a
		// reply.
		if (incomingLog == null) {
			return;
		}
		
		// Only the first event of the first trace is read; an event named complete tells the
		// analyzer the trace has ended.
		String eventName = XConceptExtension.instance().extractName(incomingLog.iterator().next().iterator().next());
		boolean isLastEvent = isLastEvent(eventName);
		Activator.getLogger().info(eventName);
		Activator.getLogger().info(String.valueOf(isLastEvent));
		
		try {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Map<String, String> simpleResult = (Map) onlineDeclareAnalyzer.simple(incomingLog, "query", isLastEvent);
			String resultToSend = getDataToSend(simpleResult);
			publishResults(resultToSend);
			
			Activator.getLogger().info(resultToSend);
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			Activator.getLogger().error(exceptionAsString);
		}
	}

	private String getDataToSend(Map<String, String> simpleResult) {
		final String sep1 = "###";
		final String sep2 = ";;;";
		final String sep3 = "^^^";
		final String sep4 = "-";
		String traceID = simpleResult.get("traceID");
		String eventName = simpleResult.get("eventName");
		// Strips only one leading [ and one trailing ] from the fluent list.
		String fluents = simpleResult.get("fluents").replaceAll("^\\[|\\]$", "");
		String payload = simpleResult.get("payload");
		Activator.getLogger().info(payload);
		String delim = "mholds_for\\(status\\(";
		String[] events = splitEvents(fluents, delim);
		for (int i = 0; i < events.length; i++) {
			// Cuts at the last [ and drops the two characters before it; for a piece
			// c1,sat),[[1,inf]]), the last [ is at index 9, leaving c1,sat), which is also its
			// key.
			events[i] = events[i].substring(0, events[i].lastIndexOf("[") - 2);
			String key = events[i].substring(0, events[i].lastIndexOf(")") + 1);
			currentEvents.put(key, events[i] + sep3 + eventName + sep4 + payload);
		}
		
		// Produces traceID###eventName###v1;;;v2, each value being fluent^^^eventName-payload, in
		// HashMap order.
		return String.format("%s" + sep1 + "%s" + sep1 + "%s", traceID, eventName, String.join(sep2, currentEvents.values()));
	}

	private void publishResults(String message) throws IOException {
		Map<String,Object > args = new HashMap<>();
		args.put("x-expires", 60000);
		Channel channel = getChannel();
		// Redeclared on every publish; the queue is non-durable, non-exclusive, auto-deleted and
		// expires after 60000 ms unused.
		channel.queueDeclareNoWait(producerName, false, false, true, args);
		// The default exchange routes by queue name, so the message lands in the queue just
		// declared.
		channel.basicPublish("", producerName, null, message.getBytes("UTF-8"));
	}
	
	private XLog convertMessageToLog(String message) throws IOException {
		InputStream inputstream = new ByteArrayInputStream(message.getBytes("UTF-8"));
		List<XLog> incomingLog = null;
		try {
			incomingLog = parser.parse(inputstream);
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			String exceptionAsString = sw.toString();
			Activator.getLogger().error(exceptionAsString);
		}
		return incomingLog == null ? null : incomingLog.get(0);
	}
	
	private boolean isLastEvent(String eventName) {
		return eventName.equals("complete");
	}
	
	private String[] splitEvents(String input, String delim) {
		return input.replaceFirst("^" + delim, "").split(delim);
	}

}
