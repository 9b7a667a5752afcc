package com.sococare.authorManager;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps the authors of the items: a background thread takes the author requests queued by the
 * Facebook and Twitter pollers, loads the person's profile from the network and stores the author
 * and its accounts; static methods read, build and merge authors.
 */
public class AuthorManager extends Thread
{
	/**
	 * Ends with a space so callers append the WHERE clause directly. The column names must match
	 * those createAuthorFromResultSet reads.
	 */
	private static final String SQL_AUTHOR_COLUMNS = "SELECT id, name, firstName, middleName, lastName, email, influenceScore, enterpriseScore, spamScore, "
			+ "gender, birthday, timezone, locale, locationName, bio FROM author ";

	/**
	 * Read and written only inside the synchronized getInstance, so at most one worker is ever
	 * created and started from here.
	 */
	private static AuthorManager cInstance = null;
	/**
	 * Volatile so the run loop sees stopThread called from another thread.
	 */
	private volatile boolean alive;
	private ConcurrentLinkedQueue<Author> listOfRequests = null;

	/**
	 * The single instance. Nothing else starts the worker, so the first call starts it.
	 */
	public static synchronized AuthorManager getInstance()
	{
		if (cInstance == null)
		{
			cInstance = new AuthorManager();
			// A daemon thread does not keep the JVM running at shutdown.
			cInstance.setDaemon(true);
			cInstance.start();
		}
		return cInstance;
	}

	/**
	 * Package-private, and it does not start the thread. An instance built here has its own queue
	 * that nothing polls until start is called.
	 */
	AuthorManager()
	{
		super("AuthorManager");
		listOfRequests = new ConcurrentLinkedQueue<Author>();
		alive = true;
	}

	public void stopThread()
	{
		// The loop ends after the current request or after the current sleep of up to 5 s.
		// Requests still queued then stay unhandled.
		alive = false;
	}

	/**
	 * Queues an author to load and store; returns at once. Null is ignored.
	 */
	public void addRequest(Author author)
	{
		if (author == null)
			return;
		// The queue is unbounded and keeps duplicates. The same author queued twice is loaded and
		// stored twice.
		listOfRequests.add(author);
	}

	@Override
	public void run()
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("AuthorManager Started...");

		while (alive)
		{
			try
			{
				// poll does not block. Null means the queue is empty.
				Author lvCurrentRequest = listOfRequests.poll();
				if (lvCurrentRequest != null)
				{
					handleRequest(lvCurrentRequest);
				}
				else
				{
					// A request added during the sleep waits up to 5 s. An interrupt lands in the
					// catch below and the loop goes on while alive.
					Thread.sleep(5000);
				}
			}
			catch (Exception e)
			{
				log.exception(e, "EXCEPTION: AuthorManager");
			}
		}
		log.debug("AuthorManager Ended...");
	}

	/**
	 * Loads the profile the request asks for, stores the author row when the person is new, and
	 * inserts or updates its accounts. When the network cannot be read, a new person is still
	 * stored with the name and handle the poller gave, so the handle finds the person next time;
	 * for a known person nothing changes then.
	 */
	void handleRequest(Author author)
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("AuthorManager::handleRequest tenantId[%s] id[%s] itemId[%s]", author.getTenantId(), author.getId(), author.getItemId());

		// Without an id or tenant there is no key to store under, so the request is dropped.
		if (author.getId() == null || author.getTenantId() == null)
			return;

		boolean lvLoaded = false;
		// Facebook wins when both flags are set.
		if (author.isLoadFacebookAuthor())
			lvLoaded = author.loadFacebookInformation();
		else if (author.isLoadTwitterAuthor())
			lvLoaded = author.loadTwitterInformation();

		Author lvExistingAuthor = getAuthor(author.getTenantId(), author.getId());
		if (lvExistingAuthor == null)
		{
			// The fallback name and account are only filled when the profile could not be loaded.
			if (!lvLoaded)
				setKnownHandle(author);
			// A failed save is only logged. The accounts below are still written.
			if (author.saveNewAuthorInDatabase() <= 0)
				log.error("AuthorManager::handleRequest could not save author [%s]", author.getId());
		}
		else if (!lvLoaded)
		{
			return;
		}

		// Update first. When the update changes no row or fails (0 or below), the account is
		// inserted.
		for (AuthorAccount lvAccount : author.getAccounts())
		{
			if (lvAccount.updateAccount(author.getTenantId(), author.getId()) <= 0)
				lvAccount.saveAccount(author.getTenantId(), author.getId());
		}
	}

	/**
	 * The name and account the poller already knows: the Facebook id and name, or the Twitter
	 * screen name (its numeric id is not known here).
	 */
	private void setKnownHandle(Author author)
	{
		AuthorAccount lvAccount = new AuthorAccount();
		lvAccount.setAuthorId(author.getId());
		if (author.isLoadFacebookAuthor())
		{
			author.setName(author.getFacebookUserName());
			lvAccount.setType(AuthorAccount.ACCOUNT_FACEBOOK);
			lvAccount.setHandleId(author.getFacebookUserId());
			lvAccount.setHandleName(author.getFacebookUserName());
		}
		else if (author.isLoadTwitterAuthor())
		{
			author.setName(author.getTwitterUserName());
			lvAccount.setType(AuthorAccount.ACCOUNT_TWITTER);
			lvAccount.setHandleName(author.getTwitterUserName());
			lvAccount.setProfileURL("https://twitter.com/" + author.getTwitterUserName());
		}
		else
		{
			// With neither flag, no account is added and the author keeps its own fields.
			return;
		}
		author.addAccount(lvAccount);
	}

	/**
	 * The live author (tenantId, authorId) with its accounts, or null when there is none or on
	 * error.
	 */
	public static Author getAuthor(Long tenantId, String authorId)
	{
		LoggerI log = Log5jImp.getInstance();
		// Returns without touching the database.
		if (authorId == null)
			return null;

		Author lvAuthor = null;
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return null;

		try
		{
			// deletionTime 0 marks a live author. Authors merged away by assignAuthorId carry a
			// non-zero time and are not found.
			odbcAccess.CreatePrepareStatement(SQL_AUTHOR_COLUMNS + "WHERE tenantId = ? AND id = ? AND deletionTime = 0");
			odbcAccess.SetField(1, tenantId);
			odbcAccess.SetField(2, authorId);
			ResultSet r = odbcAccess.Select();
			if (r.next())
				lvAuthor = createAuthorFromResultSet(r, tenantId, r.getString("id"));
		}
		catch (Exception e)
		{
			log.exception(e, "AuthorManager::getAuthor - EXCEPTION select");
		}
		finally
		{
			// The connection is released before the accounts are read.
			odbcAccess.Disconnect();
		}

		if (lvAuthor == null)
			return null;

		for (AuthorAccount lvAccount : AuthorAccount.getAccountsOfAuthor(tenantId, lvAuthor.getId()))
			lvAuthor.addAccount(lvAccount);
		return lvAuthor;
	}

	/**
	 * Merges author authorId2 into authorId1 (message 1703): the items, accounts and notes of
	 * authorId2 move to authorId1 and authorId2 is deleted (deletionTime set). False when
	 * authorId1 is not a live author or on a database error.
	 */
	public static boolean assignAuthorId(Long tenantId, String authorId1, String authorId2)
	{
		LoggerI log = Log5jImp.getInstance();
		log.debug("AuthorManager::assignAuthorId tenantId[%s] authorId1[%s] authorId2[%s]", tenantId, authorId1, authorId2);

		// A null authorId1 also ends here, because getAuthor returns null for it, so the equals
		// below never sees null.
		if (getAuthor(tenantId, authorId1) == null)
			return false;
		// Checked before any update. With equal ids the last step would mark the surviving author
		// deleted.
		if (authorId1.equals(authorId2))
			return true;

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.WRITE_CONNECTION);
		if (odbcAccess == null)
			return false;

		try
		{
			// A failing step returns before the later ones run, so authorId2 is only marked
			// deleted after all three moves succeeded.
			String[] lvMoves = { "UPDATE socialitems SET personId = ? WHERE tenantId = ? AND personId = ?",
					"UPDATE authoraccounts SET id = ? WHERE tenantId = ? AND id = ?",
					"UPDATE itemsnotes SET authorId = ? WHERE tenantId = ? AND authorId = ?" };
			for (String lvQuery : lvMoves)
			{
				odbcAccess.CreatePrepareStatement(lvQuery);
				odbcAccess.SetField(1, authorId1);
				odbcAccess.SetField(2, tenantId);
				odbcAccess.SetField(3, authorId2);
				// Only a negative result is an error. 0 rows just means authorId2 had none of
				// these.
				if (odbcAccess.InsertUpdate() < 0)
					return false;
			}

			// The deletionTime = 0 guard keeps the first deletion time of an author that is
			// already deleted.
			odbcAccess.CreatePrepareStatement("UPDATE author SET deletionTime = ? WHERE tenantId = ? AND id = ? AND deletionTime = 0");
			// Epoch seconds, e.g. 1700000000123 ms is stored as 1700000000.
			odbcAccess.SetField(1, System.currentTimeMillis() / 1000);
			odbcAccess.SetField(2, tenantId);
			odbcAccess.SetField(3, authorId2);
			// Also true when authorId2 was already deleted and no row changed.
			return odbcAccess.InsertUpdate() >= 0;
		}
		catch (Exception e)
		{
			log.exception(e, "AuthorManager::assignAuthorId - EXCEPTION update");
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		// Reached only after an exception.
		return false;
	}

	/**
	 * An author (without accounts) from the current row of a SELECT of the author columns id,
	 * name, firstName, middleName, lastName, email, influenceScore, enterpriseScore, spamScore,
	 * gender, birthday, timezone, locale, locationName, bio. Null on error.
	 */
	public static Author createAuthorFromResultSet(ResultSet r, Long tenantId, String id)
	{
		try
		{
			Author lvAuthor = new Author();
			lvAuthor.setId(id);
			lvAuthor.setTenantId(tenantId);
			lvAuthor.setName(r.getString("name"));
			lvAuthor.setFname(r.getString("firstName"));
			lvAuthor.setMname(r.getString("middleName"));
			lvAuthor.setLname(r.getString("lastName"));
			lvAuthor.setEmail(r.getString("email"));
			// JDBC getDouble and getInt return 0 for SQL NULL, so missing scores and gender read
			// as 0.
			lvAuthor.setInfluenceScore(r.getDouble("influenceScore"));
			lvAuthor.setEnterpriseScore(r.getInt("enterpriseScore"));
			lvAuthor.setSpamScore(r.getInt("spamScore"));
			lvAuthor.setGender(r.getInt("gender"));
			lvAuthor.setBirthDate(r.getLong("birthday"));
			lvAuthor.setTimezone(r.getString("timezone"));
			lvAuthor.setLocale(r.getString("locale"));
			lvAuthor.setLocationName(r.getString("locationName"));
			lvAuthor.setBio(r.getString("bio"));
			return lvAuthor;
		}
		catch (Exception e)
		{
			Log5jImp.getInstance().exception(e, "AuthorManager::createAuthorFromResultSet - EXCEPTION");
		}
		return null;
	}
}
