/*
 * Seeds one live and one deleted disposition, then checks that getDispositions returns the default
 * disposition first, followed only by the live one.
 */
package com.sococare.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

class DispositionManagerTest
{
	@Test
	void reviewDispositionThenTheTenantsLiveOnes() throws Exception
	{
		Db.sql("DELETE FROM dispositions WHERE tenantId = ?", Db.T);
		Db.sql("INSERT INTO dispositions (id, tenantId, name, deletionTime) VALUES (8802, ?, 'Solved', 0), (8803, ?, 'Old', 1)", Db.T, Db.T);
		JSONArray list = DispositionManager.getDispositions("agent", Db.T);
		assertEquals(2, list.length());
		// The default disposition is not among the inserted rows, yet it comes at index 0; 'Old',
		// with a non-zero deletionTime, is left out, which gives the count of 2.
		assertEquals(DispositionManager.DEFAULT_DISPOSITIONID, list.getJSONObject(0).getLong("id"));
		assertEquals("Solved", list.getJSONObject(1).getString("name"));
	}
}
