/*
 * Plain holder for one dated row of a report with five mood counts stored as strings. Every field
 * starts as an empty string rather than null, so each getter returns a non-null value until its
 * setter is given null. HMReportMain keeps a list of these rows.
 */
package org.renbelio.im;

public class HMReportData {
	private String date = new String();
	private String happy = new String();
	private String ok = new String();
	private String well = new String();
	private String sad = new String();
	private String angry = new String();
	
	public final String getDate()
	{
		return date;
	}
	
	public final void setDate(String date) {
		this.date = date;
	}
	
	public final String getHappy() {
		return happy;
	}
	
	public final void setHappy(String happy) {
		this.happy = happy;
	}
	
	public final String getOk() {
		return ok;
	}
	
	public final void setOk(String ok) {
		this.ok = ok;
	}
	
	public final String getWell() {
		return well;
	}
	
	public final void setWell(String well) {
		this.well = well;
	}
	
	public final String getSad() {
		return sad;
	}
	
	public final void setSad(String sad) {
		this.sad = sad;
	}
	
	public final String getAngry() {
		return angry;
	}
	
	public final void setAngry(String angry) {
		this.angry = angry;
	}
	
	
	
}
