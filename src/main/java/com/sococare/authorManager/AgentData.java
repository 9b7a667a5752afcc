package com.sococare.authorManager;

/**
 * The agent who last worked an item of an author, as found by Author.getWorkedByIdForAuthor for
 * agent stickiness: users.id and users.email of that agent.
 */
public class AgentData
{
	/**
	 * Neither value changes after construction. When built by getWorkedByIdForAuthor, agentId is
	 * always greater than 1.
	 */
	private Long agentId;
	private String agentEmail;

	public AgentData(Long agentId, String agentEmail)
	{
		this.agentId = agentId;
		this.agentEmail = agentEmail;
	}

	public Long getAgentId()
	{
		return agentId;
	}

	public String getAgentEmail()
	{
		return agentEmail;
	}
}
