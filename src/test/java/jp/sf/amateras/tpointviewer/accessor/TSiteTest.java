/*
 * Calls TSite.get directly against a local server from stubs/accounts.txt: a full first page
 * parses to ten history rows plus a trailing next entry for page 2, and dates the page lacks come
 * back as empty strings.
 */
package jp.sf.amateras.tpointviewer.accessor;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.TSiteStandIn;

public class TSiteTest {

	private static HttpServer site;

	@BeforeClass
	public static void startSite() throws Exception {
		site = TSiteStandIn.start(0, "stubs/accounts.txt");
		System.setProperty("tsite.url", "http://localhost:" + site.getAddress().getPort());
	}

	@Test
	public void headerRowIsNoHistoryAndAbsentDatesAreEmpty() {
		TPointInfo info = TSite.get("taro", "secret1", 1);
		assertEquals(11, info.historyList.size());
		assertEquals("2026/12/10", info.historyList.get(0).appliedDate);
		assertEquals(2, ((TPointHistoryNext) info.historyList.get(10)).page);

		info = TSite.get("hanako", "secret2", 1);
		assertEquals(1, info.historyList.size());
		assertEquals("2027/01/31", info.pointLimit);
		assertEquals("", info.rentalLimit);
		assertEquals("", info.cardLimit);
	}
}
