// Stand-in for the outside social networks the server talks to (not part of this project): the
// Facebook Graph API (graph.facebook.com), the Twitter REST API 1.1 (api.twitter.com) and Facebook
// chat over XMPP (chat.facebook.com:5222, SASL X-FACEBOOK-PLATFORM). It answers the calls the
// server makes through restfb, twitter4j and Smack from the pages, users, posts, comments,
// conversations and direct messages of a JSON data file, and keeps what the server sends
// (comments, feed posts, messages, tweets, follows) for a reader: GET /_stub/sent.
// POST /_stub/add with a JSON document shaped like the data file adds its entries.
//
//   java -cp <classpath with org.json> stubs/social/SocialStub.java <data.json> [proxyPort]
//
// The proxy port (default 8443) is an HTTP proxy: CONNECT graph.facebook.com:443 or api.twitter.com:443
// opens a TLS tunnel to this stand-in, with a certificate made by keytool at the first start; its
// trust store is <java.io.tmpdir>/social-stub/truststore.p12 (password changeit). Plain requests to
// the proxy port reach /_stub/*. XMPP listens on 127.0.0.1:5222: map chat.facebook.com to 127.0.0.1
// (stubs/social/hosts, given to the server's JVM as -Djdk.net.hosts.file).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class SocialStub
{
	static final Object lock = new Object();
	static JSONObject fb, tw;
	static final JSONArray sent = new JSONArray();
	static long nextId = System.currentTimeMillis();

	public static void main( String[] args ) throws Exception
	{
		fb = new JSONObject();
		tw = new JSONObject();
		add( new JSONObject( new String( Files.readAllBytes( new File( args[0] ).toPath() ), StandardCharsets.UTF_8 ) ) );
		int port = args.length > 1 ? Integer.parseInt( args[1] ) : 8443;

		File dir = new File( System.getProperty( "java.io.tmpdir" ), "social-stub" );
		SSLContext ssl = sslContext( dir );
		HttpsServer https = HttpsServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 50 );
		https.setHttpsConfigurator( new HttpsConfigurator( ssl ) );
		HttpServer http = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 50 );
		for ( HttpServer s : new HttpServer[] { https, http } )
		{
			s.createContext( "/", SocialStub::handle );
			s.setExecutor( java.util.concurrent.Executors.newCachedThreadPool() );
			s.start();
		}
		ServerSocket proxy = new ServerSocket( port, 50, InetAddress.getByName( "127.0.0.1" ) );
		thread( () -> { while ( true ) { Socket c = proxy.accept(); thread( () -> tunnel( c, https.getAddress().getPort(), http.getAddress().getPort() ) ); } } );
		try
		{
			ServerSocket xmpp = new ServerSocket( 5222, 50, InetAddress.getByName( "127.0.0.1" ) );
			thread( () -> { while ( true ) { Socket c = xmpp.accept(); thread( () -> xmpp( c ) ); } } );
		}
		catch ( IOException e )
		{
			System.out.println( "XMPP port 5222 not available: " + e );
		}
		System.out.println( "SocialStub ready: proxy 127.0.0.1:" + port + ", XMPP 127.0.0.1:5222, trust store " + new File( dir, "truststore.p12" ) );
	}

	interface Job { void run() throws Exception; }

	static void thread( Job job )
	{
		Thread t = new Thread( () -> { try { job.run(); } catch ( Exception e ) { } } );
		t.setDaemon( false );
		t.start();
	}

	/** Adds the entries of a document shaped like the data file; entries without a time get now. */
	static void add( JSONObject doc )
	{
		synchronized ( lock )
		{
			for ( String net : new String[] { "facebook", "twitter" } )
			{
				JSONObject in = doc.optJSONObject( net ), into = net.equals( "facebook" ) ? fb : tw;
				if ( in == null )
					continue;
				for ( String key : in.keySet() )
				{
					if ( !into.has( key ) )
						into.put( key, new JSONArray() );
					for ( Object o : in.getJSONArray( key ) )
					{
						if ( o instanceof JSONObject )
							stamp( (JSONObject) o, net );
						JSONObject old = key.equals( "conversations" ) ? find( into.getJSONArray( key ), "id", ( (JSONObject) o ).getString( "id" ) ) : null;
						if ( old == null )
							into.getJSONArray( key ).put( o );
						else
							for ( Object m : ( (JSONObject) o ).getJSONArray( "messages" ) )
								old.getJSONArray( "messages" ).put( m );
					}
				}
			}
		}
	}

	static void stamp( JSONObject o, String net )
	{
		if ( net.equals( "twitter" ) )
			o.put( "created_at", o.optString( "created_at", twitterTime( new Date() ) ) );
		else if ( o.has( "messages" ) )
			for ( Object m : o.getJSONArray( "messages" ) )
				stamp( (JSONObject) m, net );
		else
			o.put( "created_time", o.optString( "created_time", graphTime( new Date() ) ) );
	}

	static String graphTime( Date d )
	{
		SimpleDateFormat f = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US );
		f.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		return f.format( d );
	}

	static String twitterTime( Date d )
	{
		SimpleDateFormat f = new SimpleDateFormat( "EEE MMM dd HH:mm:ss Z yyyy", Locale.US );
		f.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		return f.format( d );
	}

	static long epoch( String graphTime ) throws Exception
	{
		return new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ssZ", Locale.US ).parse( graphTime ).getTime() / 1000;
	}

	static JSONObject find( JSONArray list, String key, String value )
	{
		if ( list != null && value != null )
			for ( Object o : list )
				if ( value.equalsIgnoreCase( ( (JSONObject) o ).optString( key ) ) )
					return (JSONObject) o;
		return null;
	}

	static List<JSONObject> all( JSONObject net, String key )
	{
		List<JSONObject> l = new ArrayList<>();
		for ( Object o : net.optJSONArray( key ) == null ? new JSONArray() : net.getJSONArray( key ) )
			l.add( (JSONObject) o );
		return l;
	}

	// ---- HTTP ----

	static void handle( HttpExchange ex ) throws IOException
	{
		int status = 200;
		Object out;
		try
		{
			String body = new String( ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
			Map<String, String> p = form( ex.getRequestURI().getRawQuery() );
			p.putAll( form( body ) );
			String host = String.valueOf( ex.getRequestHeaders().getFirst( "Host" ) ).replaceAll( ":.*", "" );
			String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
			synchronized ( lock )
			{
				if ( path.startsWith( "/_stub/" ) )
				{
					if ( path.equals( "/_stub/add" ) )
						add( new JSONObject( body ) );
					out = new JSONObject().put( "sent", sent );
				}
				else if ( host.equals( "api.twitter.com" ) )
					out = twitter( method, path.replaceFirst( "^/1\\.1/", "" ), p, ex.getRequestHeaders().getFirst( "Authorization" ) );
				else
					out = graph( method, path.replaceFirst( "^/v[0-9.]+/", "" ).replaceFirst( "^/", "" ), p );
			}
		}
		catch ( Reply r )
		{
			status = r.status;
			out = r.body;
		}
		catch ( Exception e )
		{
			status = 500;
			out = new JSONObject().put( "error", new JSONObject().put( "message", String.valueOf( e ) ) );
		}
		System.out.println( ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst( "Host" ) + ex.getRequestURI().getPath() + " -> " + status );
		byte[] bytes = out.toString().getBytes( StandardCharsets.UTF_8 );
		ex.getResponseHeaders().set( "Content-Type", "application/json; charset=UTF-8" );
		ex.sendResponseHeaders( status, bytes.length );
		ex.getResponseBody().write( bytes );
		ex.close();
	}

	static class Reply extends RuntimeException
	{
		final int status;
		final Object body;

		Reply( int status, Object body )
		{
			this.status = status;
			this.body = body;
		}
	}

	static Map<String, String> form( String s ) throws Exception
	{
		Map<String, String> m = new HashMap<>();
		if ( s != null && !s.isEmpty() && !s.startsWith( "{" ) )
			for ( String kv : s.split( "&" ) )
			{
				int i = kv.indexOf( '=' );
				if ( i > 0 )
					m.put( URLDecoder.decode( kv.substring( 0, i ), "UTF-8" ), URLDecoder.decode( kv.substring( i + 1 ), "UTF-8" ) );
			}
		return m;
	}

	static JSONObject record( String network, String kind, String from, String to, String text )
	{
		JSONObject o = new JSONObject().put( "id", String.valueOf( nextId++ ) ).put( "network", network ).put( "kind", kind )
				.put( "from", from ).put( "to", to ).put( "message", text ).put( "time", System.currentTimeMillis() / 1000 );
		sent.put( o );
		System.out.println( "SENT " + o );
		return o;
	}

	// ---- Graph API ----

	static Reply graphError( int code, String message )
	{
		return new Reply( 400, new JSONObject().put( "error", new JSONObject().put( "message", message )
				.put( "type", code == 190 ? "OAuthException" : "GraphMethodException" ).put( "code", code ) ) );
	}

	static Object graph( String method, String path, Map<String, String> p ) throws Exception
	{
		String token = p.get( "access_token" );
		JSONObject me = find( fb.optJSONArray( "users" ), "token", token );
		if ( me == null )
			throw graphError( 190, "Invalid OAuth access token." );
		String[] parts = path.split( "/" );
		String id = parts[0].equals( "me" ) ? me.getString( "id" ) : parts[0], edge = parts.length > 1 ? parts[1] : "";
		if ( method.equals( "POST" ) )
		{
			boolean exists = edge.equals( "messages" ) ? find( fb.optJSONArray( "conversations" ), "id", id ) != null
					: edge.equals( "comments" ) ? post( id ) != null || find( fb.optJSONArray( "comments" ), "id", id ) != null
					: edge.equals( "feed" ) && user( id ) != null;
			if ( !exists )
				throw graphError( 100, "Unsupported post request. Object with ID '" + id + "' does not exist" );
			return new JSONObject().put( "id", record( "facebook", edge, me.getString( "id" ), id, p.get( "message" ) ).getString( "id" ) );
		}
		List<JSONObject> data = new ArrayList<>();
		if ( edge.equals( "conversations" ) )
		{
			for ( JSONObject c : all( fb, "conversations" ) )
				if ( c.optString( "page" ).equals( id ) )
					data.add( conversation( c ) );
			data.sort( ( a, b ) -> b.getString( "updated_time" ).compareTo( a.getString( "updated_time" ) ) );
		}
		else if ( edge.equals( "feed" ) )
		{
			JSONObject page = user( id );
			long since = Long.parseLong( p.getOrDefault( "since", "0" ) );
			for ( JSONObject o : all( fb, "posts" ) )
				if ( page != null && page.getString( "id" ).equals( o.optString( "to" ) ) && epoch( o.getString( "created_time" ) ) >= since )
					data.add( render( o ) );
			data.sort( ( a, b ) -> b.getString( "created_time" ).compareTo( a.getString( "created_time" ) ) );
			int offset = Integer.parseInt( p.getOrDefault( "offset", "0" ) ), limit = Integer.parseInt( p.getOrDefault( "limit", "25" ) );
			data = data.subList( Math.min( offset, data.size() ), Math.min( offset + limit, data.size() ) );
		}
		else if ( edge.equals( "comments" ) )
		{
			JSONObject post = post( id );
			for ( JSONObject o : all( fb, "comments" ) )
				if ( post != null && post.getString( "id" ).equals( o.optString( "post" ) ) )
					data.add( render( o ) );
		}
		else if ( edge.equals( "picture" ) )
			return new JSONObject().put( "data", new JSONObject().put( "url", "https://graph.facebook.com/" + id + "/picture.jpg" ).put( "is_silhouette", false ) );
		else if ( edge.isEmpty() )
		{
			JSONObject o = user( id );
			if ( o != null )
				return new JSONObject( o, JSONObject.getNames( o ) ).put( "token", (Object) null );
			for ( String key : new String[] { "posts", "comments" } )
				if ( ( o = find( fb.optJSONArray( key ), "id", id ) ) != null )
					return render( o );
			for ( JSONObject c : all( fb, "conversations" ) )
			{
				if ( c.getString( "id" ).equals( id ) )
					return conversation( c );
				if ( ( o = find( c.getJSONArray( "messages" ), "id", id ) ) != null )
					return message( o, c );
			}
			throw graphError( 100, "Unsupported get request. Object with ID '" + id + "' does not exist" );
		}
		else
			throw graphError( 100, "Unknown path components: /" + edge );
		// paging is always empty here, so a client that follows next links stops after the first
		// page, whereas the Graph API adds a next link when more data exists.
		return new JSONObject().put( "data", new JSONArray( data ) ).put( "paging", new JSONObject() );
	}

	static JSONObject user( String idOrUsername )
	{
		JSONObject u = find( fb.optJSONArray( "users" ), "id", idOrUsername );
		return u != null ? u : find( fb.optJSONArray( "users" ), "username", idOrUsername );
	}

	/** A post by id, or by the part after "pageId_" as the server cuts it from a post URL. */
	static JSONObject post( String id )
	{
		for ( JSONObject o : all( fb, "posts" ) )
			if ( o.getString( "id" ).equals( id ) || o.getString( "id" ).endsWith( "_" + id ) )
				return o;
		return null;
	}

	static JSONObject named( String id )
	{
		JSONObject u = user( id );
		return new JSONObject().put( "id", id ).put( "name", u == null ? id : u.optString( "name" ) );
	}

	static JSONObject render( JSONObject o )
	{
		JSONObject r = new JSONObject( o, JSONObject.getNames( o ) );
		r.put( "from", named( o.getString( "from" ) ) ).remove( "to" );
		r.remove( "post" );
		r.put( "updated_time", o.getString( "created_time" ) );
		return r;
	}

	static JSONObject message( JSONObject m, JSONObject conversation )
	{
		JSONObject r = render( m );
		r.put( "to", new JSONObject().put( "data", new JSONArray().put( named( conversation.getString( "page" ) ) ) ) );
		r.put( "attachments", new JSONObject().put( "data", m.optJSONArray( "attachments" ) == null ? new JSONArray() : m.getJSONArray( "attachments" ) ) );
		return r;
	}

	static JSONObject conversation( JSONObject c )
	{
		List<JSONObject> messages = new ArrayList<>();
		JSONArray people = new JSONArray().put( named( c.getString( "page" ) ) );
		for ( Object m : c.getJSONArray( "messages" ) )
		{
			messages.add( message( (JSONObject) m, c ) );
			if ( !people.toString().contains( "\"" + ( (JSONObject) m ).getString( "from" ) + "\"" ) )
				people.put( named( ( (JSONObject) m ).getString( "from" ) ) );
		}
		messages.sort( ( a, b ) -> b.getString( "created_time" ).compareTo( a.getString( "created_time" ) ) );
		return new JSONObject().put( "id", c.getString( "id" ) ).put( "link", "/" + c.getString( "page" ) + "/inbox" )
				.put( "updated_time", messages.isEmpty() ? graphTime( new Date( 0 ) ) : messages.get( 0 ).getString( "created_time" ) )
				.put( "messages", new JSONObject().put( "data", new JSONArray( messages ) ) )
				.put( "participants", new JSONObject().put( "data", people ) );
	}

	// ---- Twitter REST 1.1 ----

	static Reply twitterError( int status, int code, String message )
	{
		return new Reply( status, new JSONObject().put( "errors", new JSONArray().put( new JSONObject().put( "code", code ).put( "message", message ) ) ) );
	}

	static Object twitter( String method, String path, Map<String, String> p, String authorization ) throws Exception
	{
		// Only the oauth_token is read from the Authorization header and the OAuth signature is
		// never checked, unlike Twitter, which refuses a request whose signature does not match.
		Matcher t = Pattern.compile( "oauth_token=\"([^\"]*)\"" ).matcher( String.valueOf( authorization ) );
		JSONObject me = t.find() ? find( tw.optJSONArray( "users" ), "token", URLDecoder.decode( t.group( 1 ), "UTF-8" ) ) : null;
		if ( me == null )
			throw twitterError( 401, 89, "Invalid or expired token." );
		String name = me.getString( "screen_name" );
		JSONObject target = p.containsKey( "user_id" ) ? find( tw.optJSONArray( "users" ), "id", p.get( "user_id" ) )
				: find( tw.optJSONArray( "users" ), "screen_name", p.get( "screen_name" ) );
		switch ( method + " " + path )
		{
			case "GET direct_messages.json":
				JSONArray list = new JSONArray();
				for ( JSONObject dm : all( tw, "direct_messages" ) )
					if ( dm.getString( "to" ).equalsIgnoreCase( name ) )
						list.put( directMessage( dm ) );
				return list;
			case "GET account/verify_credentials.json":
				return twitterUser( me );
			case "GET users/show.json":
				if ( target == null )
					throw twitterError( 404, 50, "User not found." );
				return twitterUser( target );
			case "GET friendships/show.json":
				JSONObject source = find( tw.optJSONArray( "users" ), "id", p.get( "source_id" ) ), other = find( tw.optJSONArray( "users" ), "id", p.get( "target_id" ) );
				if ( source == null || other == null )
					throw twitterError( 404, 50, "User not found." );
				boolean follows = follows( source, other ), followed = follows( other, source );
				return new JSONObject().put( "relationship", new JSONObject()
						.put( "source", side( source ).put( "following", follows ).put( "followed_by", followed ) )
						.put( "target", side( other ).put( "following", followed ).put( "followed_by", follows ) ) );
			case "POST statuses/update.json":
				JSONObject status = record( "twitter", "tweet", name, p.get( "in_reply_to_status_id" ), p.get( "status" ) );
				// The returned tweet has no in_reply_to_status_id even when one was given, unlike
				// Twitter, whose tweet objects carry that field.
				return new JSONObject().put( "id", Long.parseLong( status.getString( "id" ) ) ).put( "id_str", status.getString( "id" ) )
						.put( "text", p.get( "status" ) ).put( "created_at", twitterTime( new Date() ) ).put( "user", twitterUser( me ) )
						.put( "entities", entities() );
			case "POST direct_messages/new.json":
				if ( target == null )
					throw twitterError( 403, 150, "You cannot send messages to users who are not following you." );
				JSONObject dm = record( "twitter", "direct_message", name, target.getString( "screen_name" ), p.get( "text" ) );
				return directMessage( new JSONObject().put( "id", dm.getString( "id" ) ).put( "from", name )
						.put( "to", target.getString( "screen_name" ) ).put( "text", p.get( "text" ) ).put( "created_at", twitterTime( new Date() ) ) );
			case "POST friendships/create.json":
				if ( target == null )
					throw twitterError( 404, 108, "Cannot find specified user." );
				record( "twitter", "follow", name, target.getString( "screen_name" ), null );
				if ( !tw.has( "follows" ) )
					tw.put( "follows", new JSONArray() );
				tw.getJSONArray( "follows" ).put( new JSONArray().put( name ).put( target.getString( "screen_name" ) ) );
				return twitterUser( target );
			default:
				throw twitterError( 404, 34, "Sorry, that page does not exist." );
		}
	}

	static boolean follows( JSONObject a, JSONObject b )
	{
		String pair = new JSONArray().put( a.getString( "screen_name" ) ).put( b.getString( "screen_name" ) ).toString().toLowerCase();
		for ( Object f : tw.optJSONArray( "follows" ) == null ? new JSONArray() : tw.getJSONArray( "follows" ) )
			if ( f.toString().toLowerCase().equals( pair ) )
				return true;
		return false;
	}

	static JSONObject side( JSONObject user )
	{
		return new JSONObject().put( "id", user.getLong( "id" ) ).put( "id_str", user.get( "id" ).toString() ).put( "screen_name", user.getString( "screen_name" ) );
	}

	static JSONObject entities()
	{
		// Entities are always empty lists, even for text with hashtags, links or mentions, unlike
		// Twitter, which lists the ones it finds in the text.
		return new JSONObject().put( "hashtags", new JSONArray() ).put( "urls", new JSONArray() ).put( "user_mentions", new JSONArray() ).put( "symbols", new JSONArray() );
	}

	static JSONObject twitterUser( JSONObject u )
	{
		String image = "https://pbs.twimg.com/profile_images/" + u.get( "id" ) + "/normal.png";
		// created_at is the same fixed instant for every user, and the followers, friends and
		// statuses counts are always 0, unlike Twitter, which reports each account's own values.
		return new JSONObject().put( "id", u.getLong( "id" ) ).put( "id_str", u.get( "id" ).toString() ).put( "name", u.optString( "name" ) )
				.put( "screen_name", u.getString( "screen_name" ) ).put( "location", u.optString( "location" ) )
				.put( "description", u.optString( "description" ) ).put( "lang", u.optString( "lang", "en" ) )
				.put( "time_zone", u.optString( "time_zone", "UTC" ) ).put( "profile_image_url", image.replace( "https", "http" ) )
				.put( "profile_image_url_https", image ).put( "created_at", twitterTime( new Date( 1262304000000L ) ) )
				.put( "followers_count", 0 ).put( "friends_count", 0 ).put( "statuses_count", 0 ).put( "protected", false ).put( "verified", false );
	}

	static JSONObject directMessage( JSONObject dm )
	{
		JSONObject from = find( tw.optJSONArray( "users" ), "screen_name", dm.getString( "from" ) ), to = find( tw.optJSONArray( "users" ), "screen_name", dm.getString( "to" ) );
		return new JSONObject().put( "id", Long.parseLong( dm.get( "id" ).toString() ) ).put( "id_str", dm.get( "id" ).toString() )
				.put( "text", dm.getString( "text" ) ).put( "created_at", dm.getString( "created_at" ) ).put( "entities", entities() )
				.put( "sender", twitterUser( from ) ).put( "sender_id", from.getLong( "id" ) ).put( "sender_screen_name", from.getString( "screen_name" ) )
				.put( "recipient", twitterUser( to ) ).put( "recipient_id", to.getLong( "id" ) ).put( "recipient_screen_name", to.getString( "screen_name" ) );
	}

	// ---- proxy, TLS ----

	/** CONNECT host:443 is tunnelled to the HTTPS server, any other request to the plain one. */
	static void tunnel( Socket client, int httpsPort, int httpPort ) throws Exception
	{
		InputStream in = client.getInputStream();
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		while ( !head.toString( "ISO-8859-1" ).endsWith( "\r\n\r\n" ) )
		{
			int b = in.read();
			if ( b < 0 )
			{
				client.close();
				return;
			}
			head.write( b );
		}
		boolean connect = head.toString( "ISO-8859-1" ).startsWith( "CONNECT " );
		Socket server = new Socket( "127.0.0.1", connect ? httpsPort : httpPort );
		if ( connect )
			client.getOutputStream().write( "HTTP/1.1 200 Connection established\r\n\r\n".getBytes( StandardCharsets.ISO_8859_1 ) );
		else
			server.getOutputStream().write( head.toByteArray() );
		thread( () -> pipe( server.getInputStream(), client.getOutputStream(), client, server ) );
		pipe( in, server.getOutputStream(), client, server );
	}

	static void pipe( InputStream in, OutputStream out, Socket a, Socket b ) throws Exception
	{
		try
		{
			in.transferTo( out );
		}
		finally
		{
			a.close();
			b.close();
		}
	}

	static SSLContext sslContext( File dir ) throws Exception
	{
		File keys = new File( dir, "keystore.p12" ), trust = new File( dir, "truststore.p12" );
		char[] password = "changeit".toCharArray();
		if ( !trust.exists() )
		{
			dir.mkdirs();
			keys.delete();
			Process keytool = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/keytool" ).getPath(), "-genkeypair", "-keystore", keys.getPath(),
					"-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit", "-alias", "social", "-keyalg", "RSA", "-validity", "3650",
					"-dname", "CN=graph.facebook.com", "-ext", "SAN=dns:graph.facebook.com,dns:api.twitter.com,dns:chat.facebook.com" ).inheritIO().start();
			if ( keytool.waitFor() != 0 )
				throw new IOException( "keytool failed" );
			KeyStore k = KeyStore.getInstance( "PKCS12" ), t = KeyStore.getInstance( "PKCS12" );
			try ( InputStream in = new FileInputStream( keys ) ) { k.load( in, password ); }
			t.load( null, password );
			t.setCertificateEntry( "social", k.getCertificate( "social" ) );
			try ( OutputStream out = new FileOutputStream( trust ) ) { t.store( out, password ); }
		}
		KeyStore k = KeyStore.getInstance( "PKCS12" );
		try ( InputStream in = new FileInputStream( keys ) ) { k.load( in, password ); }
		KeyManagerFactory kmf = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
		kmf.init( k, password );
		SSLContext ssl = SSLContext.getInstance( "TLS" );
		ssl.init( kmf.getKeyManagers(), null, null );
		return ssl;
	}

	// ---- XMPP (Facebook chat) ----

	static final Pattern STANZA = Pattern.compile( "^\\s*(<\\?xml[^>]*\\?>\\s*)?(<stream:stream[^>]*>|</stream:stream>|<(\\w+)\\b[^>]*/>|<(\\w+)\\b[^>]*>.*?</\\4>)", Pattern.DOTALL );

	static void xmpp( Socket socket ) throws Exception
	{
		Reader in = new InputStreamReader( socket.getInputStream(), StandardCharsets.UTF_8 );
		Writer out = new OutputStreamWriter( socket.getOutputStream(), StandardCharsets.UTF_8 );
		StringBuilder buf = new StringBuilder();
		char[] chunk = new char[4096];
		String nonce = Long.toString( System.nanoTime() ), page = null;
		try ( socket )
		{
			while ( true )
			{
				Matcher m = STANZA.matcher( buf );
				if ( !m.find() )
				{
					int n = in.read( chunk );
					if ( n < 0 )
						return;
					buf.append( chunk, 0, n );
					continue;
				}
				String s = m.group( 2 );
				buf.delete( 0, m.end() );
				String reply = "";
				if ( s.startsWith( "<stream:stream" ) )
					reply = "<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='" + nonce
							+ "' from='chat.facebook.com' version='1.0'><stream:features>" + ( page == null
									? "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>X-FACEBOOK-PLATFORM</mechanism></mechanisms>"
									: "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>" ) + "</stream:features>";
				else if ( s.startsWith( "</stream:stream" ) )
				{
					out.write( "</stream:stream>" );
					out.flush();
					return;
				}
				else if ( s.startsWith( "<auth" ) )
					reply = "<challenge xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>" + Base64.getEncoder().encodeToString(
							( "version=1&method=auth.xmpp_login&nonce=" + nonce ).getBytes( StandardCharsets.UTF_8 ) ) + "</challenge>";
				else if ( s.startsWith( "<response" ) )
				{
					Map<String, String> p = form( new String( Base64.getMimeDecoder().decode( text( s ) ), StandardCharsets.UTF_8 ) );
					JSONObject user;
					synchronized ( lock )
					{
						user = find( fb.optJSONArray( "users" ), "token", p.get( "access_token" ) );
					}
					if ( user != null && nonce.equals( p.get( "nonce" ) ) && p.get( "api_key" ) != null )
					{
						page = user.getString( "id" );
						reply = "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>";
					}
					else
						reply = "<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>";
				}
				else if ( s.startsWith( "<iq" ) && !s.matches( "(?s)<iq[^>]*type=[\"'](result|error)[\"'].*" ) )
				{
					String id = attribute( s, "id" );
					if ( s.contains( "xmpp-bind" ) )
						reply = "<iq type='result' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>-" + page + "@chat.facebook.com/Application</jid></bind></iq>";
					else if ( s.contains( "jabber:iq:roster" ) )
						reply = "<iq type='result' id='" + id + "'><query xmlns='jabber:iq:roster'/></iq>";
					else
						reply = "<iq type='result' id='" + id + "'/>";
				}
				else if ( s.startsWith( "<message" ) && page != null )
				{
					Matcher body = Pattern.compile( "(?s)<body>(.*?)</body>" ).matcher( s );
					synchronized ( lock )
					{
						record( "facebook", "chat", page, attribute( s, "to" ).replaceAll( "@.*", "" ), body.find() ? unescape( body.group( 1 ) ) : "" );
					}
				}
				out.write( reply );
				out.flush();
			}
		}
	}

	static String text( String element )
	{
		return element.replaceAll( "(?s)^<[^>]*>|</[^>]*>$", "" ).trim();
	}

	static String attribute( String element, String name )
	{
		Matcher m = Pattern.compile( "\\s" + name + "=[\"']([^\"']*)[\"']" ).matcher( element.substring( 0, element.indexOf( '>' ) ) );
		return m.find() ? unescape( m.group( 1 ) ) : "";
	}

	static String unescape( String s )
	{
		return s.replace( "&lt;", "<" ).replace( "&gt;", ">" ).replace( "&quot;", "\"" ).replace( "&apos;", "'" ).replace( "&amp;", "&" );
	}
}
