/*
 * Holds a Facebook user's profile fields, filled by parseUser from a restfb JsonObject, and
 * derives gender, profile URL and location from them with fallbacks. Every field starts null and
 * stays null when its key is missing or unreadable.
 */
package org.renbelio.im;

import com.restfb.json.JsonObject;

//This class represents the FB user.

public class FQLUser {

	String fb_uid=null;
	String fb_firstname=null;
	String fb_lastname=null;
	String fb_name=null;
	String fb_middlename=null;
	String fb_email=null;
	String fb_username=null;
	String fb_locale=null;
	String fb_hometown_location=null;
	String fb_current_location=null;
	String fb_profile_url=null;
	String fb_pic=null;
	String fb_bio=null;
	String fb_sex=null;
	
	/**
	 * Maps sex to a number: null gives 0, "male" in any letter case gives 1, and any other value,
	 * including an empty string, gives 2.
	 */
	public int getGender() {
		if(fb_sex == null)
			return 0;
		
		if( fb_sex.compareToIgnoreCase("male") == 0)
			return 1;
		return 2;
	}
	
	
	
	public String getFb_uid() {
		return fb_uid;
	}

	public String getFb_firstname() {
		return fb_firstname;
	}

	public String getFb_lastname() {
		return fb_lastname;
	}

	public String getFb_name() {
		return fb_name;
	}

	public String getFb_middlename() {
		return fb_middlename;
	}

	public String getFb_email() {
		return fb_email;
	}

	public String getFb_username() {
		return fb_username;
	}

	public String getFb_locale() {
		return fb_locale;
	}

	public String getFb_hometown_location() {
		return fb_hometown_location;
	}

	public String getFb_current_location() {
		return fb_current_location;
	}

	public String getFb_bio() {
		return fb_bio;
	}

	/**
	 * Falls back from the stored profile URL to one built from the username, then from the uid,
	 * and finally to the site root. Example: with no profile_url, a null username and uid "42",
	 * the result is the Facebook base address followed by 42.
	 */
	public String getFb_profile_url() {
		if( fb_profile_url != null)
			return fb_profile_url;
		
		if( fb_username != null)
			return "https://www.facebook.com/" + fb_username;
		else
		if( fb_uid != null)
			return "https://www.facebook.com/" + fb_uid;
		
		return "https://www.facebook.com";
	}

	public String getFb_pic() {
		return fb_pic;
	}

	/**
	 * Prefers the current location, then the hometown, and returns an empty string rather than
	 * null when neither is known.
	 */
	public String getLocation() {
		if (fb_current_location != null)
			return fb_current_location;
		else if (fb_hometown_location != null)
			return fb_hometown_location;
		return "";
	}

	/**
	 * Reads each key in its own try block, so one missing or wrongly typed key does not stop the
	 * rest; a field whose read fails keeps its previous value. Calling it again on the same object
	 * overwrites only the fields the new JSON supplies.
	 */
	public void parseUser(JsonObject JSONUser) {

		try {
			fb_uid = JSONUser.getString("uid");
		} catch (Exception e) {
		}
		try {
			fb_firstname = JSONUser.getString("first_name");
		} catch (Exception e) {
		}
		try {
			fb_lastname = JSONUser.getString("last_name");
		} catch (Exception e) {
		}
		try {
			fb_name = JSONUser.getString("name");
		} catch (Exception e) {
		}
		try {
			fb_middlename = JSONUser.getString("middle_name");
		} catch (Exception e) {
		}
		try {
			fb_email = JSONUser.getString("email");
		
			//---- an email containing the keyword null is treated as empty
			if( fb_email != null && fb_email.toLowerCase().contains("null"))
					fb_email = "";
			
		} catch (Exception e) {
		}
		try {
			fb_username = JSONUser.getString("username");
		} catch (Exception e) {
		}
		try {
			fb_locale = JSONUser.getString("locale");
		} catch (Exception e) {
		}
		
		//--- hometown_location ------
		try {
			// Locations are nested objects and only their name is kept; a missing object is caught
			// like a missing key.
			fb_hometown_location = JSONUser.getJsonObject("hometown_location").getString("name");
		} catch (Exception e) {
		}

		
		
		//-- CURRENT LOCATION ----
		try {
			fb_current_location = JSONUser.getJsonObject("current_location").getString("name");
		} catch (Exception e) {
		}
		
		
		try {
			fb_profile_url = JSONUser.getString("profile_url");
		} catch (Exception e) {
		}
		
		//--- pic -----
		try {
			fb_pic = JSONUser.getString("pic");
		} catch (Exception e) {
		}

		
		
		
		//-- BIO ----
		try {
			fb_bio = JSONUser.getString("about_me");
		} catch (Exception e) {
		}

		
		//----- GENDER -----
		try {
			fb_sex = JSONUser.getString("sex");
		} catch (Exception e) {
		}

		
		

	}

}
