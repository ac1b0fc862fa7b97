/*
 * Marks a further history page; it is appended last to the list, with every row field null.
 */
package jp.sf.amateras.tpointviewer.accessor;

/**
 * T-Pointの履歴の「次へ」を表すクラスです。
 *
 */
public class TPointHistoryNext extends TPointHistory {
	
	public int page;
	
	public TPointHistoryNext(int page) {
		super(null, null, null, null, null);
		this.page = page;
	}
	
}
