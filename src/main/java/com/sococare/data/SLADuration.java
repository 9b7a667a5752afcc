package com.sococare.data;

import com.re.common.ODBCAccess;
import com.re.common.TenantAccessManager;
import com.re.common.logger.Log5jImp;
import com.re.common.logger.LoggerI;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;

/**
 * Working time between two instants for a tenant's calendar: holidays (table holidays) and the
 * working window of each weekday (table workinghours, key = Joda day of week, 1 = Monday ..
 * 7 = Sunday). Weekdays without a window are not worked; with no working hours at all every day is
 * worked around the clock, so with neither holidays nor hours the result is the wall-clock time.
 */
public class SLADuration
{
	private Set<LocalDate> holidays = new HashSet<LocalDate>();
	private Map<Integer, WorkingDay> workingHours;

	public SLADuration(Long tenantId)
	{
		// Both loaders return an empty collection on error. A failed load therefore falls back to
		// all-day counting, or to wall-clock time when both fail.
		this(loadTenantHolidaysFromDatabase(tenantId), loadTenantWorkingHours(tenantId));
	}

	public SLADuration(Set<DateTime> holidays, Map<Integer, WorkingDay> workingHours)
	{
		if (holidays != null)
		{
			// Each holiday counts as its calendar date in its own zone. The loader's UTC midnights
			// keep their stored date, which is then matched against days taken in dtz.
			for (DateTime lvHoliday : holidays)
				this.holidays.add(lvHoliday.toLocalDate());
		}
		this.workingHours = workingHours;
	}

	/**
	 * Working time from 'from' to 'to', days and hours taken in dtz; zero when to is not after
	 * from. Never null.
	 */
	public Duration calculateElapsedTime(DateTime from, DateTime to, DateTimeZone dtz)
	{
		long lvFrom = from.getMillis();
		long lvTo = to.getMillis();
		if (lvTo <= lvFrom)
			return Duration.ZERO;

		boolean lvAllDay = (workingHours == null || workingHours.isEmpty());
		if (lvAllDay && holidays.isEmpty())
			return new Duration(lvFrom, lvTo);

		long lvWorked = 0;
		LocalDate lvLastDay = new LocalDate(lvTo, dtz);
		// Walks every local day from the day of 'from' to the day of 'to', inclusive. Each day's
		// window is clipped to [from, to] below.
		for (LocalDate lvDay = new LocalDate(lvFrom, dtz); !lvDay.isAfter(lvLastDay); lvDay = lvDay.plusDays(1))
		{
			if (holidays.contains(lvDay))
				continue;

			DateTime lvDayStart = lvDay.toDateTimeAtStartOfDay(dtz);
			long lvStart;
			long lvEnd;
			if (lvAllDay)
			{
				lvStart = lvDayStart.getMillis();
				lvEnd = lvDay.plusDays(1).toDateTimeAtStartOfDay(dtz).getMillis();
			}
			else
			{
				// Keys are Joda days of week taken in dtz, 1 = Monday .. 7 = Sunday.
				WorkingDay lvWorkingDay = workingHours.get(lvDay.getDayOfWeek());
				if (lvWorkingDay == null)
					continue;
				lvStart = lvDayStart.plusMinutes(lvWorkingDay.getStartMinute()).getMillis();
				lvEnd = lvDayStart.plusMinutes(lvWorkingDay.getEndMinute()).getMillis();
			}

			// Example: window 540..1020 (09:00 to 17:00), from 08:00, to 10:00 gives min(10:00,
			// 17:00) - max(08:00, 09:00) = 1 hour. A result of zero or less means no overlap.
			long lvOverlap = Math.min(lvTo, lvEnd) - Math.max(lvFrom, lvStart);
			if (lvOverlap > 0)
				lvWorked += lvOverlap;
		}
		return new Duration(lvWorked);
	}

	/**
	 * The tenant's holidays as UTC midnights; empty when none or on error.
	 */
	public static Set<DateTime> loadTenantHolidaysFromDatabase(Long tenantId)
	{
		LoggerI log = Log5jImp.getInstance();
		Set<DateTime> lvHolidays = new HashSet<DateTime>();

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return lvHolidays;

		try
		{
			odbcAccess.CreatePrepareStatement("SELECT holidayDate FROM holidays WHERE tenantId = ?");
			odbcAccess.SetField(1, tenantId);
			ResultSet r = odbcAccess.Select();
			// A holidayDate that does not parse as an ISO date throws and ends the loop. Dates
			// read before it are kept.
			while (r.next())
				lvHolidays.add(LocalDate.parse(r.getString("holidayDate")).toDateTimeAtStartOfDay(DateTimeZone.UTC));
		}
		catch (Exception e)
		{
			log.exception(e, "SLADuration::loadTenantHolidaysFromDatabase - EXCEPTION tenantId[%s]", tenantId);
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		return lvHolidays;
	}

	/**
	 * The tenant's working window per Joda day of week; empty when none or on error.
	 */
	public static Map<Integer, WorkingDay> loadTenantWorkingHours(Long tenantId)
	{
		LoggerI log = Log5jImp.getInstance();
		Map<Integer, WorkingDay> lvWorkingHours = new HashMap<Integer, WorkingDay>();

		ODBCAccess odbcAccess = TenantAccessManager.getInstance().getODBCAccess(tenantId, TenantAccessManager.READ_CONNECTION);
		if (odbcAccess == null)
			return lvWorkingHours;

		try
		{
			odbcAccess.CreatePrepareStatement("SELECT dayOfWeek, startMinute, endMinute FROM workinghours WHERE tenantId = ?");
			odbcAccess.SetField(1, tenantId);
			ResultSet r = odbcAccess.Select();
			// A repeated dayOfWeek overwrites the earlier row for that day.
			while (r.next())
				lvWorkingHours.put(r.getInt("dayOfWeek"), new WorkingDay(r.getInt("startMinute"), r.getInt("endMinute")));
		}
		catch (Exception e)
		{
			log.exception(e, "SLADuration::loadTenantWorkingHours - EXCEPTION tenantId[%s]", tenantId);
		}
		finally
		{
			odbcAccess.Disconnect();
		}
		return lvWorkingHours;
	}
}
