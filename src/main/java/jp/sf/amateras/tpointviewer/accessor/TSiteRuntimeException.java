/*
 * Unchecked error whose message TSiteScrapingTask shows to the user in a dialog.
 */
package jp.sf.amateras.tpointviewer.accessor;

public class TSiteRuntimeException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;

	public TSiteRuntimeException(String message) {
		super(message);
	}
	
}
