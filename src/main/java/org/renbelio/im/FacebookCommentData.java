package org.renbelio.im;

/**
 * A comment id from fbrealtimeupdates paired with the id of the post it belongs to.
 */
public class FacebookCommentData
{
	private final String	id;
	private final String	parentId;

	/**
	 * Both ids are fixed here; getId returns the comment id.
	 */
	public FacebookCommentData(String commentId, String parentId)
	{
		this.id = commentId;
		this.parentId = parentId;
	}

	public String getId()
	{
		return id;
	}

	public String getParentId()
	{
		return parentId;
	}
}
