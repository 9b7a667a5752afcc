package com.re.common;

/**
 * Where one database is: a JDBC URL (jdbc:mysql://...) and its credentials. Any of them may be
 * null (unset properties); connecting then fails.
 */
public class DatabaseAccess
{
	/**
	 * Only url, user and password are kept; any of them may be null, and connecting then fails.
	 */
	private final String mUrl;
	private final String mUser;
	private final String mPassword;

	/**
	 * The id is the slot the caller also passes to ODBCDataSource.createDataSource. The six
	 * trailing numbers are pool tuning values (sizes, wait and idle times in ms). Every
	 * ODBCAccess opens its own connection, so they are accepted and not used.
	 */
	public DatabaseAccess(int id, String url, String user, String password, int maxActive, int maxIdle, int minIdle, int maxWait, int numTestsPerEviction, int minEvictableIdleTime)
	{
		mUrl = url;
		mUser = user;
		mPassword = password;
	}

	/**
	 * The getters are package-private, so only com.re.common reads the credentials.
	 */
	String getUrl()
	{
		return mUrl;
	}

	String getUser()
	{
		return mUser;
	}

	String getPassword()
	{
		return mPassword;
	}
}
