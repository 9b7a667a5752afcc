package org.core.kernel;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Publish/subscribe over a RabbitMQ broker: each name is a non-durable fanout exchange. Callers
 * build a new driver for every call, so the connection and the running pushes are kept per process.
 * The broker is read from the optional file messagebus.properties (host, port, user, password) in
 * the folder given as path, relative to the working directory; without it localhost:5672 guest/guest.
 */
public class MessageBusDriver
{
	/**
	 * Shared by all drivers. The first path used to connect wins, and later drivers with another
	 * path reuse this connection.
	 */
	private static Connection connection = null;
	private static Map<String, Channel> pushes = new ConcurrentHashMap<String, Channel>();

	private String path;

	public MessageBusDriver()
	{
		this( "bin" );
	}

	public MessageBusDriver( String path )
	{
		this.path = path;
	}

	/**
	 * Opens the process connection on first use, from the settings found in this driver's path.
	 */
	private static synchronized Connection getConnection( String path ) throws Exception
	{
		LoggerI log = Log5jImp.getInstance();

		if ( connection != null )
			return connection;

		Properties properties = new Properties();
		File file = new File( path, "messagebus.properties" );
		if ( file.exists() )
		{
			FileInputStream in = new FileInputStream( file );
			try
			{
				properties.load( in );
			} finally {
				in.close();
			}
		}

		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost( properties.getProperty( "host", "localhost" ) );
		// Each setting falls back on its own. A port that is not a number throws
		// NumberFormatException.
		factory.setPort( Integer.parseInt( properties.getProperty( "port", "5672" ) ) );
		factory.setUsername( properties.getProperty( "user", "guest" ) );
		factory.setPassword( properties.getProperty( "password", "guest" ) );

		log.debug( "MessageBusDriver:: connecting to [%s:%s]", factory.getHost(), factory.getPort() );
		connection = factory.newConnection();
		return connection;
	}

	public PubSub PubSub()
	{
		return new PubSub();
	}

	public class PubSub
	{
		public Broadcast Broadcast()
		{
			return new Broadcast();
		}
	}

	public class Broadcast
	{
		public NonDurables NonDurables()
		{
			return new NonDurables();
		}
	}

	/**
	 * Messages go only to the queues bound at the time they are sent; nothing is kept for later.
	 */
	public class NonDurables
	{
		/**
		 * Binds a new server-named, exclusive, auto-delete queue to the exchange and puts each
		 * delivered body into the sink. Returns the id to give to stopPush.
		 */
		public String startPush( String exchange, BlockingQueue<byte[]> sink ) throws Exception
		{
			Channel channel = getConnection( path ).createChannel();
			// Redeclaring an existing fanout exchange with the same arguments is a no-op, so every
			// subscriber and sender can declare it.
			channel.exchangeDeclare( exchange, BuiltinExchangeType.FANOUT, false );
			String queue = channel.queueDeclare().getQueue();
			channel.queueBind( queue, exchange, "" );

			// Auto-ack: each message is acknowledged on delivery. offer drops the body when the
			// sink is full. The empty cancel callback leaves the channel in pushes until stopPush.
			String id = channel.basicConsume( queue, true, ( tag, delivery ) -> sink.offer( delivery.getBody() ), tag -> {} );
			pushes.put( id, channel );
			return id;
		}

		/**
		 * Closing the push channel cancels the consumer and the broker deletes its queue.
		 */
		public void stopPush( String id ) throws Exception
		{
			// An unknown or already stopped id is ignored.
			Channel channel = pushes.remove( id );
			if ( channel != null )
				channel.close();
		}

		public void basicSend( String exchange, byte[] body ) throws Exception
		{
			// A fresh channel per send, closed afterwards. Declaring the exchange lets a send come
			// before any subscriber; with no queue bound, the message is dropped.
			Channel channel = getConnection( path ).createChannel();
			try
			{
				channel.exchangeDeclare( exchange, BuiltinExchangeType.FANOUT, false );
				channel.basicPublish( exchange, "", null, body );
			} finally {
				channel.close();
			}
		}
	}
}
