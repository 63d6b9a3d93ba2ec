package md.base.storage.test;

//基于ThreadPool运行的线程类需要继承此抽象类
public abstract class ThreadPool {

	private String threadName;
	private int maxThreads, activeThreadCount;

	public ThreadPool() {
		this.maxThreads = 1;
		this.activeThreadCount = 0;
		this.threadName = "ThreadPool";
	}

	/**
	 * A count below 1 becomes 1; a null name or one shorter than 4 characters becomes
	 * "ThreadPool".
	 */
	public ThreadPool(int max, String name) {
		if (max < 1) {
			max = 1;
		}
		this.maxThreads = max;
		this.activeThreadCount = 0;
		if (name == null || name.length() < 4) {
			name = "ThreadPool";
		}
		this.threadName = name;
	}

	public void start(boolean sync) {
		// Every worker counts as active before any of them runs, so none can end the pool early.
		this.ThreadIn(this.maxThreads);
		for (int i = 0; i < this.maxThreads; ++i) {
			_Thread thread = new _Thread(this);
			thread.setName(this.threadName + "_" + i);
			thread.start();
		}

		// in sync mode, block until every worker thread has finished
		if (sync) {
			try {
				while (this.IsActive()) {
					Thread.sleep(100);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
	}

	public synchronized boolean IsActive() {
		if (this.activeThreadCount > 0) {
			return true;
		} else {
			return false;
		}
	}

	// *******************************************************************************************************

	public void AllDone() {
		return;
	}

	/**
	 * Subclasses return true while work remains; this default makes every worker exit after one
	 * call.
	 */
	public boolean ExecuteTask() {
		return false;
	}

	// *******************************************************************************************************

	private synchronized void ThreadIn(int count) {
		this.activeThreadCount += count;
	}

	private synchronized boolean ThreadOut() {
		return --this.activeThreadCount == 0;
	}

	private static class _Thread extends Thread {
		private ThreadPool threadPool;

		public _Thread(ThreadPool pool) {
			this.threadPool = pool;
		}

		public void run() {
			boolean keepRunning = true;
			
			while (keepRunning) {
				try {
					keepRunning = this.threadPool.ExecuteTask();
				} // try
				catch (Throwable ex) {
					// An exception or error ends only this worker; the others keep running.
					ex.printStackTrace();
					break;
				}
			} // while

			// The worker that leaves last reports completion through AllDone.
			if (this.threadPool.ThreadOut()) {
				this.threadPool.AllDone();
			}
		}
	}
}
