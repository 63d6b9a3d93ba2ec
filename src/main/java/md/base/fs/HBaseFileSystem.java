/*
 * Stores each file as one HBase cell: the key bytes are the row key, and the content sits under
 * columnName with a null qualifier. The constructor opens a single HConnection, which close
 * releases. Each of put, get, exists and delete borrows a table handle from that connection and
 * closes it in a finally block, discarding any error from that close. The no-argument constructor
 * leaves the connection null, so the data methods need the three-argument constructor with a
 * non-null Configuration, or connection.getTable throws NullPointerException.
 */
package md.base.fs;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HConnection;
import org.apache.hadoop.hbase.client.HConnectionManager;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;

/**
 * 基于 HBase 实现的文件系统
 */
public class HBaseFileSystem implements FileSystem {
	/**
	 * Turned into bytes with String.getBytes and used as the column family in every Get, Put and
	 * Delete, always with a null qualifier.
	 */
	protected String columnName; // 列名，用以存储数据
	protected String tableName; // 表名
	/**
	 * Shared by all calls on this object; created once in the constructor and closed only in
	 * close.
	 */
	protected HConnection connection; // 连接信息
	protected Configuration config; // 配置信息
	
	/**
	 * 空构造函数，不建立连接
	 */
	public HBaseFileSystem()
	{
		tableName = null;
		columnName = null;
		connection = null;
		config = null;
	}
	
	/**
	 * 构造函数
	 * @param tableName 表名
	 * @param columnName 列名，可以是列族名，例如example:doc，可以指定具体的列名，例如：doc:url
	 * @param conf 连接参数信息
	 * @throws IOException 构造异常 
	 */
	public HBaseFileSystem(String tableName, String columnName, Configuration conf) throws IOException
	{
		this.tableName = tableName;
		this.columnName = columnName;
		this.config = conf;
		connection = null;
		// A null conf leaves connection null, and every later data call then fails on
		// connection.getTable.
		if(config != null)
		{
			connection = HConnectionManager.createConnection(config); // 初始化连接信息
		}
	}

	
	public void close() throws IOException
	{
		if(connection != null)
			connection.close();
	}
	
	public boolean put(String key, byte[] content, boolean replace) throws Exception
	{
		HTable table = null;
		try
		{
			table = (HTable) connection.getTable(tableName);
			final Get get = new Get(key.getBytes());
			// The existence check runs only when replace is false, and it is a separate round trip
			// from the put that follows.
			get.addColumn(columnName.getBytes(), null);
			// 如果表中存在该数据，且不允许替换则返回
			if(replace == false && table.exists(get))
				return false;
			// 将数据保存到表中
			final Put put = new Put(key.getBytes());
			put.add(columnName.getBytes(), null, content);
			table.put(put);
		}
		finally {
			if(table != null)
			{
				try
				{
					// Errors from closing the handle are dropped so they cannot replace the
					// method's result or the exception already in flight.
					table.close();
				}
				catch(Exception ex)
				{
					
				}
			}
		}
		return true;
	}
	
	public byte[] get(String key) throws Exception
	{
		HTable table = null;
		byte[] content = null;

		try
		{
			// 从表中读取数据
			table = (HTable) connection.getTable(tableName);
			final Get get = new Get(key.getBytes());
			get.addColumn(columnName.getBytes(), null);
			final Result res = table.get(get); // 读取数据
			// A missing row raises FileNotFoundException instead of returning null, which matches
			// what LocalFileSystem.get does.
			if(res.isEmpty())
				throw new FileNotFoundException("File '" + key + "' does not exist.");

			// 返回数据
			content = res.getValue(columnName.getBytes(), null);
		}
		finally
		{
			if(table != null)
			{
				try
				{
					table.close();
				}
				catch(Exception ex)
				{
					
				}
			}
		}
		return content;
	}
	
	/**
	 * Not part of the FileSystem interface; callers need an HBaseFileSystem reference to use it.
	 */
	public boolean exists(String key) throws Exception
	{
		HTable table = null;
		try
		{
			table = (HTable) connection.getTable(tableName);
			final Get get = new Get(key.getBytes());
			get.addColumn(columnName.getBytes(), null);
			return table.exists(get);
		}
		finally
		{
			if(table != null)
			{
				try
				{
					table.close();
				}
				catch(Exception ex)
				{
					
				}
			}
		}
	}
	
	public void delete(String key) throws Exception
	{
		HTable table = null;
		try
		{
			// 删除表中数据
			table = (HTable) connection.getTable(tableName);
			// No existence check comes first, unlike LocalFileSystem.delete, so a missing key is
			// left for HBase to handle.
			final Delete del = new Delete(key.getBytes());
			del.deleteColumn(columnName.getBytes(), null);
			table.delete(del);
		}
		finally
		{
			if(table != null)
			{
				try
				{
					table.close();
				}
				catch(Exception ex)
				{
					
				}
			}
		}
	}
	
	// 单元测试
	public static void main(String[] argv)
	{
		Configuration config = HBaseConfiguration.create();
		config.set("hbase.zookeeper.property.clientPort", "2181");
		// The first argument, if given, overrides the ZooKeeper quorum, and the second overrides
		// hbase.master.
		config.set("hbase.zookeeper.quorum", argv.length > 0 ? argv[0] : "hbase02,hbase03");
		config.set("hbase.master", argv.length > 1 ? argv[1] : "hbase01:60000");
			
		FileSystem fs = null;
		try
		{
			fs = new HBaseFileSystem("doc", "content", config);
			
			String key = "test.txt";
			// With replace false, put returns false if test.txt is already stored, and the get
			// below then reads the value that was already there.
			boolean success = fs.put(key, "hello world.".getBytes(), false);
			if(success)
				System.out.println("成功。");
			else
				System.out.println("失败。");
			
			String content = new String(fs.get("test.txt"));
			System.out.println("读取结果：" + content);
			
			fs.delete(key);
			System.out.println("删除成功.");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally {
			try
			{
				// If the constructor threw, fs is still null here and the NullPointerException is
				// swallowed by the empty catch.
				fs.close();
			}
			catch(Exception ex)
			{
				
			}
		}
	}
}
