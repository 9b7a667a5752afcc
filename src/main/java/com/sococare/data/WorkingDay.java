package com.sococare.data;

/**
 * The working window of one weekday (table workinghours): minutes after midnight, start inclusive,
 * end exclusive (0..1440).
 */
public class WorkingDay
{
	private int startMinute;
	private int endMinute;

	/**
	 * No order check on the bounds. When endMinute <= startMinute the day adds no working time.
	 */
	public WorkingDay(int startMinute, int endMinute)
	{
		this.startMinute = startMinute;
		this.endMinute = endMinute;
	}

	public int getStartMinute()
	{
		return startMinute;
	}

	public int getEndMinute()
	{
		return endMinute;
	}
}
