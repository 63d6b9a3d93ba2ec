package md.ha.ms;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.Properties;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * Master-slave client: the node at path names the current master by its Properties in text form.
 * The node is watched, and each time it appears or its data changes a new connection is made by
 * createConnection and replaces the old one; while the node is missing, getConnection returns null.
 */
public class Client implements Watcher, Closeable {
	protected ZooKeeper zoo;
	protected String path;
	private boolean ownZoo; // the handle was opened here, so close() closes it
	private Object connection;
	
	public Client(ZooKeeper zoo, String path) throws Exception {
		this.zoo = zoo;
		this.path = path;
		this.ownZoo = false;
		refresh();
	}
	
	public Client(String zooHosts, int port, String path) throws Exception {
		this.path = path;
		this.ownZoo = true;
		synchronized (this) {
			// events wait until the handle is set
			this.zoo = new ZooKeeper(connectString(zooHosts, port), 30000, this);
			refresh();
		}
	}
	
	/**
	 * "h1,h2" and 2181 give "h1:2181,h2:2181".
	 */
	public static String connectString(String zooHosts, int port) {
		StringBuilder hosts = new StringBuilder();
		for (String host : zooHosts.split(",")) {
			if (hosts.length() > 0)
				hosts.append(",");
			hosts.append(host.trim()).append(":").append(port);
		}
		return hosts.toString();
	}
	
	/**
	 * Parses a node's data, the Properties of a server in text form.
	 */
	public static Properties parse(byte[] data) throws IOException {
		Properties prop = new Properties();
		prop.load(new ByteArrayInputStream(data));
		return prop;
	}
	
	/**
	 * Overridden by subclasses to make the connection to the server that prop describes.
	 */
	public Object createConnection(Properties prop) throws Exception {
		return null;
	}
	
	public synchronized Object getConnection() {
		return connection;
	}
	
	public void process(WatchedEvent event) {
		// Node events, and a session (re)connected, both mean the node is read again.
		if (event.getType() != Event.EventType.None || event.getState() == Event.KeeperState.SyncConnected)
			refresh();
	}
	
	/**
	 * Reads the node again, leaving a watch on it, and swaps in the connection it names.
	 */
	private synchronized void refresh() {
		Object conn = null;
		try {
			if (zoo.exists(path, this) != null)
				conn = createConnection(parse(zoo.getData(path, this, null)));
		} catch (KeeperException.NoNodeException ex) {
			// deleted between exists and getData: the deletion event follows
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		closeQuietly(connection);
		connection = conn;
	}
	
	public static void closeQuietly(Object conn) {
		if (conn instanceof Closeable) {
			try {
				((Closeable) conn).close();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public synchronized void close() throws IOException {
		closeQuietly(connection);
		connection = null;
		if (ownZoo) {
			try {
				zoo.close();
			} catch (InterruptedException ex) {
				throw new IOException(ex);
			}
		}
	}
}
