package org.renbelio.im;

import com.restfb.types.User;

/**
 * A Facebook user as fetched from the Graph API, with the URL of the user's picture.
 */
public class FacebookUser
{
	/**
	 * Both fields are null until set.
	 */
	private User	user;
	private String	photoURL;

	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}

	public String getPhotoURL()
	{
		return photoURL;
	}

	public void setPhotoURL(String photoURL)
	{
		this.photoURL = photoURL;
	}
}
