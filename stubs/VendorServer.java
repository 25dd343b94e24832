// A stand-in for the vendor's licence and update server, for local runs only: the real one can't be had here.
// Run: java stubs/VendorServer.java PORT LATEST_VERSION
// /version answers LATEST_VERSION; /activate refuses every key; anything else (such as the vendor's web pages,
// reached through it as a proxy) is not found.
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VendorServer
{
	public static void main(String[] args) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/version", exchange -> answer(exchange, 200, args[1]));
		server.createContext("/activate", exchange -> answer(exchange, 200, "invalid"));
		server.createContext("/", exchange -> answer(exchange, 404, "not found"));
		server.start();
		System.out.println("Stand-in vendor server on localhost:" + args[0] + ", latest version " + args[1]);
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
