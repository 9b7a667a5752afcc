// Stand-in for the ACD engine and the RightNow chat server, the outside programs that talk to the
// server over RabbitMQ (not part of this project). For one tenant it prints every message the
// server publishes on five9.ACDRequests_<tenant> and five9.RN_CHATSERVER_90.<tenant>, and publishes
// on five9.AgentRequests_<tenant> the JSON given on the command line, then each line read from
// standard input. Runs until killed. Broker: localhost:5672 guest/guest, or -Damqp.uri=amqp://...
//
//   java -cp <classpath with amqp-client> stubs/acd/AcdStub.java <tenant> ['<json>']

import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AcdStub
{
	public static void main( String[] args ) throws Exception
	{
		String tenant = args[0];
		ConnectionFactory factory = new ConnectionFactory();
		if ( System.getProperty( "amqp.uri" ) != null )
			factory.setUri( System.getProperty( "amqp.uri" ) );
		Connection connection = factory.newConnection();

		for ( String exchange : new String[] { "five9.ACDRequests_" + tenant, "five9.RN_CHATSERVER_90." + tenant } )
		{
			Channel channel = connection.createChannel();
			channel.exchangeDeclare( exchange, BuiltinExchangeType.FANOUT, false );
			String queue = channel.queueDeclare().getQueue();
			channel.queueBind( queue, exchange, "" );
			channel.basicConsume( queue, true, ( tag, delivery ) ->
				System.out.println( exchange + " " + new String( delivery.getBody() ) ), tag -> {} );
		}
		System.out.println( "listening for tenant " + tenant );

		String agentRequests = "five9.AgentRequests_" + tenant;
		Channel out = connection.createChannel();
		out.exchangeDeclare( agentRequests, BuiltinExchangeType.FANOUT, false );
		if ( args.length > 1 )
			send( out, agentRequests, args[1] );

		BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
		for ( String line; ( line = in.readLine() ) != null; )
		{
			if ( line.isBlank() == false )
				send( out, agentRequests, line );
		}
	}

	private static void send( Channel out, String exchange, String json ) throws Exception
	{
		out.basicPublish( exchange, "", null, json.getBytes() );
		System.out.println( "sent " + exchange + " " + json );
	}
}
