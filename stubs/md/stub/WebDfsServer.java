/*
 * Stand-in for the web file server that HttpFileSystem talks to, which is not part of this project.
 * It keeps files in memory per path and key and speaks the protocol of md.base.fs.utils.Http:
 * PUT, GET and DELETE on any path with ?key=K&rep=true|false; 200 OK, 300 not found, 301 already
 * exists, 303 delete failed, 400 bad request. Given a ZooKeeper address and a node, it announces
 * itself there as an ephemeral node holding its Properties (baseUrl, keyName) in text form.
 *
 * Start: WebDfsServer <port> [<zookeeper connect string> <node>]
 */
package md.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import md.base.fs.utils.Misc;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class WebDfsServer implements HttpHandler {
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>(); // path?key -> file
	private final HttpServer server;
	private ZooKeeper zoo;

	public WebDfsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/dfs";
	}

	/**
	 * Creates node as an ephemeral node with this server's Properties, making its missing parents.
	 */
	public void announce(String zooHosts, String node) throws Exception {
		zoo = new ZooKeeper(zooHosts, 30000, event -> { });
		for (int i = node.indexOf('/', 1); i > 0; i = node.indexOf('/', i + 1)) {
			try {
				zoo.create(node.substring(0, i), new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
			} catch (KeeperException.NodeExistsException ex) {
			}
		}
		Properties prop = new Properties();
		prop.setProperty("baseUrl", getBaseUrl());
		prop.setProperty("keyName", "key");
		StringWriter text = new StringWriter();
		prop.store(text, null);
		zoo.create(node, text.toString().getBytes("ISO-8859-1"), ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
	}

	/**
	 * Stops serving; the announced node goes with the ZooKeeper session.
	 */
	public void stop() throws InterruptedException {
		server.stop(0);
		if (zoo != null)
			zoo.close();
	}

	public void handle(HttpExchange exchange) throws IOException {
		String key = null;
		boolean replace = false;
		String query = exchange.getRequestURI().getRawQuery();
		for (String param : query == null ? new String[0] : query.split("&")) {
			if (param.startsWith("key="))
				key = param.substring(4);
			else if (param.equals("rep=true"))
				replace = true;
		}
		ByteArrayOutputStream request = new ByteArrayOutputStream();
		try {
			Misc.readStream(exchange.getRequestBody(), request);
		} catch (Exception ex) {
			throw new IOException(ex);
		}
		byte[] body = null;
		int code = 400;
		String name = exchange.getRequestURI().getPath() + "?" + key;
		String method = exchange.getRequestMethod();
		if (key == null || key.isEmpty()) {
			code = 400;
		} else if (method.equals("PUT") && replace) {
			files.put(name, request.toByteArray());
			code = 200;
		} else if (method.equals("PUT")) {
			code = files.putIfAbsent(name, request.toByteArray()) == null ? 200 : 301;
		} else if (method.equals("GET")) {
			body = files.get(name);
			code = body == null ? 300 : 200;
		} else if (method.equals("DELETE")) {
			code = files.remove(name) == null ? 303 : 200;
		}
		exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	public static void main(String[] argv) throws Exception {
		WebDfsServer server = new WebDfsServer(Integer.parseInt(argv[0]));
		if (argv.length > 2)
			server.announce(argv[1], argv[2]);
		System.out.println("Serving " + server.getBaseUrl());
	}
}
