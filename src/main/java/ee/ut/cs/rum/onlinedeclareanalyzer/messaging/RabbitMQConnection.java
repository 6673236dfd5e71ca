/*
 * Keeps one lazily created RabbitMQ connection for the whole process, opened with
 * ConnectionFactory defaults on the first getConnection call and reused after; both methods are
 * synchronized, so concurrent first calls open only one.
 */
package ee.ut.cs.rum.onlinedeclareanalyzer.messaging;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import lombok.SneakyThrows;

public class RabbitMQConnection {
	private static RabbitMQConnection instance;
	private Connection connection;

	public static synchronized RabbitMQConnection getInstance() {
		if (instance == null) {
			instance = new RabbitMQConnection();
		}
		return instance;
	}

	@SneakyThrows
	public synchronized Connection getConnection() {
		if (connection == null) {
			connection = new ConnectionFactory().newConnection();
		}
		return connection;
	}
}
