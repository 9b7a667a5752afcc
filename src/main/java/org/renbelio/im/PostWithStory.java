package org.renbelio.im;

import com.restfb.types.Post;

/**
 * A Graph API feed post. The restfb Post already maps every field FacebookAccount reads (story,
 * from, message, type, likes, place, created/updated time, ...), so nothing is added.
 */
public class PostWithStory extends Post
{
	/**
	 * Post is serializable; the fixed serialVersionUID keeps this subclass's serialized form
	 * stable.
	 */
	private static final long serialVersionUID = 1L;
}
