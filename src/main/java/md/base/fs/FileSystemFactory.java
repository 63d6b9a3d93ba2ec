package md.base.fs;

import java.io.FileNotFoundException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;

/**
 * 实现 FileSystem 子类的简单工厂
 */
public class FileSystemFactory {
	/**
	 * 创建默认的文件系统，一般是LargeScaleLocalFileSystem
	 * @return 文件系统对象
	 * @throws FileNotFoundException 
	 */
	public static FileSystem createDefaultFileSystem() throws FileNotFoundException 
	{
		// The base directory must already exist; the constructor throws FileNotFoundException
		// otherwise.
		FileSystem fs = createDefaultLargeScaleLocalFileSystem();
		return fs;
	}
	
	/**
	 * 创建 LocalFileSystem 对象
	 * @param baseDir 基路径
	 * @return 文件系统对象
	 * @throws FileNotFoundException 
	 */
	public static FileSystem createLocalFileSystem(String baseDir) throws FileNotFoundException
	{
		LocalFileSystem fs = new LocalFileSystem(baseDir);
		return fs;
	}
	
	/**
	 * 创建默认的 LocalFileSystem 对象
	 * @return 文件系统对象
	 * @throws FileNotFoundException 
	 */
	public static FileSystem createDefaultLocalFileSystem() throws FileNotFoundException 
	{
		LocalFileSystem fs = new LocalFileSystem("/home/spider");
		return fs;
	}
	
	/**
	 * 创建 LargeScaleLocalFileSystem 对象
	 * @param baseDir 基路径
	 * @return 文件系统对象
	 * @throws FileNotFoundException 
	 */
	public static FileSystem createLargeScaleLocalFileSystem(String baseDir) throws FileNotFoundException
	{
		// The object is a LargeScaleLocalFileSystem, so its put, get and delete overrides apply
		// despite the declared type.
		LocalFileSystem fs = new LargeScaleLocalFileSystem(baseDir);
		return fs;
	}
	
	/**
	 * 创建 LargeScaleLocalFileSystem 对象
	 * @return 文件系统对象
	 * @throws FileNotFoundException 
	 */
	public static FileSystem createDefaultLargeScaleLocalFileSystem() throws FileNotFoundException 
	{
		LargeScaleLocalFileSystem fs = new LargeScaleLocalFileSystem("/home/spider");
		return fs;
	}
	
	/**
	 * 创建 HttpFileSystem 对象
	 * @param baseUrl 请求url地址
	 * @param keyParamName 参数名
	 * @return 文件系统对象
	 * @throws Exception 打开连接异常
	 */
	public static FileSystem createHttpFileSystem(String baseUrl, String keyParamName) throws Exception
	{
		// No connection is made here; the URL is only used when a request is sent.
		HttpFileSystem fs = new HttpFileSystem(baseUrl, keyParamName);
		return fs;
	}
	
	/**
	 * 创建 HttpFileSystem 对象 
	 * url = "http://localhost:8080/MdWebDfs/dfs"
	 * @return 文件系统对象
	 * @throws Exception 打开连接异常
	 */
	public static FileSystem createDefaultHttpFileSystem() throws Exception
	{
		HttpFileSystem fs = new HttpFileSystem("http://localhost:8080/MdWebDfs/dfs", "key");
		return fs;
	}
	
	/**
	 * 创建 HBaseFileSystem 对象
	 * @param tabelName 表名
	 * @param columnName 列族
	 * @param clientPort hbase.zookeeper.property.clientPort 默认2181
	 * @param zookeeper hbase.zookeeper.quorum
	 * @param hBaseMaser hbase.master
	 * @return 文件系统对象
	 * @throws Exception 打开连接异常
	 */
	public static FileSystem createHBaseFileSystem(String tabelName, String columnName, int clientPort, String zookeeper, String hBaseMaser) throws Exception
	{
		// The set calls come after create, so they override values loaded from the default
		// resources.
		Configuration config = HBaseConfiguration.create();
		// Configuration stores strings, so the port is converted, e.g. 2181 becomes "2181".
		config.set("hbase.zookeeper.property.clientPort", Integer.toString(clientPort));
		config.set("hbase.zookeeper.quorum", zookeeper);
		config.set("hbase.master", hBaseMaser);
		// The HBaseFileSystem constructor opens the connection at once; the caller must close the
		// returned object.
		FileSystem fs = new HBaseFileSystem(tabelName, columnName, config);
		return fs;
	}
	
	/**
	 * 创建 HBaseFileSystem 对象
	 * tabelName = "doc"
	 * columnName = "content"
	 * hbase.zookeeper.property.clientPort = "2181"
	 * hbase.zookeeper.quorum = "hbase02,hbase03"
	 * hbase.master = "60000"
	 * @return 文件系统对象
	 * @throws Exception
	 */
	public static FileSystem createDefaultHBaseFileSystem() throws Exception
	{
		Configuration config = HBaseConfiguration.create();
		config.set("hbase.zookeeper.property.clientPort", "2181");
		config.set("hbase.zookeeper.quorum", "hbase02,hbase03");
		config.set("hbase.master", "60000");
		// Same steps as createHBaseFileSystem, with fixed table, column and cluster values.
		FileSystem fs = new HBaseFileSystem("doc", "content", config);
		return fs;
	}
}
