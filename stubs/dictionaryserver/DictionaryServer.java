package dictionaryserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the dictionary server, which can't be had. On port 80 of this machine (stubs/hosts
 * points dictionaries.example and downloads.example here) it answers getDicts.php with
 * "Available:" and the codes of the Hunspell dictionaries installed under /usr/share/hunspell, and
 * getDictR.php?dict=CODE with that dictionary as a .jet file (the .aff's length in bytes on the
 * first line, then the .aff, then the .dic), or 404 for a code it can't make.
 */
public class DictionaryServer {

	private static final File HUNSPELL = new File("/usr/share/hunspell");
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/spellcheck/getDicts.php", exchange ->
				send(exchange, 200, ("Available:" + String.join(",", codes())).getBytes("UTF-8")));
		server.createContext("/spellcheck/getDictR.php", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			String code = query == null ? "" : query.replaceFirst("^dict=", "");
			if (codes().contains(code))
				send(exchange, 200, makeJet(code));
			else
				send(exchange, 404, new byte[0]);
		});
		server.start();
	}

	static List<String> codes() {
		List<String> codes = new ArrayList<String>();
		String[] names = HUNSPELL.list();
		for (String name : names == null ? new String[0] : names) {
			String code = name.replaceFirst("\\.aff$", "");
			if (name.endsWith(".aff") && new File(HUNSPELL, code + ".dic").exists())
				codes.add(code);
		}
		Collections.sort(codes);
		return codes;
	}

	public static byte[] makeJet(String code) throws IOException {
		File aff = new File(HUNSPELL, code + ".aff");
		ByteArrayOutputStream jet = new ByteArrayOutputStream();
		jet.write((aff.length() + "\n").getBytes("UTF-8"));
		jet.write(Files.readAllBytes(aff.toPath()));
		jet.write(Files.readAllBytes(new File(HUNSPELL, code + ".dic").toPath()));
		return jet.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
