package org.renbelio.im;

import org.json.JSONObject;

/**
 * One labelled figure of a wallboard tile, e.g. "In Progress" / "12" in blue. The colour codes are
 * the item score colours of MessageTypes: blue for work in progress, red for items that need
 * attention, green for closed ones.
 */
public class WallboardKeyValue
{
	/**
	 * The colour codes equal MessageTypes' item score codes, so a tile figure and an item score
	 * for the same state show the same colour.
	 */
	public static final int COLOR_RED	= MessageTypes.ITEMS_SCORE_RED;
	public static final int COLOR_BLUE	= MessageTypes.ITEMS_SCORE_BLUE;
	public static final int COLOR_GREEN	= MessageTypes.ITEMS_SCORE_GREEN;

	private String	key;
	private String	value;
	/**
	 * Stays 0 until setColor is called.
	 */
	private int		color;

	public void setKey(String key)
	{
		this.key = key;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	/**
	 * Returns null if building the JSON fails.
	 */
	public JSONObject toJSON()
	{
		try
		{
			JSONObject lvJSON = new JSONObject();
			// A null key or value is left out of the JSON, because org.json's put with null
			// removes the entry.
			lvJSON.put("key", key);
			lvJSON.put("value", value);
			lvJSON.put("color", color);
			return lvJSON;
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
