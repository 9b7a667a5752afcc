/*
 * Represents the author of a chat and converts between the incoming JSON form and the Author
 * record. parseAuthor builds an instance from JSON, filling in defaults for absent keys and
 * assigning a fresh random UUID as the id. generateAuthor copies the fields into a new Author and
 * gives neutral values to everything the chat does not supply.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.sococare.authorManager.Author;

import java.util.UUID;

import org.json.JSONObject;

public class ChatAuthor {
	String id;
	String firstname;
	String lastname;
	String name;
	String accountNumber;
	String email;
	String location;

	/**
	 * False after construction; when set, generateAuthor first calls loadAuthorDataFromDatabase.
	 */
	boolean loadFromDB;
	
	public ChatAuthor(String id, String firstname, String lastname, String name, String accountNumber, String email, String location)
	{
		this.id = id;
		this.firstname = firstname;
		this.lastname = lastname;
		this.accountNumber = accountNumber;
		this.name = name;
		this.email = email;
		this.location = location;
		
		this.loadFromDB = false;
	}

	public boolean isLoadFromDB() {
		return loadFromDB;
	}

	public void setLoadFromDB(boolean loadFromDB) {
		this.loadFromDB = loadFromDB;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public String getName() {
		return name;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public String getEmail() {
		return email;
	}

	public String getLocation() {
		return location;
	}

	public void loadAuthorDataFromDatabase()
	{
		// do nothing at this time
	}
	
	/**
	 * Only the id, name, first and last name, email and location come from this object; the
	 * scores, gender and birth date are zero and the remaining text fields are empty.
	 */
	public Author generateAuthor()
	{
		Author lvAuthor = new Author();
		
		if (loadFromDB) {
			loadAuthorDataFromDatabase();
		}
		
		lvAuthor.setId(getId());
		lvAuthor.setName(getName());
		lvAuthor.setFname(getFirstname());
		lvAuthor.setMname("");
		lvAuthor.setLname(getLastname());
		lvAuthor.setEmail(getEmail());
		
		lvAuthor.setInfluenceScore(0.0);
		lvAuthor.setSpamScore(0);
		lvAuthor.setEnterpriseScore(0);
		
		lvAuthor.setGender(0);
		lvAuthor.setBirthDate(0);
		
		lvAuthor.setTimezone("");
		lvAuthor.setLocale("");
		lvAuthor.setLocationName(getLocation());
		lvAuthor.setBio("");
		return lvAuthor;
	}
	
	public static ChatAuthor parseAuthor(JSONObject authorJSON)
	{
		if (authorJSON == null)
		{
			return null;
		}
		LoggerI log = Log5jImp.getInstance();
		try
		{
			// The id never comes from the JSON, so parsing the same author twice yields two
			// different ids.
			String lvId = UUID.randomUUID().toString();

			String lvFirstname = "Unknown";
			String lvLastname = "";
			String lvName = "Unknown";
			String lvAccountNumber = "";
			String lvEmail = "";
			String lvLocation = "";
			
			// Name and email share one try, so a missing name also leaves email empty even when
			// the JSON has one; a present name with a missing email keeps the name.
			try
			{
				lvName = authorJSON.getString("name");
				lvEmail = authorJSON.getString("email");
			}
			catch(Exception e)
			{}
			
			try
			{
				lvFirstname = authorJSON.getString("firstName");
			}
			catch(Exception e)
			{
				// Falls back to the parsed name, which is still Unknown when name was missing too.
				lvFirstname = lvName;
			}
			
			try
			{
				lvLastname = authorJSON.getString("lastName");
			}
			catch(Exception e)
			{
				lvLastname = "";
			}
			
			try
			{
				lvAccountNumber = authorJSON.getString("accountNumber");
			}
			catch(Exception e)
			{
				lvAccountNumber = "";
			}

			try
			{
				lvLocation = authorJSON.getString("location");
			}
			catch(Exception e)
			{
				lvLocation = "";
			}
			
			ChatAuthor chatAuthor = new ChatAuthor(lvId, lvFirstname, lvLastname, lvName, lvAccountNumber, lvEmail, lvLocation);

			return chatAuthor;
		}
		catch(Exception e)
		{
			log.exception(e, "ChatAuthor::parseAuthor EXCEPTION");
			return null;
		}
	}

}
