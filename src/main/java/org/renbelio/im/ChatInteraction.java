/*
 * Bundles a tenant id, the underlying item, a primary agent JSON object and an ordered list of two
 * agent names, with the first agent always at index 0.
 */
package org.renbelio.im;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class ChatInteraction {
	private com.sococare.data.Item interaction;
	
	private Long tenantId;

	private List<String> agents;

	private JSONObject primaryAgent;
	
	public ChatInteraction(Long tenantId, com.sococare.data.Item interaction, JSONObject primaryAgent, String firstAgent, String secondAgent)
	{
		this.tenantId = tenantId;
		this.interaction = interaction;
		this.primaryAgent = primaryAgent;
		agents = new LinkedList<String>();
		agents.add(firstAgent);
		agents.add(secondAgent);
	}

	/**
	 * Null when no item was supplied.
	 */
	public String getId()
	{
		if (this.interaction == null)
		{
			return null;
		}
		return this.interaction.getId();
	}
}
