/*
 * Facebook comment whose fields restfb fills from the JSON keys of the same names.
 */
package org.renbelio.im;

import com.restfb.Facebook;

///Sample: {"id":"","text":"","time":,"fromid":}
public class FQLComment {

		@Facebook
		String id;	
		@Facebook
		String text;
		@Facebook
		String time;	
		@Facebook
		String fromid;
		
}
