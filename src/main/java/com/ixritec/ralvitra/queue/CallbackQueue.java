/*
 * Runs as a single background worker that sends queued URL requests with their callbacks, one
 * request per tick. When a tick finds the queue empty, the worker marks itself finished, stops and
 * clears the singleton. A later enqueue then starts a fresh worker, because a Java thread can be
 * started only once.
 */
package com.ixritec.ralvitra.queue;

import com.ixritec.ralvitra.http.RequestManager2;
import com.ixritec.ralvitra.http.core.ICallback;
import com.ixritec.ralvitra.service.PeriodicThread;

import java.util.ArrayList;

public class CallbackQueue extends PeriodicThread {

	private static CallbackQueue instance;
	private ArrayList<QueuedRequest> requests = new ArrayList<QueuedRequest>();
	private boolean finished = false;

	private CallbackQueue() {
		// Sets the inherited tick interval to 100 ms.
		intervalMs = 100;
	}

	public static synchronized CallbackQueue getInstance() {
		if (instance == null) {
			instance = new CallbackQueue();
		}

		return instance;
	}

	private void startIfNotAlive() {
		if(!isAlive()) {
			start();
		}
	}

	@Override
	protected void onTick() throws InterruptedException {
		boolean havingRequest = false;

		// Takes the head request first, so requests go out in the order they were enqueued.
		synchronized(requests) {
			if(requests.size() > 0) {
				String url = requests.get(0).getUrl();
				ICallback cb = requests.get(0).getCallback();
				requests.remove(0);

				// Called while holding the requests lock, so a concurrent enqueue waits until this
				// call returns.
				RequestManager2.getInstance().getUrlRepeatable(url, cb);

				havingRequest = true;
			}

			// queue drained: shut the worker down so the next enqueue creates a fresh one
			if(!havingRequest) {
				// Set under the same lock that enqueue checks, so no request can be added to a
				// worker that is shutting down.
				finished = true;
				stopRunning();
				if (instance != null) {
					interrupt();
				}
				synchronized(CallbackQueue.class) {
					// Clears the singleton only if it still points at this worker.
					if (instance == this) {
						instance = null;
					}
				}
			}
		}
	}

	public void enqueue(String url, ICallback cb){
		synchronized(requests) {
			if (!finished) {
				requests.add(new QueuedRequest(url, cb));
				startIfNotAlive();
				return;
			}
		}
		// By this point the finished worker has already cleared instance in the same locked block,
		// so getInstance creates and starts a new worker.
		getInstance().enqueue(url, cb);
	}
	
	class QueuedRequest {
		private String url;
		private ICallback callback;
		
		public QueuedRequest(String url, ICallback callback) {
			this.url = url;
			this.callback = callback;
		}
		
		public ICallback getCallback() {
			return callback;
		}
		
		public String getUrl() {
			return url;
		}
	}
}
