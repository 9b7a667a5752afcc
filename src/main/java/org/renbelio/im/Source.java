/*
 * Holds a source name and icon and converts them into a two-key JSON object.
 */
package org.renbelio.im;

import org.json.JSONObject;

public class Source 
{
	private String source;
	private String sourceICON;

	public Source()
	{
		
	}

	public void setSource( String aSource)
	{
		source = aSource;
	}
	
	public void setSourceICON( String aSourceICON )
	{
		sourceICON = aSourceICON;
	}
	
	public JSONObject toJSON()
	{
		try
		{
			JSONObject lvJSON = new JSONObject();
			lvJSON.put("source", source);
			lvJSON.put("sourceICON", sourceICON);
			return lvJSON;
		}
		catch ( Exception e )
		{
			// Any failure while building the object returns null instead of throwing.
			return null;
		}
	}
}
