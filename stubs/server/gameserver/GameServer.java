// Stand-in for the game's servers (the versus server at game.example and the world ranking at
// developer.example), which are not part of this project: see README. It keeps parties and scores
// in memory and answers as RangerVS and SystemManager read: lines beginning with '=', the first
// ok or errN, the rest data. Run by hand (as root, for ports 80 and 443):
//   java -cp target/test-classes gameserver.GameServer
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GameServer implements HttpHandler {
	private static final String RETURN_URL = "srvs://vs?";	// the app's return address (RangerWeb)
	private static final int PARTY_MAX = 10;				// parties one id may register
	private static final long VS_WAIT = 60000;				// ms a challenger waits between matches
	private static final char[] PASSWORD = "stand-in".toCharArray();

	private static final class Party {
		int no, ver, win, lose;
		String id, name, comment, savedata;
		long time, last_vs;
	}

	private final List<Party> parties = new ArrayList<>();
	private int next_no = 1;
	// stage -> player id -> {name, score}: each player's best score
	private final Map<String, Map<String, String[]>> scores = new HashMap<>();

	public static void main(String[] args) throws Exception {
		if (!start()) System.out.println("ports 80 and 443 are served already");
	}

	/** Serves http on 127.0.0.1:80 and https on 127.0.0.1:443; false when they are served already. */
	public static synchronized boolean start() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		HttpServer http;
		try {
			http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
		} catch (BindException e) {
			return false;
		}
		HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("gameserver.keystore", "stubs/server/keystore.p12"))) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(kmf.getKeyManagers(), null, null);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		GameServer server = new GameServer();
		http.createContext("/", server);
		https.createContext("/", server);
		http.start();
		https.start();
		return true;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
		String body;
		if (path.equals("/score/mobile_ranger_entry.php")) {
			body = entry(q);
		} else if (path.matches("/(en/|cn/)?m/mb_ranger_versus\\.php")) {
			body = versusPage(q);
		} else if (path.equals("/score/mobile_ranger_vs.php")) {
			body = match(q);
		} else if (path.equals("/score/mobile_rank2.php")) {
			body = score(q);
		} else if (path.matches("/(en/)?m/ranking\\.php")) {
			body = rankingPage(q);
		} else {
			body = null;
		}
		byte[] bytes = (body == null ? "not found" : body).getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", body != null && body.startsWith("<") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	// a: list; a,b: delete party b; a,b,c,d,e: register (name, comment, save data, version).
	private String entry(Map<String, String> q) {
		String id = q.get("a");
		if (id == null) return "=err1\n";
		String head = "=ok\n";
		if (q.containsKey("e")) {
			if (partiesOf(id).size() >= PARTY_MAX) {
				head = "=err3\n";
			} else {
				Party p = new Party();
				p.no = next_no++;
				p.id = id;
				p.name = q.get("b");
				p.comment = q.get("c");
				p.savedata = q.get("d");
				p.ver = Integer.parseInt(q.get("e"));
				p.time = System.currentTimeMillis() / 1000;
				parties.add(p);
			}
		} else if (q.containsKey("b")) {
			Party p = find(q.get("b"));
			if (p != null && p.id.equals(id)) parties.remove(p);
		}
		StringBuilder s = new StringBuilder(head);
		for (Party p : partiesOf(id)) {
			s.append('=').append(p.no).append(',').append(p.ver).append(',').append(html(p.name)).append(',')
					.append(html(p.comment)).append(',').append(p.win).append(',').append(p.lose).append(',')
					.append(per(p)).append(',').append(p.savedata).append(',').append(p.time).append('\n');
		}
		return s.toString();
	}

	// The other ids' parties, each a link to the app's return address.
	private String versusPage(Map<String, String> q) {
		Party own = find(q.get("no"));
		StringBuilder s = new StringBuilder("<html><body><ul>\n");
		for (Party p : parties) {
			if (own != null && p.id.equals(own.id)) continue;
			String href = RETURN_URL + "a=" + p.no + "&b=" + p.ver + "&c=" + url(p.name) + "&d=" + url(p.comment) + "&e=" + p.savedata;
			s.append("<li><a href=\"").append(html(href)).append("\">").append(html(p.name)).append("</a> ")
					.append(html(p.comment)).append(' ').append(p.win).append('-').append(p.lose).append("</li>\n");
		}
		return s.append("</ul></body></html>\n").toString();
	}

	// a,b,c: may challenger b of id a fight opponent c, and in how many seconds; a,b,c,d: the result
	// (d beginning with 1: the challenger won), answered with both parties' wins, losses and win %.
	private String match(Map<String, String> q) {
		Party c = find(q.get("b"));
		Party o = find(q.get("c"));
		if (c == null || !c.id.equals(q.get("a"))) return "=err1\n";
		if (o == null) return "=err2\n";
		if (o.id.equals(c.id)) return "=err4\n";
		long now = System.currentTimeMillis();
		if (!q.containsKey("d")) return "=ok\n=" + Math.max(0, c.last_vs + VS_WAIT - now) / 1000 + "\n";
		boolean won = q.get("d").startsWith("1");
		c.win += won ? 1 : 0;
		c.lose += won ? 0 : 1;
		o.win += won ? 0 : 1;
		o.lose += won ? 1 : 0;
		c.last_vs = now;
		return "=ok\n=" + c.win + "\n=" + c.lose + "\n=" + per(c) + "\n=" + o.win + "\n=" + o.lose + "\n=" + per(o) + "\n";
	}

	// b: player id, c: name, d: stage, e: score.
	private String score(Map<String, String> q) {
		Map<String, String[]> stage = scores.computeIfAbsent(q.get("d"), k -> new HashMap<>());
		String[] best = stage.get(q.get("b"));
		int score = Integer.parseInt(q.get("e"));
		if (best == null || Integer.parseInt(best[1]) < score) best = new String[] { null, String.valueOf(score) };
		best[0] = q.get("c");
		stage.put(q.get("b"), best);
		return "ok\n";
	}

	// c: stage; the kept scores, best first.
	private String rankingPage(Map<String, String> q) {
		List<String[]> list = new ArrayList<>(scores.getOrDefault(q.get("c"), new TreeMap<>()).values());
		list.sort((x, y) -> Integer.parseInt(y[1]) - Integer.parseInt(x[1]));
		StringBuilder s = new StringBuilder("<html><body><ol>\n");
		for (String[] r : list) {
			s.append("<li>").append(html(r[0])).append(' ').append(r[1]).append("</li>\n");
		}
		return s.append("</ol></body></html>\n").toString();
	}

	private List<Party> partiesOf(String id) {
		List<Party> list = new ArrayList<>();
		for (Party p : parties) {
			if (p.id.equals(id)) list.add(p);
		}
		return list;
	}

	private Party find(String no) {
		for (Party p : parties) {
			if (String.valueOf(p.no).equals(no)) return p;
		}
		return null;
	}

	private static int per(Party p) {
		return p.win + p.lose == 0 ? 0 : p.win * 100 / (p.win + p.lose);
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	private static String url(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#039;");
	}
}
