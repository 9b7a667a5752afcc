/*
 * Holds one author's dashboard entry: influence and relevancy clamped to 0..100, a rank marker,
 * sentiment counts, a JSON form for the client, and an order that puts the highest weighted score
 * first.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class DashboardInfluenceTRAData  implements Comparable<DashboardInfluenceTRAData>
{
	String authorId;
	
	String authorName;
	int influenceScore;
	int relevancyScore;
	int top;
	int score;
	int positive = 0;
	int neutral = 0;
	 int negative = 0;
		 
	
	public JSONObject toJSON()
	{
		
		try
		{
			JSONObject lvJSON = new JSONObject();
			
			

			// Relevancy is plotted on y and influence on x. The rank marker top is sent as both
			// value and score, and the score field itself is not sent.
			lvJSON.put("y", relevancyScore);
			lvJSON.put("x", influenceScore);
			lvJSON.put("author", authorName );
			lvJSON.put("value", top );
			lvJSON.put("score", top );
			lvJSON.put( "positive" , positive );
			lvJSON.put( "neutral" , neutral );
			lvJSON.put( "negative" , negative );
			
			return lvJSON;
		}
		catch(Exception e){}
		
		return null;
	}
	


	public DashboardInfluenceTRAData() 
	{
		authorName = "";
		influenceScore = 0;
		relevancyScore = 0;
		// top defaults to 1, and the ranking sets only the leading entry to 2.
		top = 1;
		score = 100;
	}

	public String getAuthorId() {
		return authorId;
	}



	public void setAuthorId(String authorId) {
		this.authorId = authorId;
	}



	public int getPositive() {
		return positive;
	}



	public void setPositive(int positive) {
		this.positive = positive;
	}



	public int getNeutral() {
		return neutral;
	}



	public void setNeutral(int neutral) {
		this.neutral = neutral;
	}



	public int getNegative() {
		return negative;
	}



	public void setNegative(int negative) {
		this.negative = negative;
	}



	public int getTop() {
		return top;
	}



	public void setTop(int top) {
		this.top = top;
	}



	public int getScore() {
		return score;
	}



	public void setScore(int score) {
		this.score = score;
	}



	public String getAuthorName() {
		return authorName;
	}

	public void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	public int getInfluenceScore() {
		return influenceScore;
	}

	public void setInfluenceScore(int pInfluenceScore) {
		
		if( pInfluenceScore >= 100 ) this.influenceScore = 100;
		else if( pInfluenceScore <= 0 ) this.influenceScore = 0;
		else
			this.influenceScore = pInfluenceScore;
	}

	public int getRelevancyScore() {
		return relevancyScore;
	}

	public void setRelevancyScore(Double pRelevancyScore) {
		
		// Relevancy is scaled by 10, clamped to 0..100 and truncated, so 4.57 gives 45 and 12
		// gives 100.
		double lvTMP = pRelevancyScore * 10;
		
		if( lvTMP >= 100 ) this.relevancyScore = 100;
		else if( lvTMP <= 0 ) this.relevancyScore = 0;
		else
			this.relevancyScore = (int) lvTMP;
	}

	
	public int getSortScore()
	{
		// Relevancy counts double. Relevancy 45 with influence 30 gives 120, which ranks below
		// relevancy 30 with influence 70 at 130.
		int lvMainKey = (relevancyScore * 2 ) + 
				influenceScore;
			
		return lvMainKey;
	}
	
	  @Override
	  public int compareTo( DashboardInfluenceTRAData o)
	  {
		  // A higher sort score returns -1, so sorting puts larger scores first. Equal scores
		  // compare as 0 even when the authors differ.
		  int lvDiff = getSortScore() - o.getSortScore();
		    if (lvDiff > 0 ) {
		      return -1;
		    }
		    else if ( lvDiff == 0 ) {
		      return 0;
		    }

		    return 1;
		    
	  }

	  @Override
	  public boolean equals(Object o) { 
		  
	      // Equality depends on the author name alone, not on any score.
	      if (o instanceof DashboardInfluenceTRAData ) { 
	    	  DashboardInfluenceTRAData c = (DashboardInfluenceTRAData) o; 
	          if ( getAuthorName().equals( c.getAuthorName() )    
	                                          ) return true; 
	      } 
	      return false; 
	  }   
	

}
