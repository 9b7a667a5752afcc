// Stand-in for the Solr core that the content search (msg 2300, ContentSearch) queries at solrp_URL
// (an outside search server, not part of this project). It answers GET .../select with the
// parameters ContentSearch sends (q, fq=+sid_tenantId:<t>, optional fq=+sid_creationTime:[a TO b],
// start, rows, wt=json) from the same items the server keeps: socialitemsdata rows of that tenant
// (and creationTime range) whose fullData contains any word of q (mm=0), best matches first, as
//   {"responseHeader":{"status":0},"response":{"numFound":n,"start":0,"docs":[{"sid_id":..,...}]}}
// Database: -Ddb.url (default jdbc:mysql://127.0.0.1:3306/renbelio?useSSL=false...), -Ddb.user, -Ddb.password
// (default renbelio). Runs until killed.
//
//   java -cp <classpath with org.json and mysql-connector-j> stubs/solr/SolrStub.java [port]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves Solr-style select requests from a MySQL table: handle routes each request, and select
 * parses the parameters, scans the tenant's rows and pages the matches into Solr-shaped JSON.
 */
public class SolrStub
{
	static final Pattern TENANT = Pattern.compile( "sid_tenantId:(-?\\d+)" );
	static final Pattern RANGE = Pattern.compile( "sid_creationTime:\\[\\s*(-?\\d+)\\s+TO\\s+(-?\\d+)\\s*\\]" );

	public static void main( String[] args ) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8983;
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		server.createContext( "/", SolrStub::handle );
		server.start();
		System.out.println( "SolrStub listening on 127.0.0.1:" + port );
	}

	static void handle( HttpExchange exchange )
	{
		int status = 200;
		JSONObject answer;
		try
		{
			if ( !exchange.getRequestURI().getPath().endsWith( "/select" ) )
			{
				status = 404;
				answer = error( "no such handler" );
			}
			else
				answer = select( exchange.getRequestURI().getRawQuery() );
		}
		catch ( Exception e )
		{
			status = 400;
			answer = error( String.valueOf( e ) );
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
			System.err.println( "SolrStub: " + e );
		}
		exchange.close();
	}

	static JSONObject error( String message )
	{
		return new JSONObject().put( "responseHeader", new JSONObject().put( "status", 1 ) )
				.put( "error", new JSONObject().put( "msg", message ) );
	}

	static JSONObject select( String rawQuery ) throws Exception
	{
		String q = "";
		Long tenantId = null;
		Long from = null, to = null;
		int start = 0, rows = 10;
		for ( String pair : rawQuery == null ? new String[0] : rawQuery.split( "&" ) )
		{
			int eq = pair.indexOf( '=' );
			String name = eq < 0 ? pair : pair.substring( 0, eq );
			String value = eq < 0 ? "" : URLDecoder.decode( pair.substring( eq + 1 ), StandardCharsets.UTF_8 );
			if ( name.equals( "q" ) )
				q = value;
			else if ( name.equals( "start" ) )
				start = Integer.parseInt( value.trim() );
			else if ( name.equals( "rows" ) )
				rows = Integer.parseInt( value.trim() );
			else if ( name.equals( "fq" ) )
			{
				Matcher m = TENANT.matcher( value );
				if ( m.find() )
					tenantId = Long.valueOf( m.group( 1 ) );
				m = RANGE.matcher( value );
				if ( m.find() )
				{
					from = Long.valueOf( m.group( 1 ) );
					to = Long.valueOf( m.group( 2 ) );
				}
			}
		}

		// words of q, without the query syntax around them
		List<String> words = new ArrayList<String>();
		// Unlike Solr, boolean operators and field prefixes are dropped, and each word matches as
		// a lowercase substring of fullData rather than as an analysed token.
		for ( String word : q.toLowerCase( Locale.ROOT ).split( "[\\s\"()+\\-!~*^]+" ) )
			if ( !word.isEmpty() && !word.equals( "and" ) && !word.equals( "or" ) && !word.equals( "not" ) )
				words.add( word.contains( ":" ) ? word.substring( word.indexOf( ':' ) + 1 ) : word );

		String sql = "SELECT id, tenantId, creationTime, fullData FROM socialitemsdata WHERE tenantId = ?"
				+ ( from != null ? " AND creationTime BETWEEN ? AND ?" : "" ) + " ORDER BY creationTime DESC";
		List<JSONObject> hits = new ArrayList<JSONObject>();
		// Without a tenant filter this stub returns nothing, whereas Solr without fq searches
		// every document.
		if ( tenantId != null && !words.isEmpty() )
		{
			try ( Connection db = DriverManager.getConnection(
					System.getProperty( "db.url", "jdbc:mysql://127.0.0.1:3306/renbelio?useSSL=false&allowPublicKeyRetrieval=true" ),
					System.getProperty( "db.user", "renbelio" ), System.getProperty( "db.password", "renbelio" ) );
					PreparedStatement statement = db.prepareStatement( sql ) )
			{
				statement.setLong( 1, tenantId );
				if ( from != null )
				{
					statement.setLong( 2, from );
					statement.setLong( 3, to );
				}
				ResultSet r = statement.executeQuery();
				while ( r.next() )
				{
					String text = r.getString( "fullData" ) == null ? "" : r.getString( "fullData" );
					int score = 0;
					for ( String word : words )
						if ( text.toLowerCase( Locale.ROOT ).contains( word ) )
							score++;
					// The score counts matched words and is put in every doc, while Solr gives a
					// float score only when fl asks for it.
					if ( score > 0 )
						hits.add( new JSONObject().put( "sid_id", r.getString( "id" ) )
								.put( "sid_tenantId", r.getLong( "tenantId" ) )
								.put( "sid_creationTime", r.getLong( "creationTime" ) )
								.put( "sid_fullData", text ).put( "score", score ) );
				}
			}
		}
		// best score first; equal scores keep the newest first
		hits.sort( ( a, b ) -> b.getInt( "score" ) - a.getInt( "score" ) );

		JSONArray docs = new JSONArray();
		for ( int i = start; i < hits.size() && i < start + rows; i++ )
			docs.put( hits.get( i ) );
		return new JSONObject()
				.put( "responseHeader", new JSONObject().put( "status", 0 ).put( "QTime", 0 ) )
				.put( "response", new JSONObject().put( "numFound", hits.size() ).put( "start", start ).put( "docs", docs ) );
	}
}
