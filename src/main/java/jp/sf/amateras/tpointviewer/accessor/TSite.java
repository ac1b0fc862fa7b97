/*
 * Logs in with a form POST, then fetches one history page with the same client so its session
 * cookies carry over. It parses that HTML with regexes and starts a thread that logs out and shuts
 * the client down. The order matters: login, then page fetch, then logout, because the logout
 * thread closes the connection manager. Any failure reaches the caller as TSiteRuntimeException.
 */
package jp.sf.amateras.tpointviewer.accessor;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class TSite {

	public static TPointInfo get(String userId, String password, int page) {
		try {
			// The tsite.url system property can override the base address.
			String site = System.getProperty("tsite.url", "https://tsite.jp");
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("LOGIN_ID", userId));
			params.add(new BasicNameValuePair("PASSWORD", password));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
			HttpPost httpPost = new HttpPost(
					site + "/tm/pc/login/STKIp0001010.do");
			httpPost.setEntity(entity);
			
			// The login response body is discarded; the session lives in this client's cookies, so
			// the page GET must reuse the same client.
			HttpClient httpClient = new DefaultHttpClient();
			// ログイン
			HttpEntity loginEntity = httpClient.execute(httpPost).getEntity();
			if (loginEntity != null) {
				loginEntity.consumeContent();
			}
			
			// ページを取得
			String url = site + "/tp/index.pl?xpg=PCPT0102";
			// Page 1 uses the plain URL; page 3, for example, appends &page=3.
			if (page > 1) {
				url += "&page=" + page;
			}
			String html = executeGetRequest(httpClient, url);
			
			// ログアウトのスレッドを実行
			new LogoutThread(httpClient, site).start();
			
			// 情報を取得
			return extract(html);
			
		} catch (TSiteRuntimeException ex) {
			throw ex;
		} catch (Exception ex) {
			// Any other failure, such as network I/O, becomes a TSiteRuntimeException that keeps
			// only the message.
			throw new TSiteRuntimeException(ex.getMessage());
		}
		
	}
	
	private static TPointInfo extract(String html) {
		TPointInfo info = new TPointInfo();
		// DOTALL lets the total span line breaks, and the first match is taken as the total.
		Pattern pattern = Pattern.compile("<dd class=\"number\">(.*?)</dd>", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(html);
		if (!matcher.find()) {
			throw new TSiteRuntimeException("情報の取得に失敗しました。設定が間違っている可能性があります。");
		}
		
		info.totalPoint = matcher.group(1).trim();
		
		int pos = 0;
		// Without DOTALL, each cell's tag and content must sit on one line to match.
		Pattern tdPattern = Pattern.compile("<td.*?>(.*?)</td>");
		int counter = 0;
		List<TPointHistory> list = new ArrayList<TPointHistory>();
		while (true) {
			pos = html.indexOf("<tr class=\"TPcolor", pos);
			if (pos < 0) {
				break;
			}
			counter++;
			// The first matching row is skipped; pos++ moves past it so the next indexOf finds the
			// following row.
			if (counter == 1) {
				// 最初の<tr>は無視します。
				pos++;
				continue;
			}
			// If no </tr> follows, endPos is -1 and substring throws, which get reports as
			// TSiteRuntimeException.
			int endPos = html.indexOf("</tr>", pos);
			String temp = html.substring(pos, endPos);
			matcher = tdPattern.matcher(temp);
			int matchedCounter = 0;
			// Five cells are expected: fewer leave a null and fail below, and more than five
			// overrun the array and throw.
			String[] items = new String[5];
			while (matcher.find()) {
				items[matchedCounter] = matcher.group(1).trim();
				matchedCounter++;
			}
			for (String item : items) {
				if (item == null) {
					throw new TSiteRuntimeException("情報の取得に失敗しました。設定が間違っている可能性があります。");
				}
			}
			list.add(new TPointHistory(items[0], items[1], items[2], items[3], items[4]));
			pos++;
		}
		
		info.historyList = list;
		
		// The regex needs a newline between the link tag and its label; the captured page, for
		// example 2, is added as a TPointHistoryNext marker.
		String nextPage = extractByPattern(html, "<a href=\".+?\\?xpg=PCPT0102&amp;page=([0-9]+?)\">\n次へ＞</a>");
		if (nextPage.length() > 0) {
			info.historyList.add(new TPointHistoryNext(Integer.parseInt(nextPage)));
		}
		
		info.pointLimit = extractByPattern(
				html, "<li>Tポイント有効期限：(.+?)</li>");
		info.rentalLimit = extractByPattern(
				html, "<li.+?>TSUTAYAレンタル有効期限：(.+?)</li>");
		info.cardLimit = extractByPattern(
				html, "<li>\nＴカード有効期限：(.+?)\n\n</li>");
		
		return info;
	}
	
	/**
	 * Returns group 1 of the first match, so each regex needs one capture group; no match gives an
	 * empty string.
	 */
	private static String extractByPattern(String html, String regex) {
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(html);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return "";
	}
	
	private static String executeGetRequest(HttpClient httpClient, String url) throws Exception {
		HttpGet httpGet = new HttpGet(url);
		HttpResponse res = httpClient.execute(httpGet);
		// Windows-31J is the charset used when the response declares none.
		return EntityUtils.toString(res.getEntity(), "Windows-31J");
	}
	
	/**
	 * ユーザがTSITEからログアウトするスレッドです。
	 *
	 */
	private static class LogoutThread extends Thread {
		
		private HttpClient httpClient;
		private String site;
		
		public LogoutThread(HttpClient httpClient, String site) {
			this.httpClient = httpClient;
			this.site = site;
		}
		
		@Override
		public void run() {
			try {
				String html = executeGetRequest(httpClient, site + "/logout/index.pl");
				// A client does not follow a meta refresh, so the refresh target is requested
				// explicitly.
				if (html.indexOf("<meta http-equiv=\"refresh\" content=\"0;url=/logout/index.pl?on_refresh=done\">") >= 0) {
					// 2回めのリクエストを送り返す
					executeGetRequest(httpClient, site + "/logout/index.pl?on_refresh=done");
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Runs whether logout succeeded or failed, closing the client after its last
				// request.
				httpClient.getConnectionManager().shutdown();
			}
		}
	}
	
}
