/*
 * Builds a calendar from working-hour rows for days 1 to 5 and one holiday. It then checks that
 * SLADuration counts only working minutes between two instants, and that it falls back to
 * wall-clock time when it is given no calendar.
 */
package com.sococare.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.jupiter.api.Test;

class SLADurationTest
{
	@Test
	void workingTimeSkipsWeekendAndHoliday() throws Exception
	{
		Db.sql("DELETE FROM workinghours WHERE tenantId = ?", Db.T);
		Db.sql("DELETE FROM holidays WHERE tenantId = ?", Db.T);
		// Minutes 540 to 1020 are 9:00 to 17:00, and days without a row have no working time.
		for (int day = 1; day <= 5; day++)
			Db.sql("INSERT INTO workinghours (tenantId, dayOfWeek, startMinute, endMinute) VALUES (?, ?, 540, 1020)", Db.T, day);
		// The 23rd is the Monday between the two instants, so a whole working day drops out.
		Db.sql("INSERT INTO holidays (tenantId, holidayDate) VALUES (?, '2024-12-23')", Db.T);
		SLADuration sla = new SLADuration(SLADuration.loadTenantHolidaysFromDatabase(Db.T), SLADuration.loadTenantWorkingHours(Db.T));

		DateTimeZone utc = DateTimeZone.UTC;
		DateTime friday = new DateTime(2024, 12, 20, 16, 0, utc);
		// On the wall clock, Friday 16:00 to Tuesday 10:30 is 96 h minus 5.5 h, which is 90 h 30
		// min, or 5430 minutes.
		DateTime tuesday = new DateTime(2024, 12, 24, 10, 30, utc);
		// Friday 16:00-17:00 and Tuesday 9:00-10:30; Saturday, Sunday and Monday (holiday) are off
		assertEquals(150, sla.calculateElapsedTime(friday, tuesday, utc).getStandardMinutes());
		// no calendar: wall clock
		assertEquals(90 * 60 + 30, new SLADuration(null, null).calculateElapsedTime(friday, tuesday, utc).getStandardMinutes());
	}
}
