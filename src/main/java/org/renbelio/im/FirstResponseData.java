package org.renbelio.im;

/**
 * One socialitemsreplies row (parentId, tenantId, replyTime, userId, profileId) on its way into
 * firstresponse. The userId column is read as a String and handed back as the Long that
 * insertResponseTime takes; a value that is not a number gives null.
 */
public class FirstResponseData
{
	private String	parentId;
	private Long	tenantId;
	private Long	replyTime;
	private Long	userId;
	private Long	profileId;

	public FirstResponseData(String parentId, Long tenantId, Long replyTime, String userId, Long profileId)
	{
		this.parentId = parentId;
		this.tenantId = tenantId;
		this.replyTime = replyTime;
		// Surrounding blanks are trimmed, so " 42" gives 42.
		try
		{
			this.userId = Long.valueOf(userId.trim());
		}
		catch (Exception e)
		{
			// A null userId string also ends here, since trim throws on null.
			this.userId = null;
		}
		this.profileId = profileId;
	}

	public String getParentId()
	{
		return parentId;
	}

	public Long getTenantId()
	{
		return tenantId;
	}

	public Long getReplyTime()
	{
		return replyTime;
	}

	public Long getUserId()
	{
		return userId;
	}

	public Long getProfileId()
	{
		return profileId;
	}
}
