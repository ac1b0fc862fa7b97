/*
 * Carries one point-history row as five raw strings, filled by TSite.extract from a table row's
 * cells.
 */
package jp.sf.amateras.tpointviewer.accessor;

public class TPointHistory {
	
	public String appliedDate;
	public String usedDate;
	public String detail;
	public String type;
	public String point;
	
	/**
	 * Arguments follow the cell order in the row.
	 */
	public TPointHistory(String appliedDate, String usedDate, String detail, String type, String point) {
		this.appliedDate = appliedDate;
		this.usedDate = usedDate;
		this.detail = detail;
		this.type = type;
		this.point = point;
	}
	
}
