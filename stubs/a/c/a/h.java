/*
 * Stand-in for the thread-pool library's executor (decompiled name a.c.a.h, builder h.b_2), written
 * from the project's callers: ThreadPool builds one through h.b_2.b().a(name).a(callback).a(), and the
 * callers run tasks with execute(), optionally after withName(..) or withDelay(..).
 * Tasks run on a java.util.concurrent scheduled pool; the callback hears of each task's start, end and error.
 */
package a.c.a;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class h implements Executor {

	private final String name;
	private final d callback;
	private final ScheduledExecutorService pool;
	private final AtomicInteger counter = new AtomicInteger();
	// settings for the next execute() of the calling thread
	private final ThreadLocal<String> nextName = new ThreadLocal<>();
	private final ThreadLocal<Long> nextDelayMillis = new ThreadLocal<>();

	private h(String name, d callback, int size) {
		this.name = name;
		this.callback = callback;
		this.pool = new ScheduledThreadPoolExecutor(size, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, h.this.name + "-" + counter.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		});
	}

	public h withName(String taskName) {
		nextName.set(taskName);
		return this;
	}

	public h withDelay(long delay, TimeUnit unit) {
		nextDelayMillis.set(unit.toMillis(delay));
		return this;
	}

	@Override
	public void execute(final Runnable task) {
		final String taskName = nextName.get() != null ? nextName.get() : name;
		Long delay = nextDelayMillis.get();
		nextName.remove();
		nextDelayMillis.remove();
		Runnable wrapped = new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onStart(taskName);
				}
				try {
					task.run();
					if (callback != null) {
						callback.onCompleted(taskName);
					}
				} catch (Throwable t) {
					if (callback != null) {
						callback.onError(taskName, t);
					}
				}
			}
		};
		if (delay != null && delay > 0) {
			pool.schedule(wrapped, delay, TimeUnit.MILLISECONDS);
		} else {
			pool.execute(wrapped);
		}
	}

	/** Builder: b() starts one, a(String) names it, a(d) sets the callback, a() builds. */
	public static final class b_2 {
		private String name = "pool";
		private d callback;
		private final int size;

		private b_2(int size) {
			this.size = size;
		}

		public static b_2 b() {
			return new b_2(Math.max(2, Runtime.getRuntime().availableProcessors()));
		}

		public b_2 a(String name) {
			this.name = name;
			return this;
		}

		public b_2 a(d callback) {
			this.callback = callback;
			return this;
		}

		public h a() {
			return new h(name, callback, size);
		}
	}
}
