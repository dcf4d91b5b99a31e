/*
 * Stand-in for the thread-pool library's task callback (decompiled name a.c.a.d), written from the
 * project's ThreadPool: told when a task starts, completes or fails, by the task's thread name.
 */
package a.c.a;

public interface d {

	void onError(String taskName, Throwable throwable);

	void onCompleted(String taskName);

	void onStart(String taskName);
}
