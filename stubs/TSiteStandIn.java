/*
 * A stand-in for the T-SITE web site, for runs and tests on machines that cannot reach it. It
 * serves, from a plain data file of accounts, just the pages that TSite asks for and reads: the
 * login, the member's point page and the logout with its meta refresh.
 *
 * Run: java stubs/TSiteStandIn.java PORT DATAFILE
 * Data file: UTF-8, one record a line, fields split by tabs, # starts a comment:
 *   account	ID	PASSWORD	TOTAL	POINT_LIMIT	RENTAL_LIMIT	CARD_LIMIT   (- for a date the page lacks)
 *   history	ID	APPLIED_DATE	USED_DATE	DETAIL	TYPE	POINT        (newest first)
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class TSiteStandIn {

	private static final int ROWS_PER_PAGE = 10;
	private static final Charset PAGE_CHARSET = Charset.forName("Windows-31J");

	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	private final Map<String, List<String[]>> histories = new HashMap<String, List<String[]>>();
	/** Session cookie value to member id. */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("T-SITE stand-in: http://localhost:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, String dataFile) throws IOException {
		TSiteStandIn site = new TSiteStandIn();
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\t");
			if (fields[0].equals("account")) {
				site.accounts.put(fields[1], fields);
			} else if (fields[0].equals("history")) {
				site.histories.computeIfAbsent(fields[1], id -> new ArrayList<String[]>()).add(fields);
			}
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/tm/pc/login/STKIp0001010.do", site::login);
		server.createContext("/tp/index.pl", site::pointPage);
		server.createContext("/logout/index.pl", site::logout);
		server.start();
		return server;
	}

	private void login(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.US_ASCII);
		Map<String, String> form = parse(body);
		String[] account = accounts.get(form.get("LOGIN_ID"));
		if (account != null && account[2].equals(form.get("PASSWORD"))) {
			String session = UUID.randomUUID().toString();
			sessions.put(session, account[1]);
			exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
		}
		send(exchange, "<html><body>ログイン</body></html>");
	}

	private void pointPage(HttpExchange exchange) throws IOException {
		String member = sessions.get(session(exchange));
		if (member == null) {
			send(exchange, "<html><body><form method=\"post\">ログインしてください</form></body></html>");
			return;
		}
		String[] account = accounts.get(member);
		String page = parse(exchange.getRequestURI().getRawQuery()).get("page");
		int pageNo = page == null ? 1 : Integer.parseInt(page);
		List<String[]> rows = histories.getOrDefault(member, new ArrayList<String[]>());
		StringBuilder html = new StringBuilder("<html><body>\n<dl>\n<dt>保有ポイント</dt>\n<dd class=\"number\">\n")
				.append(account[3]).append("\n</dd>\n</dl>\n<table>\n<tr class=\"TPcolor1\">")
				.append("<th>反映日</th><th>利用日</th><th>内容</th><th>種別</th><th>ポイント</th></tr>\n");
		int end = Math.min(pageNo * ROWS_PER_PAGE, rows.size());
		for (int i = (pageNo - 1) * ROWS_PER_PAGE; i < end; i++) {
			html.append("<tr class=\"TPcolor2\">");
			for (int cell = 2; cell < 7; cell++) {
				html.append("<td>").append(rows.get(i)[cell]).append("</td>");
			}
			html.append("</tr>\n");
		}
		html.append("</table>\n");
		if (end < rows.size()) {
			html.append("<a href=\"/tp/index.pl?xpg=PCPT0102&amp;page=").append(pageNo + 1).append("\">\n次へ＞</a>\n");
		}
		html.append("<ul>\n");
		if (!account[4].equals("-")) {
			html.append("<li>Tポイント有効期限：").append(account[4]).append("</li>\n");
		}
		if (!account[5].equals("-")) {
			html.append("<li class=\"rental\">TSUTAYAレンタル有効期限：").append(account[5]).append("</li>\n");
		}
		if (!account[6].equals("-")) {
			html.append("<li>\nＴカード有効期限：").append(account[6]).append("\n\n</li>\n");
		}
		send(exchange, html.append("</ul>\n</body></html>").toString());
	}

	private void logout(HttpExchange exchange) throws IOException {
		if ("on_refresh=done".equals(exchange.getRequestURI().getRawQuery())) {
			sessions.remove(session(exchange));
			send(exchange, "<html><body>ログアウトしました</body></html>");
		} else {
			send(exchange, "<html><head><meta http-equiv=\"refresh\" content=\"0;url=/logout/index.pl?on_refresh=done\"></head></html>");
		}
	}

	/** The session cookie's value, or "" without one. */
	private static String session(HttpExchange exchange) {
		String cookie = exchange.getRequestHeaders().getFirst("Cookie");
		Matcher matcher = Pattern.compile("session=([^;]+)").matcher(cookie == null ? "" : cookie);
		return matcher.find() ? matcher.group(1) : "";
	}

	private static Map<String, String> parse(String text) {
		Map<String, String> values = new HashMap<String, String>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			String[] nameValue = pair.split("=", 2);
			values.put(nameValue[0], nameValue.length == 2 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return values;
	}

	private static void send(HttpExchange exchange, String html) throws IOException {
		byte[] body = html.getBytes(PAGE_CHARSET);
		exchange.getResponseHeaders().add("Content-Type", "text/html; charset=Windows-31J");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
