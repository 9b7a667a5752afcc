/*
 * Integration tests of ODBCAccess against a live database. Before each test the config file is
 * loaded and TenantAccessManager is pointed at its primary and secondary connections. Every row a
 * test writes carries this instance's random requestCode, and cleanUp deletes those rows after
 * each test. The tests check an insert, update and select round trip, that a duplicate insert
 * reports failure through its return value, that bad SQL yields an empty non-null result, and the
 * fallback to the secondary database.
 */
package com.re.common;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileInputStream;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Needs the MariaDB of scripts/services.sh (settings from config/config.properties).
 */
class ODBCAccessTest
{
	private Properties config = new Properties();
	/**
	 * Twelve characters of a random UUID, so repeated or concurrent runs never share a requestCode
	 * and cleanUp deletes only this test's rows.
	 */
	private String code = UUID.randomUUID().toString().substring(0, 12);

	@BeforeEach
	void configure() throws Exception
	{
		Class.forName("com.mysql.jdbc.Driver");
		try (FileInputStream in = new FileInputStream("config/config.properties"))
		{
			config.load(in);
		}
		useDatabases(config.getProperty("primary_connection"), config.getProperty("secondary_connection"));
	}

	@AfterEach
	void cleanUp()
	{
		// Restores the real primary first, because secondaryIsUsedWhenPrimaryRefuses leaves it
		// pointing at a refused port and the delete would otherwise not connect.
		useDatabases(config.getProperty("primary_connection"), config.getProperty("secondary_connection"));
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.WRITE_CONNECTION);
		odbcAccess.CreatePrepareStatement("DELETE FROM callbacks WHERE requestCode = ?");
		odbcAccess.SetField(1, code);
		odbcAccess.InsertUpdate();
		odbcAccess.Disconnect();
	}

	private void useDatabases(String primary, String secondary)
	{
		// Both connections log in with the primary user and password.
		TenantAccessManager.getInstance().setConfigDataSourceInformation(primary, secondary,
				config.getProperty("primary_user"), config.getProperty("primary_password"));
	}

	private int insertCallback(ODBCAccess odbcAccess, Long tenantId)
	{
		odbcAccess.CreatePrepareStatement("INSERT INTO callbacks (requestCode, tenantId, redirectURL, itemId, creationTime) VALUES (?,?,?,?,?)");
		odbcAccess.SetField(1, code);
		odbcAccess.SetField(2, tenantId);
		odbcAccess.SetField(3, "http://example.com/back");
		odbcAccess.SetField(4, "item-1");
		odbcAccess.SetField(5, 1700000000L);
		return odbcAccess.InsertUpdate();
	}

	@Test
	void insertUpdateSelectRoundTrip() throws Exception
	{
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(1L, TenantAccessManager.WRITE_CONNECTION);
		try
		{
			// A null tenantId must be stored as SQL NULL, which the select checks with getObject.
			assertEquals(1, insertCallback(odbcAccess, null));
			odbcAccess.CreatePrepareStatement("UPDATE callbacks SET creationTime = ? WHERE requestCode = ?");
			// Bound as an int and read back as the long 42.
			odbcAccess.SetField(1, 42);
			odbcAccess.SetField(2, code);
			assertEquals(1, odbcAccess.InsertUpdate());

			odbcAccess.CreatePrepareStatement("SELECT tenantId, itemId, creationTime FROM callbacks WHERE requestCode = ?");
			odbcAccess.SetField(1, code);
			ResultSet r = odbcAccess.Select();
			assertTrue(r.next());
			assertNull(r.getObject("tenantId"));
			assertEquals("item-1", r.getString("itemId"));
			assertEquals(42L, r.getLong("creationTime"));
			// The requestCode matches exactly one row.
			assertFalse(r.next());
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}

	@Test
	void duplicateKeyInsertReturnsFailureInsteadOfThrowing()
	{
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(1L, TenantAccessManager.WRITE_CONNECTION);
		try
		{
			assertEquals(1, insertCallback(odbcAccess, 1L));
			// The same requestCode a second time hits a unique key. InsertUpdate must return 0 or
			// less instead of throwing.
			assertTrue(insertCallback(odbcAccess, 1L) <= 0);
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}

	@Test
	void selectWithBadSqlGivesEmptyResult() throws Exception
	{
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(-1L, TenantAccessManager.READ_CONNECTION);
		try
		{
			odbcAccess.CreatePrepareStatement("SELECT nosuchcolumn FROM nosuchtable WHERE id = ?");
			odbcAccess.SetField(1, 1L);
			// Bad SQL gives a non-null ResultSet with no rows rather than an exception.
			ResultSet r = odbcAccess.Select();
			assertNotNull(r);
			assertFalse(r.next());
		}
		finally
		{
			odbcAccess.Disconnect();
		}
	}

	@Test
	void secondaryIsUsedWhenPrimaryRefuses() throws Exception
	{
		// Nothing listens on port 1, so the primary refuses and getODBCAccess must fall back to
		// the secondary.
		useDatabases("jdbc:mysql://127.0.0.1:1/renbelio", config.getProperty("secondary_connection"));
		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(1L, TenantAccessManager.READ_CONNECTION);
		assertNotNull(odbcAccess);
		odbcAccess.Disconnect();

		// With no secondary configured the same refusal makes getODBCAccess return null.
		useDatabases("jdbc:mysql://127.0.0.1:1/renbelio", null);
		assertNull(TenantAccessManager.getInstance().getODBCAccess(1L, TenantAccessManager.READ_CONNECTION));
	}
}
