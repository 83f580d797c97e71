/*
 * Stand-in for the outside hash-lookup site that CloudIRS reads, which can't be had here: a small
 * HTTP server on 127.0.0.1 that answers GET <prefix><sha256>/analysis/ from a data file of known
 * hashes, one a line, tab-separated: sha256, file name, detection count, engine count, malware
 * name. A known hash gets a page with two tbody tables (label/value cells, then one row an engine,
 * its detections in "ltr text-red" cells); an unknown one gets 404.
 */
package lookup;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class LookupServer {

	/**
	 * Starts the server on a free port.
	 *
	 * @return the address prefix that goes before "<sha256>/analysis/"
	 */
	public static String start(File data) throws IOException {
		final Map<String, String[]> known = new HashMap<String, String[]>();
		for (String line : Files.readAllLines(data.toPath()))
			if (!line.startsWith("#") && !line.trim().isEmpty()) {
				String[] entry = line.split("\t");
				known.put(entry[0], entry);
			}

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/file/", (HttpExchange exchange) -> {
			// The path is /file/<sha256>/analysis/
			String[] path = exchange.getRequestURI().getPath().split("/");
			String[] entry = path.length == 4 && path[3].equals("analysis") ? known.get(path[2]) : null;
			byte[] body = (entry == null ? "Not found" : page(entry)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(entry == null ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/file/";
	}

	static String page(String[] entry) {
		int detections = Integer.parseInt(entry[2]);
		int engines = Integer.parseInt(entry[3]);
		StringBuilder html = new StringBuilder("<html><body><table><tbody>")
				.append("<tr><td>SHA256:</td><td>").append(entry[0]).append("</td></tr>")
				.append("<tr><td>File name:</td><td>").append(entry[1]).append("</td></tr>")
				.append("<tr><td>Detection ratio:</td><td>").append(detections).append(" / ")
				.append(engines).append("</td></tr></tbody></table><table><tbody>");
		for (int i = 1; i <= engines; i++)
			html.append("<tr><td>Engine ").append(i).append("</td>")
					.append(i <= detections ? "<td class=\"ltr text-red\">" + entry[4]
							: "<td class=\"ltr text-green\">-").append("</td></tr>");
		return html.append("</tbody></table></body></html>").toString();
	}
}
