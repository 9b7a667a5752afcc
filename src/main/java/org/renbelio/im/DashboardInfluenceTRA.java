/*
 * Builds the influence/relevancy dashboard data for one tenant from the socialitems table with two
 * read queries. getTotalsForProfile loads each author's highest influence and relevancy and ranks
 * the authors by the weighted score of DashboardInfluenceTRAData. It keeps the first 25 and
 * records the named ones in authorsMap. It then calls getSentimentsProfile, which counts positive,
 * neutral and negative items per author and writes them into the same objects, so the counts
 * appear in the returned JSON. The two instance fields carry state between these calls, so
 * getSentimentsProfile only has an effect after getTotalsForProfile has filled them.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

public class DashboardInfluenceTRA 
{
	
	/**
	 * Keyed by author name, this map holds only kept entries that have a name, and it is never
	 * cleared between calls.
	 */
	ConcurrentHashMap<String , DashboardInfluenceTRAData> authorsMap = new ConcurrentHashMap<String , DashboardInfluenceTRAData>();
	
	/**
	 * A quoted, comma-separated author list in parentheses, rebuilt on each getTotalsForProfile
	 * call and read by getSentimentsProfile only for its debug log.
	 */
	String  topAuthors = "";
	
	public JSONArray getTotalsForProfile(String pUsername, Long tenantId , Long profileId)
	{
		JSONArray lvArray = new JSONArray();
	    
	    LoggerI log = Log5jImp.getInstance();
	    
	    log.debug("Agent[%s]:  DashboardInfluenceTRA  getTotalsForProfile[%d] " , pUsername ,  profileId);
	    
	    try
		{
			// If the MySQL JDBC driver cannot be loaded, the method returns an empty array instead
			// of throwing.
			Class.forName("com.mysql.jdbc.Driver");
		}
		catch(ClassNotFoundException e)
		{
			log.exception(e,  "Agent[%s]:  DashboardInfluenceTRA - EXCEPTION drive name" , pUsername   );
			return lvArray;
		}
	
	    ODBCAccess odbcAccess  = TenantAccessManager.getInstance().getODBCAccess( tenantId , TenantAccessManager.READ_CONNECTION );
	    
		// With no read connection for the tenant, the result is also an empty array.
		if( odbcAccess == null ) return lvArray;
	    
		List<DashboardInfluenceTRAData> lvListData = new LinkedList<DashboardInfluenceTRAData>();    
	
		try
		{
			
		    String lvQuery;

		    // A profileId of -1 selects every profile of the tenant through profileId > -1. Rows
		    // with zero or negative influence or relevancy are dropped, and each author appears
		    // once with their maxima.
		    if( profileId == -1 )
		    {
		    	lvQuery = "SELECT authorId,author,max(influenceScore) as influence ,max(relevancy) as relevancy FROM socialitems WHERE tenantId = ? AND profileId > -1 and influenceScore > 0 AND relevancy > 0  group by author" ;
		    	odbcAccess.CreatePrepareStatement(lvQuery);
			    odbcAccess.SetField( 1 , tenantId );		    	
		    }
		    else
		    {
		    	lvQuery = "SELECT authorId,author,max(influenceScore) as influence ,max(relevancy) as relevancy FROM socialitems WHERE tenantId = ? AND profileId = ? and influenceScore > 0 AND relevancy > 0  group by author" ;
		    	odbcAccess.CreatePrepareStatement(lvQuery);
			    odbcAccess.SetField( 1 , tenantId );
			    odbcAccess.SetField( 2 , profileId );		    	
		    }
		    
		  
		    
			log.debug("Agent[%s]:  DashboardInfluenceTRA - query [%s]" , pUsername , lvQuery );

			ResultSet r = odbcAccess.Select();
			
			while ( r.next() )
			{
				DashboardInfluenceTRAData lvTotals = new DashboardInfluenceTRAData();

				lvTotals.setAuthorId(r.getString("authorId"));

				lvTotals.setAuthorName(r.getString("author"));
				lvTotals.setInfluenceScore(r.getInt("influence"));
				lvTotals.setRelevancyScore(r.getDouble("relevancy"));

				lvListData.add(lvTotals);
				
			}
		}
		catch(Exception e)
		{	
			// If reading fails partway, the failure is logged and the authors read so far are
			// still ranked and returned.
			log.exception(e, "Tenant[%s]:  DashboardInfluenceTRA - EXCEPTION ",  pUsername );
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		
		// Sorting puts the highest score first. Collections.sort is stable, so authors with equal
		// scores keep the order the query returned them in.
		Collections.sort(lvListData);
		
		boolean lvFirstOne = true;
		int lvCount = 0;
		topAuthors = "( '-1' ";
		List<DashboardInfluenceTRAData> lvSelect25Data = new LinkedList<DashboardInfluenceTRAData>();
		
		for( DashboardInfluenceTRAData lvItem : lvListData)
		{
			if( lvFirstOne )
			{
				lvFirstOne = false;
				// Only the top-ranked author gets top 2; all the others keep the default of 1.
				lvItem.setTop(2);
			}
			

			lvSelect25Data.add(lvItem);
			lvCount++;
			
			// the map and the list of the top author names (written out for the debug log) take
			// named authors only
			if( lvItem.authorName != null ) {
				authorsMap.put(lvItem.authorName, lvItem);
				// Backslashes and single quotes are doubled, so O'Neil is appended as ,'O''Neil' .
				topAuthors = topAuthors +  ",'" + lvItem.authorName.replace("\\", "\\\\").replace("'", "''") + "' ";					
			}
			
			// The count is taken after adding, so at most 25 authors are kept, unnamed ones
			// included.
			if( lvCount >= 25 )
				break;
		}
		topAuthors = topAuthors +  " ) ";

		
		getSentimentsProfile( tenantId , pUsername);
		
		
		for( DashboardInfluenceTRAData lvItem : lvSelect25Data)
		{
			lvArray.put( lvItem.toJSON());
		}
		
		return lvArray;
		
	}
	
	
	private void getSentimentsProfile(long tenantId , String pUsername ) 
	{
	
		 LoggerI log = Log5jImp.getInstance();


		  
		      
		      log.debug("Agent[%s]:  DashboardInfluenceTRA  getSentimentsProfile[%s] " , pUsername ,  topAuthors);
		      
		      try
		  	{
		  			Class.forName("com.mysql.jdbc.Driver");
		  	}
		  	catch(ClassNotFoundException e)
		  	{
		  			log.exception(e,  "Agent[%s]:  getSentimentsProfile - EXCEPTION drive name" , pUsername   );
		  			return ;
		  	}
		  
		      ODBCAccess odbcAccess  = TenantAccessManager.getInstance().getODBCAccess( tenantId , TenantAccessManager.READ_CONNECTION );
		      
		  	  if( odbcAccess == null ) return ;
		    

		  			
		  			try
		  			{
		  			        // Each item counts by manualSentiment when that is set and by
		  			        // sentimentScore otherwise. For example, manualSentiment null with
		  			        // sentimentScore -0.3 adds 1 to negative. The query covers all of the
		  			        // tenant's items, whatever their profile.
		  			        String lvQuery =  "select authorId,author, sum( " + 
		  			        		"if(manualSentiment is not null, " + 
		  			        		"if(manualSentiment > 0 , 1, 0), " + 
		  			        		"if(sentimentScore > 0,1,0) " + 
		  			        		")    " + 
		  			        		") as positive," + 
		  			        		"sum( " + 

		  			        		"if(manualSentiment is not null, " + 
		  			        		"if(manualSentiment = 0 , 1, 0), " + 
		  			        		"if(sentimentScore = 0,1,0  )" + 
		  			        		") " + 
		  			        		") as neutral," + 
		  			        		"sum( " + 
		  			        		"if(manualSentiment is not null, " + 
		  			        		"if(manualSentiment < 0 , 1, 0), " + 
		  			        		"if(sentimentScore < 0,1,0  )" + 
		  			        		") " + 
		  			        		") as negative " + 
		  			        		" from socialitems " +
		  			        		"LEFT join socialitemstags ON socialitemstags.socialitemId = socialitems.id " +
		  			        		" where socialitems.tenantId = ? " +  
		  			        		" group by author";	  				 
		  			        
		  				 odbcAccess.CreatePrepareStatement(lvQuery);
		  				 odbcAccess.SetField( 1 , Long.valueOf( tenantId ) );
		  						 
		  				ResultSet r = odbcAccess.Select();
		  			    					
		  		        
		  				while ( r.next() )
		  				{
		  					String author = r.getString("author");
		  					
		  					// items without an author have no entry (the map takes no null key)
		  					DashboardInfluenceTRAData lvData = (author == null) ? null : authorsMap.get( author );
		  					
		  					// Authors outside the kept entries have no map entry and are skipped.
		  					if( lvData != null)
		  					{
		  						lvData.setPositive(r.getInt("positive"));
		  						lvData.setNeutral(r.getInt("neutral"));
		  						lvData.setNegative(r.getInt("negative"));		  					
		  					}
		  					
		  				}
		  				

		  			}
		  			catch(Exception e)
		  			{	
		  				log.exception(e, "Tenant[%s]:  getSentimentsProfile - EXCEPTION ",  pUsername );
		  				// The finally block still disconnects after this return.
		  				return;
		  			}
		  			finally
		  			{
		  				odbcAccess.Disconnect();
		  			}
		
	}

}
