/*
 * Handles four kinds of author requests that arrive over Jetty WebSocket sessions: adding an
 * account to an author, updating an account, creating or updating an author profile, and assigning
 * one author id onto another. Each handler follows the same order. It reads fields from the JSON
 * header and body and answers a malformed message with GENERAL_ERROR. It then looks up the calling
 * agent through Agents and answers INVALID_SESSION if none is found. Finally it builds Author or
 * AuthorAccount objects, calls their persistence methods or AuthorManager, and sends a reply made
 * by one of the static builders. Each handler passes its own message type number, 1700 to 1703,
 * into both its error and success replies, and no state is kept between calls.
 */
package org.renbelio.im;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.sococare.authorManager.Author;
import com.sococare.authorManager.AuthorAccount;
import com.sococare.authorManager.AuthorManager;

import org.eclipse.jetty.websocket.api.Session;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthorsManagement  {


	/**
	 * Adds one account to an author, with message type 1700. authorId and itemId, plus type,
	 * handleName, handleId and imageURL inside "account", are all required, and any one missing
	 * yields a GENERAL_ERROR reply with nothing saved. profileURL is optional and stays null when
	 * absent.
	 */
	public static void handleNewAuthorAccount(Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session) {
		LoggerI log = Log5jImp.getInstance();

		String lvUsername = "";
		String authorId = null;
		String type = null;
		String handleName_ =null;
		String handleId_=null;
		String imageURL_=null;
		String itemId = null;
		String profileURL_ = null;
		
		try {
			lvUsername = header.getString("from");

			authorId = body.getString("authorId");
			
			itemId = body.getString("itemId");

			JSONObject account = body.getJSONObject("account");

			type = account.getString("type");
							
			handleName_ = account.getString("handleName");
			
			handleId_ = account.getString("handleId");
			
			imageURL_ = account.getString("imageURL");
			
			// The nested try keeps a missing profileURL out of the outer catch, so the message is
			// still accepted with profileURL_ left null.
			try {
				profileURL_ = account.getString("profileURL");

			} catch (Exception e) {

			}
		} catch (JSONException e) {
			log.debug("handleNewAuthorAccount: Invalid Message");

			try {
				// The reply is sent asynchronously and not awaited, and the empty catch keeps a
				// failed send from escaping the handler.
				session.getRemote().sendStringByFuture(AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR,1700).toString());
			} catch (Exception e1) {
			}
			return;
		}

		log.debug("handleNewAuthorAccount:   user [%s] authorId[%s] type[%s] handleName[%s] handleId[%s] imageURL[%s] profileURL[%s]", lvUsername, authorId,
				type, handleName_, handleId_, imageURL_,profileURL_);

		// The agent is looked up only after parsing succeeds, so a malformed message from an
		// unknown session gets GENERAL_ERROR rather than INVALID_SESSION.
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);

		if (lvAgent == null) {
			try {
				session.getRemote().sendStringByFuture(
						AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION,1700).toString());
			} catch (Exception e1) {
			}
			return;
		}

		try {
			// Converts the client's type string into the stored account type. A null result means
			// the string was not recognised, and it is answered with GENERAL_ERROR before any
			// Author is built.
			String lvType = AuthorAccount.getTypeFromString(type);

			if ( lvType == null ) {
				session.getRemote().sendStringByFuture(
						AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR,1700).toString());
				return;
			}


			Author lvAuthor = new Author();

			lvAuthor.setId(authorId);
			
			// The tenant comes from the agent found for this session, not from the tenantId
			// argument, which is only echoed back in replies.
			lvAuthor.setTenantId(lvAgent.getTenantId());
			
			AuthorAccount lvAccount = new AuthorAccount();
			
			lvAccount.setHandleId(handleId_);
			
			lvAccount.setHandleName(handleName_);
			
			lvAccount.setImageURL(imageURL_);
			
			lvAccount.setProfileURL(profileURL_);
			
			lvAccount.setType(lvType);

			lvAuthor.addAccount(lvAccount);
			
			// The Author here carries only the id, the tenant and this single account, and the
			// author id is also passed to the save call itself.
			lvAuthor.saveAuthorAccounts(authorId);
			
			// The reply echoes itemId so the client can match it to its request, and the type sent
			// back is the converted lvType rather than the raw string.
			session.getRemote().sendStringByFuture(
					AuthorSuccessMessage(tenantId, fromEmail, 1700, authorId, lvAccount.getType(), itemId, lvAccount).toString());

			
		} catch (Exception e) {
			// Failures after the agent check, including a failed send, are only logged, and no
			// error reply goes out.
			log.exception(e, "handleNewAuthorAccount: EXCEPTION");
		}

	}
	

	/**
	 * Follows the same steps as handleNewAuthorAccount but with message type 1701 and
	 * updateAuthorAccounts in place of the save. Here both imageURL and profileURL are optional.
	 */
	public static void handleUpdateAuthorAccount(Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session) {
		LoggerI log = Log5jImp.getInstance();

		String lvUsername = "";
		String authorId = null;
		String type = null;
		String handleName_ =null;
		String handleId_=null;
		String imageURL_=null;
		String itemId = null;
		String profileURL_ = null;
		
		try {
			lvUsername = header.getString("from");

			itemId = body.getString("itemId");

			authorId = body.getString("authorId");
			
			JSONObject account = body.getJSONObject("account");

			type = account.getString("type");
							
			handleName_ = account.getString("handleName");
			
			handleId_ = account.getString("handleId");
			
			// Only JSONException is caught for the optional fields, so a missing imageURL leaves
			// imageURL_ null and parsing carries on.
			try {
				imageURL_ = account.getString("imageURL");

			} catch (JSONException e) {

			}
			
			try {
				profileURL_ = account.getString("profileURL");

			} catch (JSONException e) {

			}

		} catch (JSONException e) {
			log.debug("handleUpdateAuthorAccount: Invalid Message");

			try {
				session.getRemote().sendStringByFuture(
						AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR,1701).toString());
			} catch (Exception e1) {
			}
			return;
		}

		log.debug("handleUpdateAuthorAccount:   user [%s] authorId[%s] type[%s] handleName[%s] handleId[%s] imageURL[%s] profileURL[%s]", lvUsername, authorId,
				type, handleName_, handleId_, imageURL_,profileURL_);

		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);

		if (lvAgent == null) {
			try {
				session.getRemote().sendStringByFuture(
						AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION,1701).toString());
			} catch (Exception e1) {
			}
			return;
		}

		try {
			String lvType = AuthorAccount.getTypeFromString(type);
	
			if ( lvType == null ) {
				session.getRemote().sendStringByFuture(
						AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR,1701).toString());
				return;
			}

			Author lvAuthor = new Author();

			lvAuthor.setId(authorId);
			
			lvAuthor.setTenantId(lvAgent.getTenantId());
			
			AuthorAccount lvAccount = new AuthorAccount();
			
			lvAccount.setHandleId(handleId_);
			
			lvAccount.setHandleName(handleName_);
			
			lvAccount.setImageURL(imageURL_);
			
			lvAccount.setType(lvType);
			
			lvAccount.setProfileURL(profileURL_);
			
			lvAuthor.addAccount(lvAccount);
			
			lvAuthor.updateAuthorAccounts(authorId);
			
			session.getRemote().sendStringByFuture(
					AuthorSuccessMessage(tenantId, fromEmail, 1701, authorId, lvAccount.getType(), itemId, lvAccount).toString());

			
		} catch (Exception e) {
			log.exception(e, "handleUpdateAuthorAccount: EXCEPTION");
		}

	}
	
	/**
	 * Builds the success reply for the two account handlers, with status GENERAL_SUCCESS, id set
	 * to authorId and "account" from AuthorAccount.toJSON. Any exception makes it return null, and
	 * callers call toString on the result inside a try whose catch only logs.
	 */
	public static JSONObject AuthorSuccessMessage(Long tenantId, String fromEmail, int msgType, String authorId, String type, String itemId, AuthorAccount account) {
		try {
			JSONObject lvItemsSuccess = new JSONObject();
			lvItemsSuccess.put("tenantId", tenantId);
			lvItemsSuccess.put("email", fromEmail);
			lvItemsSuccess.put("msgType", msgType);
			lvItemsSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvItemsSuccess.put("id", authorId);
			lvItemsSuccess.put("type", type);
			lvItemsSuccess.put("itemId", itemId);
			lvItemsSuccess.put("account",account.toJSON());
			
			return lvItemsSuccess;

		} catch (Exception e) {
			return null;
		}
	}
	
	
	
		
	/**
	 * Creates or updates an author profile, with message type 1702. The outer catch takes any
	 * Exception, so a missing or mistyped required field, such as a non-numeric gender or
	 * birthday, returns GENERAL_ERROR. imageURL and middleName are optional and stay null when
	 * absent.
	 */
	public static void handleUpdateAuthor(Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session) {
		LoggerI log = Log5jImp.getInstance();

		String lvUsername = "";
		String itemId = null;
		String authorId = null;
		String name=null;
		String fname=null;
		String lname=null;
		String mname=null;
		String email=null;
		int gender=0;
		String locale=null;
		String timezone=null;
		String locationName=null;
		Long birthDate=(long) 0;
		String bio="   ";
		String imageURL=null;
  
		try {
			lvUsername = header.getString("from");

			JSONObject author = body.getJSONObject("author");

			itemId = body.getString("itemId");
			
			authorId = author.getString("id");
			
			name = author.getString("name");
			
			fname = author.getString("firstname");
			
			lname = author.getString("lastname");
			
			email = author.getString("email");
			
			gender = author.getInt("gender");
			
			locale = author.getString("locale");
			
			locationName = author.getString("locationName");
			
			bio = author.getString("bio");
			
			// birthday is read as a long and boxed into birthDate, which the debug log below
			// prints through toString.
			birthDate = author.getLong("birthday");
			
			try {
				imageURL = author.getString("imageURL");

			} catch (Exception e) {
			}
			
			try {
				mname = author.getString("middleName");

			} catch (Exception e) {

			}

		} catch (Exception e) {
			log.debug("handleUpdateAuthor: Invalid Message");

			try {
				session.getRemote().sendStringByFuture(
						AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR,1702).toString());
			} catch (Exception e1) {
			}
			return;
		}

		log.debug("handleUpdateAuthor:   user [%s] authorId[%s] name[%s] fname[%s] lname[%s] mname[%s] email[%s] gender[%d] locale[%s] timezone[%s] locationName[%s] birthDate[%s] bio[%s] imageURL[%s]", 
				lvUsername, authorId, name, fname, lname, mname, email, gender, locale, timezone, locationName, birthDate.toString(), bio,imageURL);

		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);

		if (lvAgent == null) {
			try {
				session.getRemote().sendStringByFuture(
						AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION,1702).toString());
			} catch (Exception e1) {
			}
			return;
		}

		try {
			
			Author lvAuthor = new Author();

			lvAuthor.setId(authorId);
			
			lvAuthor.setTenantId(lvAgent.getTenantId());
			
			lvAuthor.setName(name);
			
			lvAuthor.setFname(fname);
			
			lvAuthor.setLname(lname);
			
			lvAuthor.setMname(mname);
			
			lvAuthor.setEmail(email);
			
			lvAuthor.setGender(gender);
			
			lvAuthor.setLocale(locale);
			
			lvAuthor.setLocationName(locationName);
			
			lvAuthor.setBirthDate(birthDate);
			
			lvAuthor.setBio(bio);
			
			lvAuthor.setImageURL(imageURL);
			
			// Looks up any stored author under the agent's tenant to choose between inserting
			// first and updating straight away.
			Author lvExistingAuthor = AuthorManager.getAuthor(lvAgent.getTenantId(),authorId); 
			
			// When no author exists, the new one is inserted first, and a row count of zero or
			// less is answered with GENERAL_ERROR. After a successful insert, execution continues
			// to the update below with lvExistingAuthor still null.
			if ( lvExistingAuthor== null ) {
				
				int numRows = lvAuthor.saveNewAuthorInDatabase();
				
				if ( numRows <= 0 ) {
					try {
						session.getRemote().sendStringByFuture(
								AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR,1702).toString());
					} catch (Exception e) {
					}
					return;
				}
				
			}
			
			// The update is given the stored author found above, or null after an insert. A row
			// count of zero or less is answered with GENERAL_ERROR.
			int numRows = lvAuthor.updateAuthorInDatabase(lvExistingAuthor);
			
			if ( numRows <= 0 ) {
				try {
					session.getRemote().sendStringByFuture(
							AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR,1702).toString());
				} catch (Exception e) {
				}
				return;
			}
			
			// With (String itemId, Author) as its last arguments, this call resolves to the Author
			// overload of AuthorSuccessMessage, not the account one.
			session.getRemote().sendStringByFuture(AuthorSuccessMessage(tenantId, fromEmail, 1702, authorId,itemId, lvAuthor).toString());

			
		} catch (Exception e) {
			log.exception(e, "handleUpdateAuthorAccount: EXCEPTION");
		}

	}
	
	/**
	 * Builds the success reply for handleUpdateAuthor. It has the same fields as the account
	 * builder except that "author" holds Author.toJSON and there is no "type". It returns null on
	 * any exception.
	 */
	public static JSONObject AuthorSuccessMessage(Long tenantId, String fromEmail, int msgType, String authorId, String itemId, Author author) {
		try {
			JSONObject lvItemsSuccess = new JSONObject();
			lvItemsSuccess.put("tenantId", tenantId);
			lvItemsSuccess.put("email", fromEmail);
			lvItemsSuccess.put("msgType", msgType);
			lvItemsSuccess.put("status", ErrorCodes.GENERAL_SUCCESS);
			lvItemsSuccess.put("id", authorId);
			lvItemsSuccess.put("itemId", itemId);
			lvItemsSuccess.put("author",author.toJSON());
			
			return lvItemsSuccess;

		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Assigns authorId2 onto authorId1 through AuthorManager, with message type 1703, and needs
	 * authorId1, authorId2 and itemId in the body.
	 */
	public static void handleAssignAuthor(Long tenantId, String fromEmail, JSONObject header, JSONObject body, Session session) {
		LoggerI log = Log5jImp.getInstance();

		String lvUsername = "";
		String authorId1 = null;
		String authorId2 = null;
		String itemId = null;
		
		try {
			lvUsername = header.getString("from");

			authorId1 = body.getString("authorId1");
			
			authorId2 = body.getString("authorId2");
			
			itemId = body.getString("itemId");

		} catch (JSONException e) {
			log.debug("handleAssignAuthor: Invalid Message");

			try {
				session.getRemote().sendStringByFuture(
						AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR,1703).toString());
			} catch (Exception e1) {
			}
			return;
		}

		log.debug("handleAssignAuthor:   user [%s] authorId1[%s] authorId2[%s]", lvUsername, authorId1,authorId2);

		
		// The comparison ignores case, so "ab12" and "AB12" count as the same id and are rejected
		// before the agent lookup. authorId1 cannot be null here, because getString would have
		// thrown during parsing.
		if ( authorId1.equalsIgnoreCase(authorId2) ) {
			try {
				session.getRemote().sendStringByFuture(
						AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR,1703).toString());
			} catch (Exception e) {
			}
			return;
		}
		
		Agent lvAgent = Agents.getInstance().getAgent(tenantId, fromEmail, session);

		if (lvAgent == null) {
			try {
				session.getRemote().sendStringByFuture(
						AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.INVALID_SESSION,1703).toString());
			} catch (Exception e1) {
			}
			return;
		}

		try {

			
			// Only a true result leads to reading authorId1's author back for the reply, and false
			// is answered with GENERAL_ERROR.
			boolean lvResult = AuthorManager.assignAuthorId(lvAgent.getTenantId(), authorId1,authorId2); 
			
			if ( lvResult) {
				Author lvAuthor = AuthorManager.getAuthor(lvAgent.getTenantId(), authorId1);
				// The reply carries the author stored under authorId1, with authorId2 echoed as
				// previousAuthorId.
				session.getRemote().sendStringByFuture(SuccessMessage(tenantId, fromEmail, 1703, ErrorCodes.GENERAL_SUCCESS, itemId,lvAuthor,authorId2).toString());
			}  else {
				session.getRemote().sendStringByFuture(
						AgentMessages.msgError(tenantId, fromEmail, ErrorCodes.GENERAL_ERROR, 1703).toString());
			}
			

			
		} catch (Exception e) {
			log.exception(e, "handleAssignAuthor: EXCEPTION");
		}

	}
	
	/**
	 * Builds the assign reply with a status given by the caller. "author" comes from
	 * author.toJSON, so a null author throws and the method returns null.
	 */
	public static JSONObject SuccessMessage(Long tenantId, String fromEmail, int msgType, int status, String itemId, Author author, String previousAuthorId){
	    JSONObject lvItemsSuccess;
		try {
			lvItemsSuccess = new JSONObject();
		    lvItemsSuccess.put("tenantId", tenantId);
		    lvItemsSuccess.put("email", fromEmail);
		    lvItemsSuccess.put("msgType", msgType);
		    lvItemsSuccess.put("status", status);
		    lvItemsSuccess.put("itemId", itemId);
		    lvItemsSuccess.put("author", author.toJSON());
		    lvItemsSuccess.put("previousAuthorId", previousAuthorId);
		    return lvItemsSuccess;
		} catch (Exception e) {

			return null;
		}
	    
	}
	
}
