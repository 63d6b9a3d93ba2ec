package md.ha.pp;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Peer pool without ZooKeeper: the connections are added by hand, each call takes one at random,
 * and a connection that fails is dropped by lossConnection.
 */
public class SimiClient implements Closeable {
	protected List<Object> conns = new ArrayList<Object>();
	private Random randNum = new Random();
	
	public synchronized void Add(Object conn) {
		conns.add(conn);
	}
	
	/**
	 * One of the connections still in use, picked at random, or null when none is left.
	 */
	public synchronized Object getConnection() {
		if (conns.isEmpty())
			return null;
		return conns.get(randNum.nextInt(conns.size()));
	}
	
	/**
	 * Drops the connection, found with equals, so the next call goes to another.
	 */
	public synchronized void lossConnection(Object conn) {
		conns.remove(conn);
	}
	
	public synchronized void close() throws IOException {
		for (Object conn : conns)
			md.ha.ms.Client.closeQuietly(conn);
		conns.clear();
	}
}
