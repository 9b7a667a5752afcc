/*
 * Test helper that runs one write statement on tenant T. Each call reloads the config and sets the
 * data source to the primary only, with no secondary.
 */
package com.sococare.data;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;

import java.io.FileInputStream;
import java.util.Properties;

/** Test helper: the database of config/config.properties; tenant T holds no other data. */
final class Db
{
	static final Long T = 88L;

	static void sql(String query, Object... args) throws Exception
	{
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream("config/config.properties"))
		{
			p.load(in);
		}
		TenantAccessManager.getInstance().setConfigDataSourceInformation(p.getProperty("primary_connection"), null,
				p.getProperty("primary_user"), p.getProperty("primary_password"));
		ODBCAccess db = TenantAccessManager.getInstance().getODBCAccess(T, TenantAccessManager.WRITE_CONNECTION);
		db.CreatePrepareStatement(query);
		for (int i = 0; i < args.length; i++)
			db.SetField(i + 1, String.valueOf(args[i]));
		db.InsertUpdate();
		db.Disconnect();
	}
}
