/*
 * History entry built with five null constructor arguments, holding only a page number.
 */
package jp.sf.amateras.tpointviewer.accessor;

public class TPointHistoryNextPage extends TPointHistory {
	public int nextPage;

	public TPointHistoryNextPage(int page) {
		super(null, null, null, null, null);
		this.nextPage = page;
	}

}
