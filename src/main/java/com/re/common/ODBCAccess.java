package com.re.common;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.rowset.RowSetProvider;

import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

/**
 * One JDBC connection with at most one prepared statement at a time, used by one thread for one
 * acquisition and closed by Disconnect(). Nothing here throws: SQL errors are logged, Select()
 * then gives an empty result and InsertUpdate() -1.
 */
public class ODBCAccess
{
	/**
	 * Both fields are null when not connected or not prepared; every public method logs instead of
	 * throwing then.
	 */
	private Connection mConnection = null;
	private PreparedStatement mStatement = null;

	/**
	 * Connects to the first data source of ds (slot order) that accepts the connection.
	 */
	public boolean ConnectToDataSource(ODBCDataSource ds)
	{
		// A failed attempt leaves no connection behind, so the next one starts clean; an empty
		// list gives false.
		for (DatabaseAccess lvDatabase : ds.getDataSources())
		{
			if (connect(lvDatabase.getUrl(), lvDatabase.getUser(), lvDatabase.getPassword()))
				return true;
		}
		return false;
	}

	boolean connect(String url, String user, String password)
	{
		LoggerI log = Log5jImp.getInstance();
		// This closes any earlier statement and connection first, so reusing this object leaves
		// nothing open; after a failure mConnection stays null.
		Disconnect();
		try
		{
			mConnection = DriverManager.getConnection(url, user, password);
			return true;
		}
		catch (SQLException e)
		{
			// The password is not logged.
			log.exception(e, "ODBCAccess::connect failed url[%s] user[%s]", url, user);
			return false;
		}
	}

	/**
	 * Prepares sql; the previous statement and its ResultSet are closed.
	 */
	public void CreatePrepareStatement(String sql)
	{
		LoggerI log = Log5jImp.getInstance();
		// Closing the statement also closes the ResultSet of the last Select, so read that result
		// fully before preparing the next statement.
		closeStatement();
		try
		{
			// Without a connection this throws and is logged. mStatement stays null, so the
			// following SetField calls only log and Select gives an empty result.
			mStatement = mConnection.prepareStatement(sql);
		}
		catch (Exception e)
		{
			log.exception(e, "ODBCAccess::CreatePrepareStatement failed sql[%s]", sql);
		}
	}

	public void SetField(int index, int value)
	{
		LoggerI log = Log5jImp.getInstance();
		try
		{
			mStatement.setInt(index, value);
		}
		catch (Exception e)
		{
			log.exception(e, "ODBCAccess::SetField failed index[%d]", index);
		}
	}

	public void SetField(int index, long value)
	{
		LoggerI log = Log5jImp.getInstance();
		try
		{
			mStatement.setLong(index, value);
		}
		catch (Exception e)
		{
			log.exception(e, "ODBCAccess::SetField failed index[%d]", index);
		}
	}

	public void SetField(int index, Long value)
	{
		LoggerI log = Log5jImp.getInstance();
		try
		{
			// A null Long is bound as a SQL NULL of type BIGINT rather than failing on unboxing.
			if (value == null)
				mStatement.setNull(index, Types.BIGINT);
			else
				mStatement.setLong(index, value);
		}
		catch (Exception e)
		{
			log.exception(e, "ODBCAccess::SetField failed index[%d]", index);
		}
	}

	public void SetField(int index, String value)
	{
		LoggerI log = Log5jImp.getInstance();
		try
		{
			mStatement.setString(index, value);
		}
		catch (Exception e)
		{
			log.exception(e, "ODBCAccess::SetField failed index[%d]", index);
		}
	}

	/**
	 * Runs the prepared query. Never null: on an error the result is empty.
	 */
	public ResultSet Select()
	{
		LoggerI log = Log5jImp.getInstance();
		try
		{
			return mStatement.executeQuery();
		}
		catch (Exception e)
		{
			log.exception(e, "ODBCAccess::Select failed [%s]", mStatement);
		}
		try
		{
			// An empty CachedRowSet: next() is false at once, so callers need no null check.
			return RowSetProvider.newFactory().createCachedRowSet();
		}
		catch (SQLException e)
		{
			throw new IllegalStateException("no empty ResultSet available", e);
		}
	}

	/**
	 * Runs the prepared INSERT, UPDATE, DELETE (or LOAD DATA). Returns the affected rows, or -1
	 * on an error such as a duplicate key.
	 */
	public int InsertUpdate()
	{
		LoggerI log = Log5jImp.getInstance();
		try
		{
			return mStatement.executeUpdate();
		}
		catch (Exception e)
		{
			log.exception(e, "ODBCAccess::InsertUpdate failed [%s]", mStatement);
			return -1;
		}
	}

	public void Disconnect()
	{
		// The statement is closed before the connection. Both fields end null, so Disconnect may
		// be called again.
		closeStatement();
		if (mConnection != null)
		{
			try
			{
				mConnection.close();
			}
			catch (SQLException e)
			{
				Log5jImp.getInstance().exception(e, "ODBCAccess::Disconnect");
			}
			mConnection = null;
		}
	}

	private void closeStatement()
	{
		if (mStatement != null)
		{
			try
			{
				mStatement.close();
			}
			catch (SQLException e)
			{
				Log5jImp.getInstance().exception(e, "ODBCAccess::closeStatement");
			}
			mStatement = null;
		}
	}
}
