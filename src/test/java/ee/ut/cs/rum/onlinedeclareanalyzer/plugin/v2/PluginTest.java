/*
 * Integration tests that need a live RabbitMQ broker at ConnectionFactory defaults: each run
 * configures the worker from JSON, publishes small XES logs to the replayer queue or exchange it
 * names, and checks the lines streamed back on the visualiser queue.
 */
package ee.ut.cs.rum.onlinedeclareanalyzer.plugin.v2;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;

import ee.ut.cs.rum.onlinedeclareanalyzer.plugin.v2.factory.RumPluginWorkerImpl;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;

public class PluginTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Filled by the client's consumer callback thread and drained by the test thread, which a
	 * blocking queue allows without extra locking.
	 */
	private final BlockingQueue<String> results = new LinkedBlockingQueue<>();
	private Channel channel;

	@Before
	public void startBundle() throws Exception {
		new Activator().start(null);
		channel = new ConnectionFactory().newConnection().createChannel();
	}

	@Test
	public void bundleKeepsContextUntilStopped() throws Exception {
		// A proxy that answers every BundleContext call with null is enough, since the test only
		// checks that start keeps this exact object and stop clears it.
		BundleContext context = (BundleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BundleContext.class }, (proxy, method, args) -> null);
		Activator activator = new Activator();
		activator.start(context);
		assertSame(context, Activator.getContext());
		assertEquals("ee.ut.cs.rum.virgoConsole", Activator.getLogger().getName());
		activator.stop(context);
		assertNull(Activator.getContext());
	}

	@Test
	public void queueModeReportsStatesOfEachEvent() throws Exception {
		String queue = "events-" + UUID.randomUUID();
		String[] names = runWork("queue", queue);
		assertEquals(queue, names[0]);
		// The next assertion expects event a's line first, so this non-XML body yields no result
		// and does not stop consumption.
		channel.basicPublish("", queue, null, "not xml".getBytes(UTF_8));
		publish("", queue, "a", "<string key=\"org:resource\" value=\"ann\"/>");
		publish("", queue, "b", "");
		publish("", queue, "complete", "");
		// Format is traceID###event### then ;;;-separated constraint),state)^^^event-payload
		// entries; after a alone, init(a) is sat while response(a,b) and existence(b) are possibly
		// violated.
		assertEquals("t1###a###existence(b),poss.viol)^^^a-org:resource=ann;;;response(a,b),poss.viol)^^^a-org:resource=ann;;;init(a),sat)^^^a-org:resource=ann", results.poll(10, SECONDS));
		assertEquals("t1###b###existence(b),poss.viol)^^^a-org:resource=ann;;;response(a,b),poss.sat)^^^b-;;;"
				+ "response(a,b),poss.viol)^^^a-org:resource=ann;;;init(a),sat)^^^b-;;;existence(b),sat)^^^b-", results.poll(10, SECONDS));
		// After the complete event, response(a,b) is reported as plain sat rather than poss.sat.
		assertEquals("t1###complete###response(a,b),sat)^^^complete-;;;existence(b),poss.viol)^^^a-org:resource=ann;;;response(a,b),poss.sat)^^^b-;;;"
				+ "response(a,b),poss.viol)^^^a-org:resource=ann;;;init(a),sat)^^^complete-;;;existence(b),sat)^^^complete-", results.poll(10, SECONDS));
	}

	@Test
	public void queueModeWithoutNameConsumesNewQueue() throws Exception {
		String[] names = runWork("queue", "");
		UUID.fromString(names[0]);
		// a burst beyond the client's 1000 buffered deliveries and 2047 channels
		for (int i = 0; i < 2100; i++) {
			publish("", names[0], "b", "");
		}
		for (int i = 0; i < 2100; i++) {
			// Trace b alone never changes a state, so all 2100 lines match; poll returns null
			// after 10 seconds, so a lost delivery fails here instead of hanging.
			assertEquals("t1###b###init(a),viol)^^^b-;;;response(a,b),poss.sat)^^^b-;;;existence(b),sat)^^^b-", results.poll(10, SECONDS));
		}
	}

	@Test
	public void exchangeModeMakesOrJoinsFanoutExchange() throws Exception {
		String[] names = runWork("exchange", "");
		UUID.fromString(names[0]);
		// A fanout exchange ignores the routing key, so the empty key still delivers the event to
		// the worker.
		publish(names[0], "", "a", "");
		assertEquals("t1###a###existence(b),poss.viol)^^^a-;;;response(a,b),poss.viol)^^^a-;;;init(a),sat)^^^a-", results.poll(10, SECONDS));
		String exchange = "events-" + UUID.randomUUID();
		names = runWork("exchange", exchange);
		assertEquals(exchange, names[0]);
		publish(exchange, "", "c", "");
		// This second worker starts t1 afresh: having seen only c, init(a) is violated and
		// existence(b) is still possibly violated.
		assertEquals("t1###c###init(a),viol)^^^c-;;;response(a,b),poss.sat)^^^c-;;;existence(b),poss.viol)^^^c-", results.poll(10, SECONDS));
	}

	/**
	 * Consumption starts before any event is published, so no result is missed; returns the
	 * replayer queue or exchange name, then the visualiser queue name.
	 */
	private String[] runWork(String messagingType, String messagingName) throws Exception {
		File model = folder.newFile();
		Files.write(model.toPath(), "init(a)\nresponse(a,b)\nexistence(b)\n".getBytes(UTF_8));
		String configuration = String.format("{\"modelPath\": \"%s\", \"messagingType\": \"%s\", \"messagingName\": \"%s\"}",
				model, messagingType, messagingName);
		assertEquals(0, new RumPluginWorkerImpl().runWork(configuration, folder.getRoot()));
		List<String> lines = Files.readAllLines(new File(folder.getRoot(), "messaging_name.txt").toPath());
		String visualiser = lines.get(1).replace("Queue name for the visualiser - ", "");
		// If the queue already exists, these durable, exclusive, auto-delete and x-expires
		// settings must equal its own or the broker rejects the declare and closes the channel;
		// x-expires drops it after 60 idle seconds.
		channel.queueDeclare(visualiser, false, false, true, Collections.singletonMap("x-expires", 60000));
		channel.basicConsume(visualiser, true, (tag, message) -> results.add(new String(message.getBody(), UTF_8)), tag -> { });
		return new String[] { lines.get(0).replace("Queue/Exchange name for the log replayer - ", ""), visualiser };
	}

	private void publish(String exchange, String queue, String event, String attributes) throws Exception {
		// Builds trace t1 with one event named by event and inserts attributes verbatim as extra
		// child elements; the empty exchange is the default one, routing to the queue named queue.
		channel.basicPublish(exchange, queue, null, ("<log><trace><string key=\"concept:name\" value=\"t1\"/><event>"
				+ "<string key=\"concept:name\" value=\"" + event + "\"/>" + attributes + "</event></trace></log>").getBytes(UTF_8));
	}
}
