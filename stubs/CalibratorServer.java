/*
 * Stand-in for the Calibrator results servlet (the maker's server, which can't be had here).
 * Listens on 127.0.0.1:20005 at /servlet/Calibrator, reads what ResultPoster posts (headers
 * X-Calibrator-Version and Mobile, a body written with writeUTF holding the URL encoded results
 * and comments), appends it decoded to stubs/results.txt and answers with what it saved.
 * Run: java stubs/CalibratorServer.java
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class CalibratorServer {
	static final Path RESULTS = Path.of("stubs", "results.txt");

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 20005), 0);
		server.createContext("/servlet/Calibrator", CalibratorServer::handle);
		server.start();
		System.out.println("Calibrator results stand-in on http://127.0.0.1:20005/servlet/Calibrator, saving to " + RESULTS);
	}

	static void handle(HttpExchange exchange) throws IOException {
		String mobile = exchange.getRequestHeaders().getFirst("Mobile");
		String version = exchange.getRequestHeaders().getFirst("X-Calibrator-Version");
		if (!exchange.getRequestMethod().equals("POST")) {
			reply(exchange, 400, "Only POST is accepted.");
			return;
		}
		String results, comments;
		int stars, sections;
		try {
			String decoded = URLDecoder.decode(new DataInputStream(exchange.getRequestBody()).readUTF(), StandardCharsets.UTF_8);
			// the payload is the results, then "\n" + comments (newlines as \u001d) + "\nRating=N\n" + time
			int rating = decoded.lastIndexOf("\nRating=");
			int commentsStart = decoded.lastIndexOf('\n', rating - 1);
			results = decoded.substring(0, commentsStart);
			comments = decoded.substring(commentsStart + 1, rating).replace('\u001d', '\n');
			stars = Integer.parseInt(decoded.substring(rating + 8, decoded.indexOf('\n', rating + 1))) + 1;
			sections = results.split("\n").length;
		} catch (IOException | RuntimeException e) {
			reply(exchange, 400, "No results payload: " + e);
			return;
		}
		Files.writeString(RESULTS, "Mobile: " + mobile + "\nVersion: " + version + "\nResults:\n" + results
				+ "\nComments:\n" + comments + "\nStars: " + stars + "\n\n", StandardCharsets.UTF_8,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		reply(exchange, 200, "Thank you! Saved " + sections + " result sections for " + mobile
				+ " (Calibrator " + version + "), rated " + stars + " of 10 stars.");
	}

	static void reply(HttpExchange exchange, int code, String message) throws IOException {
		byte[] body = message.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
