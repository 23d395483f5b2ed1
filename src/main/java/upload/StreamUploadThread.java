/*
 * Upload worker that starts itself on construction, fills a sizeMb MiB payload with random bytes
 * and sends it repeatedly over one HttpTransfer until cancelled. Each round sends a request
 * header, writes the payload in 16 KiB chunks, then reads response lines up to the first blank
 * one. Progress goes to onProgress at most every 200 ms; any exception closes the transfer and
 * goes to onError.
 */
package upload;

import java.io.OutputStream;
import java.util.Random;

import net.HttpTransfer;

public abstract class StreamUploadThread extends Thread {
	
	private HttpTransfer transfer;
	private String fileName;
	private byte[] payload;
	private volatile boolean cancelled = false;
	private volatile boolean resetRequested = false;
	private long bytesWritten = 0;
	
	public StreamUploadThread(HttpTransfer transfer, String fileName, int sizeMb) {
		this.transfer = transfer;
		this.fileName = fileName;
		payload = new byte[sizeMb * 1024 * 1024];
		Random r = new Random(System.nanoTime());
		r.nextBytes(payload);
		start();
	}
	
	public abstract void onProgress(long total);
	public abstract void onError(String error);

	@Override
	public void run() {
		try {
			String useFileName = fileName, line = null;
			long lastTime = System.currentTimeMillis();
			OutputStream os = transfer.getOutputStream();
		
			while (!cancelled) {
				transfer.sendRequest(useFileName, true, "application/octet-stream", payload.length);
				// For example, sizeMb 1 gives 1,048,576 bytes, which is 64 full chunks.
				for (int i=0; i<payload.length && !cancelled; i+=16384) {
					int len;
					if (i + 16384 >= payload.length)
						len = payload.length - i;
					else
						len = 16384;
					os.write(payload, i, len);
					if (cancelled)
						break;
					// The reset is applied here on the upload thread, so only this thread writes
					// bytesWritten.
					if (resetRequested) {
						bytesWritten = 0;
						resetRequested = false;
					}
					bytesWritten += len;
					if (System.currentTimeMillis()-lastTime > 200) { // report progress at most every 200 ms
						lastTime = System.currentTimeMillis();
						onProgress(bytesWritten);
					}
				}
				if (cancelled)
					break;
				do {
					line = transfer.readLine().trim();
				} while (!line.isEmpty());
			}
			transfer.close();
		} catch (Throwable t) {
			try { transfer.close(); } catch (Throwable ignored) { }
			onError(t.toString());
		}
	}

	public void resetProgress() {
		resetRequested = true;
	}

	public void cancel() {
		cancelled = true;
	}
}
