// Stand-in for a Telligent community site's REST API (an outside site, not part of this project), as
// reached by TelligentManager, TelligentRepliesUtility and DirectMessagingUser at
// <telligentprofiles.siteUrl>api.ashx/v2/... It keeps what is posted, in memory:
//   POST <collection>.json (form fields)              -> new item {Id, fields..., Token}, 200 {"<Kind>": item}
//   GET  <collection>.json                            -> 200 {"Items": [...], "TotalCount": n}
//   POST <collection>/<id>.json + Rest-Method: DELETE -> item removed: 200 {}, or 404 when not kept
// e.g. forums/<forumId>/threads, forums/threads/<threadId>/replies, blogs/<blogId>/posts,
// wikis/<wikiId>/pages, conversations, conversations/<id>/messages. Every call but GET needs a
// Rest-User-Token header (401 without). GET /requests lists every call received
// ({method, path, token, fields}), for checking what the server sent. Runs until killed.
//
//   java -cp <classpath with org.json> stubs/telligent/TelligentStub.java [port]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class TelligentStub
{
	static final String API = "/api.ashx/v2/";
	static final Map<String, JSONArray> collections = new HashMap<String, JSONArray>();
	static final JSONArray requests = new JSONArray();
	static final AtomicLong nextId = new AtomicLong( 1000 );

	public static void main( String[] args ) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8099;
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		server.createContext( "/", TelligentStub::handle );
		server.start();
		System.out.println( "TelligentStub listening on 127.0.0.1:" + port );
	}

	static synchronized void handle( HttpExchange exchange )
	{
		int status = 200;
		JSONObject answer = new JSONObject();
		try
		{
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestHeaders().getFirst( "Rest-Method" );
			if ( method == null )
				method = exchange.getRequestMethod();
			String token = exchange.getRequestHeaders().getFirst( "Rest-User-Token" );
			JSONObject fields = form( new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ) );

			if ( path.equals( "/requests" ) )
				answer.put( "Items", requests );
			else if ( !path.startsWith( API ) || !path.endsWith( ".json" ) )
				status = 404;
			else if ( ( token == null || token.isEmpty() ) && !method.equalsIgnoreCase( "GET" ) )
				status = 401;
			else
			{
				requests.put( new JSONObject().put( "method", method ).put( "path", path ).put( "token", token ).put( "fields", fields ) );
				String resource = path.substring( API.length(), path.length() - ".json".length() );
				if ( method.equalsIgnoreCase( "GET" ) )
				{
					// Every kept item comes back in one answer and the query string is never read,
					// so PageSize and PageIndex change nothing here, unlike Telligent, which
					// returns one page of items while TotalCount counts them all.
					JSONArray items = collections.getOrDefault( resource, new JSONArray() );
					answer.put( "Items", items ).put( "TotalCount", items.length() );
				}
				else if ( method.equalsIgnoreCase( "DELETE" ) )
					status = delete( resource ) ? 200 : 404;
				else if ( method.equalsIgnoreCase( "POST" ) )
				{
					JSONObject item = new JSONObject( fields.toString() ).put( "Id", nextId.incrementAndGet() ).put( "Token", token );
					collections.computeIfAbsent( resource, k -> new JSONArray() ).put( item );
					answer.put( kind( resource ), item );
				}
				else
					status = 405;
			}
		}
		catch ( Exception e )
		{
			status = 500;
			answer.put( "Errors", new JSONArray().put( String.valueOf( e ) ) );
		}
		try
		{
			byte[] body = answer.toString().getBytes( StandardCharsets.UTF_8 );
			exchange.getResponseHeaders().set( "Content-Type", "application/json; charset=UTF-8" );
			exchange.sendResponseHeaders( status, body.length );
			try ( OutputStream out = exchange.getResponseBody() )
			{
				out.write( body );
			}
		}
		catch ( Exception e )
		{
			System.err.println( "TelligentStub: " + e );
		}
		exchange.close();
	}

	/** Removes <collection>/<id> from its collection; false when it is not kept. */
	static boolean delete( String resource )
	{
		int slash = resource.lastIndexOf( '/' );
		JSONArray items = slash < 0 ? null : collections.get( resource.substring( 0, slash ) );
		collections.remove( resource );
		for ( int i = 0; items != null && i < items.length(); i++ )
			if ( String.valueOf( items.getJSONObject( i ).get( "Id" ) ).equals( resource.substring( slash + 1 ) ) )
			{
				items.remove( i );
				return true;
			}
		return false;
	}

	/** Name of the object in a create answer, from the collection name: threads -> Thread. */
	static String kind( String resource )
	{
		String last = resource.substring( resource.lastIndexOf( '/' ) + 1 );
		switch ( last )
		{
		case "replies":
			return "Reply";
		case "posts":
			return "BlogPost";
		case "pages":
			return "WikiPage";
		case "messages":
			return "ConversationMessage";
		default:
			return Character.toUpperCase( last.charAt( 0 ) ) + last.substring( 1, last.length() - ( last.endsWith( "s" ) ? 1 : 0 ) );
		}
	}

	static JSONObject form( String body )
	{
		JSONObject fields = new JSONObject();
		for ( String pair : body.isEmpty() ? new String[0] : body.split( "&" ) )
		{
			int eq = pair.indexOf( '=' );
			String name = URLDecoder.decode( eq < 0 ? pair : pair.substring( 0, eq ), StandardCharsets.UTF_8 );
			fields.put( name, eq < 0 ? "" : URLDecoder.decode( pair.substring( eq + 1 ), StandardCharsets.UTF_8 ) );
		}
		return fields;
	}
}
