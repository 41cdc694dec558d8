package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ad network's server, on this machine. GET /vast answers with the VAST file,
 * where "{server}" stands for this server's address; /media/NAME serves the file NAME beside it;
 * every other request (tracking, installs) is printed and answered with 200. Each request is kept
 * in requests. Run alone: java -cp target/classes adserver.AdServer [port]
 */
public class AdServer
{
	public final List<String> requests = new CopyOnWriteArrayList<>();
	public File vast = new File("stubs/vast.xml");
	private final HttpServer server;
	
	public AdServer(int _port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", _port), 0);
		server.createContext("/", this::handle);
		server.start();
	}
	
	private void handle(HttpExchange _exchange) throws IOException
	{
		String path = _exchange.getRequestURI().getPath();
		requests.add(_exchange.getRequestURI().toString());
		byte[] body = new byte[0];
		
		if (path.equals("/vast"))
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			body = Files.readString(vast.toPath()).replace("{server}", base).getBytes(StandardCharsets.UTF_8);
		}
		else if (path.startsWith("/media/"))
		{
			body = Files.readAllBytes(new File(vast.getParentFile(), new File(path).getName()).toPath());
		}
		else
		{
			System.out.println("[ad server] " + _exchange.getRequestURI());
		}
		_exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = _exchange.getResponseBody())
		{
			out.write(body);
		}
	}
	
	public void stop()
	{
		server.stop(0);
	}
	
	public static void main(String[] _args) throws IOException
	{
		new AdServer(_args.length > 0 ? Integer.parseInt(_args[0]) : 8089);
	}
}
