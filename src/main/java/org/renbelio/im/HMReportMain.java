/*
 * Groups the rows of a mood report, as a list of HMReportData, together with one total string per
 * mood. Fields start as an empty list and empty strings. getDataList returns the list held in the
 * field, so adding to it changes this object. setDataList replaces that reference, and a null
 * passed in is kept and later returned by getDataList.
 */
package org.renbelio.im;

import java.util.ArrayList;
import java.util.List;

public class HMReportMain {
	private List<HMReportData> dataList = new ArrayList<HMReportData>();
	private String totalHappy = new String();
	private String totalOk = new String();
	private String totalWell = new String();
	private String totalSad = new String();
	private String totalAngry = new String();
	
	public final List<HMReportData> getDataList() {
		return dataList;
	}
	
	public final void setDataList(List<HMReportData> dataList) {
		this.dataList = dataList;
	}
	
	public final String getTotalHappy() {
		return totalHappy;
	}
	
	public final void setTotalHappy(String totalHappy) {
		this.totalHappy = totalHappy;
	}
	
	public final String getTotalOk() {
		return totalOk;
	}
	
	public final void setTotalOk(String totalOk) {
		this.totalOk = totalOk;
	}
	
	public final String getTotalWell() {
		return totalWell;
	}
	
	public final void setTotalWell(String totalWell) {
		this.totalWell = totalWell;
	}
	
	public final String getTotalSad() {
		return totalSad;
	}
	public final void setTotalSad(String totalSad) {
		this.totalSad = totalSad;
	}
	
	public final String getTotalAngry() {
		return totalAngry;
	}
	
	public final void setTotalAngry(String totalAngry) {
		this.totalAngry = totalAngry;
	}
	
}
