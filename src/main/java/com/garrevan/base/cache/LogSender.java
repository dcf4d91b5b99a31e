/*
 * Sends queued text messages to a host over a TCP socket on port 12345 from a polling thread.
 * Callers add messages with enqueue, which locks the queue. Each poll either opens the connection,
 * while the shared writer is still null, or takes and writes at most one message. connect must be
 * called once to set the host before the thread starts.
 */
package com.garrevan.base.cache;

import com.garrevan.base.core.PollingThread;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class LogSender extends PollingThread {
	private static PrintWriter writer;
	private static LogSender instance;

	private final List<String> queue = new ArrayList<String>();
	private String host = null;

	private LogSender() {
		intervalMillis = 50;
	}

	public static LogSender getInstance() {
		if (instance == null) {
			instance = new LogSender();
		}
		return instance;
	}

	public void connect(String host) {
		this.host = host;
		this.start();
	}

	public void enqueue(String msg) {
		synchronized (queue) {
			queue.add(msg);
		}
	}

	@Override
	protected void poll() throws InterruptedException {
		if (writer == null) {
			try {
				// If opening the socket throws, writer stays null, so the next poll tries again
				// while enqueued messages keep piling up.
				OutputStream os = new Socket(host, 12345).getOutputStream();
				writer = new PrintWriter(os);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			String msg = null;
			// Only the removal is done under the lock; the write happens outside it so enqueue is
			// not blocked by slow socket I/O.
			synchronized (queue) {
				if (queue.size() > 0) {
					// Taking index 0 keeps messages in the order they were enqueued.
					msg = queue.remove(0);
				}
			}
			if (msg != null) {
				writer.write(msg);
				writer.flush();
			}
		}
	}

}
