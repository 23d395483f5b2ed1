package upload;

import events.MessageListener;
import net.HttpTransfer;
import net.ThreadUtil;

/**
 * Keeps one upload worker running against url and replaces it on failure according to
 * failurePolicy. getTotalBytes adds the bytes of replaced workers to the current one's count.
 */
public abstract class RetryingUploader {

	private String url;
	private String fileName;
	private int sizeMb;
	private String failurePolicy; // fail, attempt-restart, must-restart
	private int connectTimeout;
	private int readTimeout;
	private int maxRetries;
	private int retryDelay;
	private MessageListener listener;
	
	private volatile StreamUploadThread worker;
	private HttpTransfer transfer = null;
	private long currentBytes = 0;
	private long carriedBytes = 0;
	private volatile boolean stopped = false;
	
	
	private void startWorker() {
		if (stopped)
			return;
		// Replacement runs on its own thread. A restart called from a worker's onError returns at
		// once, so that worker's run can finish.
		Thread t = new Thread() { @Override public void run() {
			if (transfer != null)
				try { transfer.close(); } catch (Throwable ignored) { }
			if (worker != null)
				worker.cancel();
			// The previous worker's count was already added to carriedBytes before the restart.
			// Zeroing it here keeps it from being counted twice.
			currentBytes = 0;
			try {
				transfer = new HttpTransfer(url, connectTimeout, readTimeout, maxRetries, retryDelay);
				// no new worker once the uploader has been stopped
				if (stopped)
				{
					try { transfer.close(); } catch (Throwable ignored) { }
				
					return;
				}
				worker = new StreamUploadThread(transfer, fileName, sizeMb) {
					@Override
					public void onProgress(long total) { currentBytes = total; }
					@Override
					public void onError(String error) { 
						RetryingUploader.this.notifyError("An uploader died");	
						if (failurePolicy.equals("fail"))
							onFailure(error);
						else if (failurePolicy.equals("attempt-restart") || failurePolicy.equals("must-restart")) {
							// Add this worker's progress to the carried total before the next
							// worker starts again from zero.
							carriedBytes += currentBytes;
							ThreadUtil.sleep(100); // give it a little bit
							startWorker();
						}
					}
				};
			} catch (Throwable t) {
				RetryingUploader.this.notifyError("An uploader failed hard");
				try { transfer.close(); } catch (Throwable ignored) { }
				// Only must-restart retries when the connection itself cannot be built.
				// attempt-restart gives up here and reports the failure.
				if (failurePolicy.equals("must-restart")) {
					ThreadUtil.sleep(100); // give it a little bit
					startWorker();
				} else {
					stopped = true;
					onFailure(t.toString());
				}
				return;
			}
		}};
		t.start();
	}
	
	/**
	 * Waits until a worker exists or the uploader is stopped, and then until that worker ends. A
	 * restart replaces worker, so this joins only the worker present when the loop exits.
	 */
	public void awaitWorker() {
		StreamUploadThread w;
		while ((w = worker) == null && !stopped)
			ThreadUtil.sleep(0, 100);
		if (w != null)
			try { w.join(); } catch (Throwable ignored) { }
	}
	
	public abstract void onFailure(String error);

	public RetryingUploader(String url, String fileName, int sizeMb, String failurePolicy, int connectTimeout, int readTimeout, int maxRetries, int retryDelay, MessageListener listener) {
		this.url = url;
		this.fileName = fileName;
		this.sizeMb = sizeMb;
		this.failurePolicy = failurePolicy;
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
		this.maxRetries = maxRetries;
		this.retryDelay = retryDelay;
		this.listener = listener;
		startWorker();
	}
	
	/**
	 * The running worker clears its own count at its next chunk.
	 */
	public void resetCounters() {
		carriedBytes = 0;
		currentBytes = 0;
		if (worker != null)
			worker.resetProgress();
	}
	
	// indicate to stop even if worker is wrecked (one shot)
	public void stop() {
		// startWorker checks this before and after connecting, so no new worker starts after stop.
		stopped = true;
		if (worker != null)
			worker.cancel();
	}
	
	private void notifyError(String error) {
		if (listener != null)
			listener.onMessage(error);
	}
	
	public long getTotalBytes() { return carriedBytes + currentBytes; }
}
