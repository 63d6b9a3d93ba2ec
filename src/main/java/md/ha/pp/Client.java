package md.ha.pp;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

import static md.ha.ms.Client.closeQuietly;
import static md.ha.ms.Client.connectString;
import static md.ha.ms.Client.parse;

/**
 * Peer pool client: each child of the node at path is a peer, its data the peer's Properties in
 * text form. The children are watched, and conns holds one connection, made by createConnection,
 * for each child alive.
 */
public class Client extends SimiClient implements Watcher {
	protected ZooKeeper zoo;
	protected String path;
	private boolean ownZoo; // the handle was opened here, so close() closes it
	private Map<String, Object> children = new HashMap<String, Object>(); // child name -> its connection
	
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
	 * Overridden by subclasses to make the connection to the peer that prop describes.
	 */
	public Object createConnection(Properties prop) throws Exception {
		return null;
	}
	
	public void process(WatchedEvent event) {
		// Node events, and a session (re)connected, both mean the children are read again.
		if (event.getType() != Event.EventType.None || event.getState() == Event.KeeperState.SyncConnected)
			refresh();
	}
	
	/**
	 * Reads the children again, leaving a watch on them: the connections of those gone are closed,
	 * and new ones are made for those new.
	 */
	private synchronized void refresh() {
		List<String> names;
		try {
			if (zoo.exists(path, this) == null)
				return; // watched until it is made
			names = zoo.getChildren(path, this);
		} catch (Exception ex) {
			ex.printStackTrace();
			return;
		}
		
		for (Iterator<Map.Entry<String, Object>> it = children.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Object> child = it.next();
			if (!names.contains(child.getKey())) {
				conns.remove(child.getValue());
				closeQuietly(child.getValue());
				it.remove();
			}
		}
		for (String name : names) {
			if (children.containsKey(name))
				continue;
			try {
				Object conn = createConnection(parse(zoo.getData(path + "/" + name, false, null)));
				children.put(name, conn);
				conns.add(conn);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public synchronized void close() throws IOException {
		super.close();
		children.clear();
		if (ownZoo) {
			try {
				zoo.close();
			} catch (InterruptedException ex) {
				throw new IOException(ex);
			}
		}
	}
}
