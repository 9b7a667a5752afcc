/*
 * Static helpers for the chat and email server: SMTP sending with JavaMail, cleanup of stale
 * chats, lookups of social item ids, and building new Interaction records with their authors. The
 * three-argument-mode sendEmail is the working sender, and the overload without a mode wraps it to
 * retry across connection modes until one succeeds. Attachment names from a JSON array are
 * resolved inside a per-tenant folder under the configured FTP path, and getEmailFileName shortens
 * them for display. Chat cleanup selects open chat rows for a tenant and drops each one in turn
 * through dropChatInteraction. Database helpers obtain a tenant connection from
 * TenantAccessManager and release it in a finally block.
 */
package org.renbelio.im;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;
import com.sococare.authorManager.Author;
import com.sococare.authorManager.AuthorManager;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.json.JSONArray;

/**
 * Holds only static methods and keeps no state, so calls need no setup or ordering between them.
 */
public class Utilities {

	public Utilities() {}

	/**
	 * Returns the text after the last underscore, e.g. "abc_def_123" gives "123". An id with no
	 * underscore is returned whole, a trailing underscore gives "", and null or any exception
	 * gives null.
	 */
	public static String getTelligentThreadId(String socialItemId){
		try{
			if (socialItemId == null)
				return null;
			// lastIndexOf makes only the final segment count, so earlier underscores in the id are
			// ignored.
			int lvIndex = socialItemId.lastIndexOf('_');
			if (lvIndex < 0)
				return socialItemId;
			return socialItemId.substring(lvIndex+1);
		}
		catch(Exception e){
			return null;
		}
	}

	/**
	 * Resolves the local machine's name, returning null instead of throwing when the local host
	 * cannot be resolved.
	 */
	public static String getHostName(){
		InetAddress addr = null;
		String hostname = null;
		try {
			addr = InetAddress.getLocalHost();
			hostname = addr.getHostName();
			return hostname;
		} catch (UnknownHostException ex) {
			return null;
		}
	}

	/**
	 * Looks up the local host name and then every address registered for it. Either lookup failing
	 * returns null, so callers must handle null as well as an array.
	 */
	public static InetAddress[] getIpAddress(){
		String hostName = null;
		// The name is fetched in its own try so that a failure returns null before getAllByName
		// runs.
		try { hostName = InetAddress.getLocalHost().getHostName(); } catch (UnknownHostException e) { return null; }
		try {
			InetAddress[] addrs = InetAddress.getAllByName(hostName);
			return addrs;
		} catch (UnknownHostException e) { return null; }
	}


	/**
	 * Derives a title as at most the first 80 characters of the content, e.g. a 200-character
	 * message yields its first 80 characters. Null or any exception gives "", and shorter content
	 * is returned unchanged.
	 */
	public static String getTitleFromcontent(String content){
		try{
			if (content == null)
				return "";
			if (content.length() <= 80)
				return content;
			return content.substring(0,80);
		}
		catch(Exception e){
			return "" ;
		}
	}

	/**
	 * Tries up to three connection modes of the mode-taking overload and returns true on the first
	 * success. Port 587 tries STARTTLS (mode 1) before the SSL socket factory (mode 2), other
	 * ports try SSL first, and plain mode 0 is the last attempt, whose result is returned.
	 */
	public static boolean sendEmail(Long tenantId, String hostName, String toAddresses,String ccAddresses, String fromAddress, String subject,
									String body, JSONArray listOfAttachments, int smtpPort, String smtpUsername, String smtpPassword, String bccAddress) {
		// Port 587 is the standard submission port, where STARTTLS is the usual upgrade, so mode 1
		// is tried first there.
		if (smtpPort == 587){
			if (sendEmail(tenantId, hostName, toAddresses, ccAddresses,fromAddress, subject, body, listOfAttachments, smtpPort, smtpUsername, smtpPassword, 1, bccAddress))
				return true;
			if (sendEmail(tenantId, hostName, toAddresses, ccAddresses,fromAddress, subject, body, listOfAttachments, smtpPort, smtpUsername, smtpPassword, 2, bccAddress))
				return true;
		}
		else{
			if (sendEmail(tenantId, hostName, toAddresses, ccAddresses,fromAddress, subject, body, listOfAttachments, smtpPort, smtpUsername, smtpPassword, 2, bccAddress))
				return true;
			if (sendEmail(tenantId, hostName, toAddresses, ccAddresses,fromAddress, subject, body, listOfAttachments, smtpPort, smtpUsername, smtpPassword, 1, bccAddress))
				return true;
		}
		// Reached only when both secured attempts returned false. A failed message may therefore
		// be logged up to three times.
		return sendEmail(tenantId, hostName, toAddresses, ccAddresses,fromAddress, subject, body, listOfAttachments, smtpPort, smtpUsername, smtpPassword, 0, bccAddress);
	}

	/**
	 * Variant sender that splits recipient lists on commas only and skips the required-field
	 * checks of sendEmail. useSSL works as in sendEmail: 1 enables STARTTLS, 2 wraps the socket in
	 * an SSL factory, and any other value adds neither.
	 */
	public static boolean sendEmailv1(Long tenantId, String hostName, String toAddresses,String ccAddresses, String fromAddress, String subject,
									String body, JSONArray listOfAttachments, int smtpPort, String smtpUsername, String smtpPassword, int useSSL, String bccAddresses){
		LoggerI log = Log5jImp.getInstance();
		try {
			log.debug("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s] ",toAddresses,hostName,smtpPort,smtpUsername);

	    	Properties props = new Properties();
	    	props.put("mail.smtp.user", fromAddress);
	    	props.put("mail.smtp.host", hostName);
	    	props.put("mail.smtp.port", smtpPort);

			if (useSSL == 1){
				log.debug("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s]  TLS Enabled",toAddresses,hostName,smtpPort,smtpUsername);
		    	props.put("mail.smtp.starttls.enable","true");
			}
			if (useSSL == 2){
				log.debug("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s]  SSL Enabled",toAddresses,hostName,smtpPort,smtpUsername);
				props.put("mail.smtp.socketFactory.port", smtpPort);
				props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			}
			props.put("mail.smtp.debug","true");
	    	props.put("mail.smtp.auth", "true");

	    	final String username = smtpUsername;
	    	final String password = smtpPassword;
	    	//create Authenticator object to pass in Session.getInstance argument
	    	Session session = Session.getInstance(props,
				new Authenticator() {
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(username, password);
					}
				});

	    	Message message = new MimeMessage(session);
	    	message.setFrom(new InternetAddress(fromAddress));
	    	message.setSubject(subject);

	    	String[] lvAddressArray = toAddresses.split(",");
	    	if (lvAddressArray == null){
	    		InternetAddress lvInternetAddress = new InternetAddress(toAddresses);
		    	message.addRecipient(Message.RecipientType.TO, lvInternetAddress);
	    	}
	    	else{
			for (int i =0; i<lvAddressArray.length; i++){
				InternetAddress lvInternetAddress = new InternetAddress(lvAddressArray[i]);
		    	message.addRecipient(Message.RecipientType.TO, lvInternetAddress);
			}
		}

		// BCC is added only for a non-empty string, but CC below only needs to be non-null.
		if ( (bccAddresses != null) && (!bccAddresses.isEmpty()) ){
			String[] lvBCCAddressArray = bccAddresses.split(",");
			for (int i =0; i<lvBCCAddressArray.length; i++){
				InternetAddress lvInternetAddress = new InternetAddress(lvBCCAddressArray[i]);
				message.addRecipient(Message.RecipientType.BCC, lvInternetAddress);
			}
		}

		// An empty CC string still splits into one empty piece, which is passed to
		// InternetAddress.
		if (ccAddresses != null){
			String[] lvCCAddressArray = ccAddresses.split(",");
			if (lvCCAddressArray == null){
				InternetAddress lvInternetAddress = new InternetAddress(ccAddresses);
				message.addRecipient(Message.RecipientType.CC, lvInternetAddress);
			}
			else{
				for (int i =0; i<lvCCAddressArray.length; i++){
					InternetAddress lvInternetAddress = new InternetAddress(lvCCAddressArray[i]);
					message.addRecipient(Message.RecipientType.CC, lvInternetAddress);
				}
			}
		}

	    	// With attachments, the HTML body goes first in a multipart message and each file
	    	// follows as its own part. Without them, the body is set directly as HTML.
	    	if (listOfAttachments != null){
	    		BodyPart messageBodyPart = new MimeBodyPart();
		    messageBodyPart.setContent(body, "text/html; charset=UTF-8");

	    		Multipart multipart = new MimeMultipart();
	    		multipart.addBodyPart(messageBodyPart);

				// Attachment names in the JSON array are relative to this per-tenant folder, e.g.
				// tenant 7 reads from <ftp_path>/tenants/7/emailAttachments/.
				String directory = StartupProperties.getInstance().getFtp_path() + "/tenants/" + tenantId + "/emailAttachments/";
				for (int i=0; i< listOfAttachments.length(); i++){
						messageBodyPart = new MimeBodyPart();
					String lvFilename = listOfAttachments.getString(i);
					// resolveAttachmentFile throws for a name that leaves the folder. The catch
					// below then turns that into a false return, and nothing is sent.
					DataSource source = new FileDataSource(resolveAttachmentFile(directory, lvFilename));
					messageBodyPart.setDataHandler(new DataHandler(source));
					String lvShortName = getEmailFileName(lvFilename);
						log.debug("SENDING EMAIL Ad attachment: to[%s]  host[%s] port[%d] username[%s] lvFilename[%s] , lvFullPath[%s] lvShortName[%s]",
								toAddresses,hostName,smtpPort,smtpUsername,lvFilename,directory + lvFilename,lvShortName);
					messageBodyPart.setFileName(lvShortName);
					multipart.addBodyPart(messageBodyPart);
				}
				message.setContent(multipart);
	    	}
	    	else{
		    message.setContent(body, "text/html; charset=UTF-8");
	    	}

    		Transport.send(message);
	    	return true;

    	}
    	catch (Exception e) {
			log.exception(e,"EXCEPTION:  sending email");
    		return false;
    	}
    }

/**
 * Main sender: returns false without connecting when the to-address, host or username is null or
 * empty, and otherwise builds and sends one message with the given mode. Any exception, such as a
 * bad address, a missing attachment or an SMTP failure, is logged and returns false.
 */
public static boolean sendEmail(Long tenantId, String hostName, String toAddresses,String ccAddresses, String fromAddress, String subject,
		String body, JSONArray listOfAttachments, int smtpPort, String smtpUsername, String smtpPassword, int useSSL, String bccAddresses){
		LoggerI log = Log5jImp.getInstance();
		try {
			log.debug("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s] ",toAddresses,hostName,smtpPort,smtpUsername);
			// fromAddress and the password are not checked here. A bad sender address fails later
			// in InternetAddress and is caught.
			if ( (toAddresses == null) || (toAddresses.isEmpty())
				|| (hostName == null) || (hostName.isEmpty())
				|| (smtpUsername == null) || (smtpUsername.isEmpty())){
				log.debug("");
				log.debug("Invalid configuration, unable to send email");
				log.debug("");
				return false;
			}
	    	Properties props = new Properties();
	    	props.put("mail.smtp.user", fromAddress);
	    	props.put("mail.smtp.host", hostName);
	    	props.put("mail.smtp.port", smtpPort);

		// Mode 1 sets the JavaMail STARTTLS property, so the connection starts in plain text and
		// is upgraded.
		if (useSSL == 1){
			log.debug("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s]  TLS Enabled",toAddresses,hostName,smtpPort,smtpUsername);
	    	props.put("mail.smtp.starttls.enable","true");
		}
		// Mode 2 makes JavaMail open an SSL socket on the same port from the start. Both settings
		// are absent for mode 0.
		if (useSSL == 2){
		props.put("mail.smtp.socketFactory.port", smtpPort);
    		props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			log.debug("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s]  SSL Enabled",toAddresses,hostName,smtpPort,smtpUsername);
		}
	    	props.put("mail.smtp.debug","true");
	    	props.put("mail.smtp.auth", "true");

	    	final String username = smtpUsername;
	    	final String password = smtpPassword;
	    	//create Authenticator object to pass in Session.getInstance argument
	    	Session session = Session.getInstance(props,
			new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(username, password);
				}
			});

	    	Message message = new MimeMessage(session);
	    	message.setFrom(new InternetAddress(fromAddress));
	    	message.setSubject(subject);

	    	String[] lvAddressArray = toAddresses.split(",");
		// A comma split is kept only when it yields at least two pieces. Mixing both separators in
		// one string keeps the comma split.
		if ( (lvAddressArray == null) || ( lvAddressArray.length <= 1 ) ){
			lvAddressArray = toAddresses.split(";");
		}

		// A single piece after both splits means one address, so the original string is used
		// whole.
		if ( (lvAddressArray != null) && ( lvAddressArray.length > 1 ) ){
			for (int i =0; i<lvAddressArray.length; i++){
					log.debug("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s] Adding to Address[%s] ",toAddresses,hostName,smtpPort,smtpUsername,lvAddressArray[i]);
				InternetAddress lvInternetAddress = new InternetAddress(lvAddressArray[i]);
				message.addRecipient(Message.RecipientType.TO, lvInternetAddress);
			}
	    	}
		else{
				log.debug("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s] Adding to Address[%s] ",toAddresses,hostName,smtpPort,smtpUsername,toAddresses);
			InternetAddress lvInternetAddress = new InternetAddress(toAddresses);
			message.addRecipient(Message.RecipientType.TO, lvInternetAddress);
		}

		// A CC string of three or fewer characters is treated as absent. The same
		// comma-then-semicolon splitting as for TO applies.
		if ( (ccAddresses != null) && (ccAddresses.length() > 3) ){
				log.debug("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s] ccAddresses[%s] ",toAddresses,hostName,smtpPort,smtpUsername,ccAddresses);
			String[] lvCCAddressArray = ccAddresses.split(",");
			if ( (lvCCAddressArray == null) || (lvCCAddressArray.length <= 1) ){
				lvCCAddressArray = ccAddresses.split(";");
			}

			if ( (lvCCAddressArray != null) && (lvCCAddressArray.length > 1) ){
				for (int i =0; i<lvCCAddressArray.length; i++){
					log.debug("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s] adding ccAddresses[%s] ",toAddresses,hostName,smtpPort,smtpUsername,lvCCAddressArray[i]);
					InternetAddress lvInternetAddress = new InternetAddress(lvCCAddressArray[i]);
					message.addRecipient(Message.RecipientType.CC, lvInternetAddress);
				}
			}
			else{
				log.debug("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s] adding ccAddresses[%s] ",toAddresses,hostName,smtpPort,smtpUsername,ccAddresses);
				InternetAddress lvInternetAddress = new InternetAddress(ccAddresses);
				message.addRecipient(Message.RecipientType.CC, lvInternetAddress);
			}
		}

		// BCC follows the same length threshold and splitting rules as CC.
		if ( ( bccAddresses != null ) && ( bccAddresses.length() > 3 ) ){
			log.debug("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s] bccAddresses[%s] ",toAddresses,hostName,smtpPort,smtpUsername,bccAddresses);
			String[] lvBCCAddressArray = bccAddresses.split(",");
			if ( (lvBCCAddressArray == null ) || (lvBCCAddressArray.length <= 1) ){
				lvBCCAddressArray = bccAddresses.split(";");
			}
			if ( (lvBCCAddressArray != null ) && (lvBCCAddressArray.length > 1) ){
				for (int i =0; i<lvBCCAddressArray.length; i++){
					log.debug("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s] adding bccAddresses[%s] ",toAddresses,hostName,smtpPort,smtpUsername,lvBCCAddressArray[i]);
					InternetAddress lvInternetAddress = new InternetAddress(lvBCCAddressArray[i]);
					message.addRecipient(Message.RecipientType.BCC, lvInternetAddress);
				}
			}
			else{
				log.debug("SENDING EMAIL: to[%s]  host[%s] port[%d] username[%s] adding bccAddresses[%s] ",toAddresses,hostName,smtpPort,smtpUsername,bccAddresses);
				InternetAddress lvInternetAddress = new InternetAddress(bccAddresses);
				message.addRecipient(Message.RecipientType.BCC, lvInternetAddress);
			}
		}

	    	// Attachment handling matches sendEmailv1, including the folder check and the
	    	// shortened file name shown to recipients.
	    	if (listOfAttachments != null){
	    		BodyPart messageBodyPart = new MimeBodyPart();
		messageBodyPart.setContent(body, "text/html; charset=UTF-8");

	    		Multipart multipart = new MimeMultipart();
	    		multipart.addBodyPart(messageBodyPart);

			// Each attachment name must be a string. A non-string entry makes getString throw, and
			// the send returns false.
			String directory = StartupProperties.getInstance().getFtp_path() + "/tenants/" + tenantId + "/emailAttachments/";
			for (int i=0; i< listOfAttachments.length(); i++){
					messageBodyPart = new MimeBodyPart();
				String lvFilename = listOfAttachments.getString(i);
				DataSource source = new FileDataSource(resolveAttachmentFile(directory, lvFilename));
				messageBodyPart.setDataHandler(new DataHandler(source));
				String lvShortName = getEmailFileName(lvFilename);
					log.debug("SENDING EMAIL Ad attachment: to[%s]  host[%s] port[%d] username[%s] lvFilename[%s] , lvFullPath[%s] lvShortName[%s]",
							toAddresses,hostName,smtpPort,smtpUsername,lvFilename,directory + lvFilename,lvShortName);
				messageBodyPart.setFileName(lvShortName);
				multipart.addBodyPart(messageBodyPart);
			}
			message.setContent(multipart);
	    	}
	    	else{
		    message.setContent(body, "text/html; charset=UTF-8");
	    	}

    		Transport.send(message);
				log.debug("SENDING EMAIL Message Sent");
    		return true;
    	}
    	catch (Exception e) {
			log.exception(e,"EXCEPTION:  sending email");
    		return false;
    	}
    }


	/**
	 * Marks a chat as dropped: it appends a server text message, updates the chat's specific data,
	 * and sets the dropped disposition. Exceptions are only logged, so callers cannot tell whether
	 * every step ran.
	 */
	public static void dropChatInteraction(Long tenantId, String chatId){
		LoggerI log = Log5jImp.getInstance();
		try{
			// The message is sent as FROM_SERVER with an empty JSON array, and its text is what
			// the client sees as the drop reason.
			ChatMessage terminateMessage = new ChatMessage(chatId, -1,"",ChatMessage.TYPE_TEXT,"Chat dropped,  Client idle for too long.",ChatMessage.FROM_SERVER, tenantId,new JSONArray());
			ChatSessionsManager.updateChatData(tenantId,chatId, terminateMessage);
			ChatSessionsManager.updateChatSpecificData(tenantId,chatId, 1,"[]");
			// The disposition is set last, after the chat data updates, so a failure in an earlier
			// call leaves the disposition unchanged.
			DispositionHandler.setDisposition(tenantId,chatId,DispositionHandler.DISPOSITION_DROPPED,1);
		}
		catch(Exception e){
			log.exception(e, "dropChatInteraction:: EXCEPTION");
		}
	}

	/**
	 * Drops every chat row the query returns for the tenant. It returns silently when no read
	 * connection is available.
	 */
	public static void cleanChatInteractions(Long tenantId){
		LoggerI log = Log5jImp.getInstance();
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return;
		try{
			// The media type values and the workedById threshold select which rows count as open
			// chats. Each selected id is passed to dropChatInteraction.
			odbcAccess.CreatePrepareStatement("SELECT id,starttime FROM socialitems  WHERE tenantId = ? AND workedById <= 1 AND wasResponded = 0 AND ( mediatype = 1000 or  mediatype = 1010 ) ");
			odbcAccess.SetField(1, tenantId);
			ResultSet r = odbcAccess.Select();
			while (r.next()) {
				String chatId = r.getString("id");
				dropChatInteraction(tenantId,chatId);
			}
		 }
		 catch(Exception e){
		 	log.exception(e, "EXCEPTION: cleanChatInteractions");
		 }
		finally{
			// The finally block releases the connection on success and on exception, but not on
			// the early null return, where none was opened.
			odbcAccess.Disconnect();
		}
	}

	/**
	 * Maps an interaction id to the stored socialItemId of its first matching row. It returns null
	 * when there is no connection, no row or an exception.
	 */
	public static String getSocialItemId(Long tenantId, String itemId){
		LoggerI log = Log5jImp.getInstance();
		// This read uses the write connection, unlike cleanChatInteractions, which uses the read
		// connection.
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId,TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return null;
		try{
			odbcAccess.CreatePrepareStatement("SELECT socialItemId FROM socialitems  WHERE id = ?");
			odbcAccess.SetField(1, itemId);
			ResultSet r = odbcAccess.Select();
			if (r.next()) {
				return r.getString("socialItemId");
			 }
			 return null;
		 }
		 catch(Exception e){
		 	log.exception(e, "EXCEPTION: getSocialItemId");
			return null;
		 }
		finally{
			odbcAccess.Disconnect();
		}
	}

	/**
	 * Strips a prefix ending at the first underscore found at position 5 or later, e.g.
	 * "12345_report.pdf" gives "report.pdf". "ab_c.txt" has no underscore from position 5 on and
	 * is returned unchanged.
	 */
	public static String getEmailFileName(String fullName){
		if (fullName == null)
			return null;
		// Starting the search at index 5 lets underscores within the first five characters stay in
		// the name.
		int index = fullName.indexOf("_", 5);
		if (index <= 0)
			return fullName;
		return fullName.substring(index+1);
	}

	/**
	 * Resolves a name against the attachment folder and requires the result to stay inside it.
	 * "../x.pdf" canonicalizes outside the folder and throws IOException.
	 */
	private static File resolveAttachmentFile(String directory, String fileName) throws IOException {
		File base = new File(directory).getCanonicalFile();
		File file = new File(base, fileName).getCanonicalFile();
		// Canonical paths collapse ".." and symbolic links before the prefix test, and
		// Path.startsWith compares whole name elements, not raw characters.
		if (!file.toPath().startsWith(base.toPath()))
			throw new IOException("Attachment is outside the attachment folder: " + fileName);
		return file;
	}


	/**
	 * Builds an in-memory Interaction filled with defaults and links it to an Author, either found
	 * by personId, found by email, or created and saved. It returns null on any exception,
	 * including a null tenantId, profileId or workedById, which fails at the first log call or
	 * when the value is unboxed.
	 */
	public static Interaction createInteraction(Long tenantId, String chatId, Long profileId, Long groupId,
												String title, String authorName, JSONArray customFields ,
												String authorFirstName, String authorLastName, String authorEmail,
												String authorLocation, String source, int mediaType, Long workedById, int wasResponded,
												String personId){
		LoggerI log = Log5jImp.getInstance();
		try{
			log.debug("utilities::createInteraction tenantId[%s] interactionId[%s] profileId[%s] title[%s]",
				tenantId.toString(), chatId, profileId.toString(), title);
			Interaction lvItem = new Interaction();
			lvItem.setLIFO(true);
			lvItem.setId(chatId);
			lvItem.setTenantId(tenantId.toString());
			lvItem.setProfileId(profileId.toString());
			lvItem.setSocialItemId(chatId);
			lvItem.setSource(source);
			lvItem.setUrl("");
			lvItem.setTitle(title);
			lvItem.setPublicationId("");
			lvItem.setAuthorAccount(authorName);
			// All timestamps here are Unix seconds, computed separately from currentTimeMillis, so
			// they can differ by a second.
			lvItem.setDatePublished(Long.valueOf(System.currentTimeMillis()/1000));
			lvItem.setMediatype(mediaType);
			lvItem.setInfluenceScore(0.0);
			lvItem.setRelevancy(0.0);
			lvItem.setStartTime(System.currentTimeMillis()/1000);
			lvItem.setWorkedById(workedById);
			lvItem.setDispositionId("-1");
			lvItem.setWasResponded(wasResponded);
			if (wasResponded == 1){
				Long lvRespondDate = System.currentTimeMillis()/1000;
				lvItem.setRespondedDate(lvRespondDate.toString());
			}
			lvItem.setItemStartData(title);
			lvItem.setNLUTask(0);
			lvItem.setNLUTime(0L);
			lvItem.setRulesTask(0);
			lvItem.setRulesTime(0L);
			lvItem.setNBATask(0);
			lvItem.setNBATime(0L);
			lvItem.setLang("");
			lvItem.setLinkURL("");
			lvItem.setLinkCaption("");
			lvItem.setIconURL("");
			lvItem.setLikeCount(0L);
			lvItem.setPictureURL("");
			lvItem.setDescription("");
			lvItem.setPlace("");
			lvItem.setVideoURL("");
			lvItem.setParentId("");
			lvItem.setTelligentId("");
			lvItem.setItemResponseData("0");
			lvItem.setTopicThreadId("-1");
			lvItem.setTopic("");
			// An assigned time is recorded only when workedById is above 1; otherwise it is 0.
			if (workedById > 1)
				lvItem.setAssignedTime(System.currentTimeMillis()/1000);
			else
				lvItem.setAssignedTime(0L);

			lvItem.setLockByName("");
			lvItem.setSentiment(0.0);
			lvItem.setSpam(0.0);
			lvItem.setCluserId(-1L);
			lvItem.setGroupId(groupId);
			if (customFields != null){
				lvItem.setChatCustomFields(customFields);
				lvItem.setReplyData(customFields.toString());
			}

		   String lvPersonId = null;
			Author lvAuthor = null;
			// The literal string "null", in any case, counts as no personId, so lookup falls back
			// to the author's email.
			if ( (personId != null) && ! (personId.equalsIgnoreCase("null")) ) {
				lvPersonId = personId;
				 lvAuthor = AuthorManager.getAuthor(tenantId, personId);
				lvItem.setPersonId(lvPersonId);
			}
			else{
				// A person found by email sets personId only when a match is returned.
				lvPersonId = Author.getAuthorFromEmail(tenantId, authorEmail);
				if (lvPersonId != null){
					lvItem.setPersonId(lvPersonId);
				 	lvAuthor = AuthorManager.getAuthor(tenantId, lvPersonId);
				}
			}
			log.debug("utilities::createInteraction tenantId[%s] interactionId[%s] profileId[%s] GET PERSONID",
				tenantId.toString(), chatId, profileId.toString());
			// When no author is found, including a supplied personId with no matching record, a
			// new author is created and its random UUID replaces the item's personId.
			if (lvAuthor == null){
				log.debug("utilities::createInteraction tenantId[%s] interactionId[%s] profileId[%s] CREATE AUTHOR",
					tenantId.toString(), chatId, profileId.toString());
				lvAuthor = new Author();
				lvAuthor.setId(UUID.randomUUID().toString());
				// The item's id is also the chat id, so the new author record points back to this
				// chat.
				lvItem.setPersonId(lvAuthor.getId());
				lvAuthor.setItemId(lvItem.getId());
				lvAuthor.setTenantId(tenantId);
				lvAuthor.setName(authorName);
				lvAuthor.setFname(authorFirstName);
				lvAuthor.setMname("");
				lvAuthor.setLname(authorLastName);
				lvAuthor.setEmail(authorEmail);
				lvAuthor.setInfluenceScore(0.0);
				lvAuthor.setSpamScore(0);
				lvAuthor.setEnterpriseScore(0);
				lvAuthor.setGender(0);
				lvAuthor.setBirthDate(0L);
				lvAuthor.setTimezone("");
				lvAuthor.setLocale("");
				lvAuthor.setLocationName(authorLocation);
				lvAuthor.setBio("");
				log.debug("utilities::createInteraction tenantId[%s] interactionId[%s] profileId[%s] SAVE AUTHOR",
					tenantId.toString(), chatId, profileId.toString());
				// The author is written to the database before the interaction is returned. The
				// Interaction itself is not saved here.
				lvAuthor.saveNewAuthorInDatabase();
				log.debug("utilities::createInteraction tenantId[%s] interactionId[%s] profileId[%s] AUTHOR SAVED",
					tenantId.toString(), chatId, profileId.toString());
			}
			// Copies the author's stored name, which for an existing author may differ from the
			// authorName argument.
			lvItem.setAuthor(lvAuthor.getName());
			lvItem.setmAuthor(lvAuthor);

			return lvItem;
	 	}
		catch(Exception e){
			log.exception(e, "EXCEPTION:: createInteraction ");
			return null;
		}
	}
}
