/*
 * Stand-in for the CPM agent, which can't be had here: a small HTTP server on localhost that does
 * the agent's part for EBMLog. GET /CPMAGENT/EBM.CPM sends the log file's lines, then a line EOF;
 * POST /CPMAGENT/EBM.CPM with body CLEAR empties the log file; POST /CPMAGENT/INFORMATION.CPM with
 * body TEST is accepted. Anything else gets an error status.
 * Settings: java EbmAgent PORT LOGFILE
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class EbmAgent {
    public static void main(String[] args) throws IOException {
	start(Integer.parseInt(args[0]), Paths.get(args[1]));
    }

    /**
     * Serves the agent's two pages for the given log file; port 0 takes a free port.
     */
    static HttpServer start(int port, Path log) throws IOException {
	HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
	server.createContext("/CPMAGENT/EBM.CPM", exchange -> {
	    String body = requestBody(exchange);
	    if (exchange.getRequestMethod().equals("GET")) {
		StringBuilder reply = new StringBuilder();
		for (String line : Files.readAllLines(log))
		    reply.append(line).append("\n");
		reply(exchange, 200, reply.append("EOF\n").toString());
	    }
	    else if (body.equals("CLEAR")) {
		Files.write(log, new byte[0]);
		reply(exchange, 200, "");
	    }
	    else
		reply(exchange, 400, "");
	});
	server.createContext("/CPMAGENT/INFORMATION.CPM", exchange ->
	    reply(exchange, requestBody(exchange).equals("TEST") ? 200 : 400, ""));
	server.start();
	return server;
    }

    static String requestBody(HttpExchange exchange) throws IOException {
	return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    static void reply(HttpExchange exchange, int status, String text) throws IOException {
	byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
	exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
	try (OutputStream out = exchange.getResponseBody()) {
	    out.write(bytes);
	}
    }
}
