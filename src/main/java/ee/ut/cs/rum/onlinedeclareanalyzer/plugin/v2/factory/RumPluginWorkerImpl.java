/*
 * Sets up the online Declare analysis service: runWork reads a JSON configuration, loads the model
 * file into a new analyzer, then attaches an EventManager consumer to a queue or a fanout
 * exchange, chosen by messagingType. The input name and the random reply-queue name are written to
 * messaging_name.txt in the output directory so the event producer and the visualiser can find
 * them.
 */
package ee.ut.cs.rum.onlinedeclareanalyzer.plugin.v2.factory;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.Consumer;

import ee.ut.cs.rum.onlinedeclareanalyzer.messaging.EventManager;
import ee.ut.cs.rum.onlinedeclareanalyzer.messaging.RabbitMQConnection;
import ee.ut.cs.rum.onlinedeclareanalyzer.plugin.v2.Activator;
import ee.ut.cs.rum.onlinedeclareanalyzer.plugin.v2.util.Util;
import ee.ut.cs.rum.plugins.development.interfaces.factory.RumPluginWorker;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import lombok.SneakyThrows;

import org.processmining.onlinedeclareanalyzer.plugins.OnlineDeclareAnalyzerPlugin;

public class RumPluginWorkerImpl implements RumPluginWorker {

	private String modelPath;
	private String messagingType;
	private String messagingName;
	private OnlineDeclareAnalyzerPlugin onlineDeclareAnalyzer = null;
	Connection connection;
	int i = 0;
	@SuppressWarnings("unchecked")
	@Override
	@SneakyThrows
	public int runWork(String configuration, File outputParent) {
		Activator.getLogger().info("OnlineDeclareAnalyzerPlugin processing started...");
		File messagingNameOutput = new File(outputParent, "messaging_name.txt");
		Gson gson= new Gson();
		Map<String, String> configurationValues = new HashMap<String, String>();
		Type mapType = new TypeToken<Map<String, String>>(){}.getType();
		// Expects a flat JSON object of strings with keys modelPath, messagingType and
		// messagingName.
		configurationValues = gson.fromJson(configuration, mapType);
		modelPath = configurationValues.get("modelPath");
		messagingType = configurationValues.get("messagingType");
		messagingName = configurationValues.get("messagingName");
		onlineDeclareAnalyzer = new OnlineDeclareAnalyzerPlugin();
		String model = Util.readFile(modelPath);
		try {
			Vector<String> weights = new Vector<>();
			weights.add("1");
			// The model is given a single weight of 1.
			onlineDeclareAnalyzer.accept(model, weights, 5);
			// Both names start as random UUIDs; the producer name stays random and becomes the
			// reply queue every EventManager publishes to.
			String consumerName = UUID.randomUUID().toString();
			String producerName = UUID.randomUUID().toString();
			// Any other messagingType selects exchange mode; an empty messagingName creates a new
			// exchange under the UUID, a non-empty one attaches to that exchange.
			if (messagingType.equals("queue")) {
				consumerName = messagingName.isEmpty() ? consumerName : messagingName;
				startQueue(consumerName, producerName);
			}
			else {
				if (messagingName.isEmpty()) {
					startExchange(consumerName, producerName);
				}
				else {
					consumerName = messagingName;
					startExchangeConsumer(consumerName, producerName);
				}
			}
			Activator.getLogger().info("OnlineDeclareAnalyzerPlugin Registered");
			Activator.getLogger().info("OnlineDeclareAnalyzerPlugin Saving...");
			try (PrintWriter out = new PrintWriter(messagingNameOutput)) 
			{
				out.println("Queue/Exchange name for the log replayer - " + consumerName);
				out.println("Queue name for the visualiser - " + producerName);
			}
		} catch (Exception e) {
			Activator.getLogger().error(e.getMessage());
		}
		return 0;
	}
	
	private void startExchange(String exchangeName, String producerName) throws Exception
	{		
		try {
			Connection connection = RabbitMQConnection.getInstance().getConnection();
			Channel channel = connection.createChannel();
			// Closed right after declaring; the consumer gets a channel of its own.
			channel.exchangeDeclare(exchangeName, "fanout"); 
			channel.close();
			startExchangeConsumer(exchangeName, producerName);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}				
	}
	
	private void startExchangeConsumer(String exchangeName, String producerName) throws Exception
	{
		try {
			Connection connection = RabbitMQConnection.getInstance().getConnection();
			Channel channel = connection.createChannel();
			channel.exchangeDeclare(exchangeName, "fanout");
			// A server-named, exclusive, auto-deleted queue gives this consumer its own copy of
			// every message the fanout exchange delivers.
			String queueName = channel.queueDeclare().getQueue();
			channel.queueBind(queueName, exchangeName, "");
			Consumer consumer = new EventManager(channel, onlineDeclareAnalyzer, producerName);
			// Auto-acknowledge: messages count as delivered once handed to EventManager, even if
			// handling fails.
			channel.basicConsume(queueName, true, consumer);
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		
	}
	
	private void startQueue(String queueName, String producerName) throws Exception {
		Map<String,Object > args = new HashMap<>();
		args.put("x-expires", 60000);
		Connection connection = RabbitMQConnection.getInstance().getConnection();
		Channel channel = connection.createChannel();
		Consumer consumer = new EventManager(channel, onlineDeclareAnalyzer, producerName);
		// Non-durable, non-exclusive, auto-deleted, and removed by the broker after 60000 ms
		// unused.
		channel.queueDeclare(queueName, false, false, true, args);
		channel.basicConsume(queueName, true, consumer);
	}
	
}
