/*
 * Holds what TSite.extract scrapes from one page; expiry dates not found are empty strings.
 */
package jp.sf.amateras.tpointviewer.accessor;

import java.util.List;

public class TPointInfo {
	
	public String totalPoint;
	public List<TPointHistory> historyList;
	
	public String pointLimit;
	public String rentalLimit;
	public String cardLimit;
	
}
