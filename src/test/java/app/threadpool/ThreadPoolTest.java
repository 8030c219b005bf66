/*
 * Tests ThreadPool built with the arguments 0, 5 and 2000L, and tests TimedQueue on its own. Every
 * task in a burst of 500 must run, and the driver's thread group must end with no more than five
 * live threads. Queue order must also hold after more items are added than the constructor's
 * argument of 4.
 */
package app.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest {

	@Test
	public void poolGrowingFromNoThreadsRunsEveryTask() throws Exception {
		ThreadPool pool = new ThreadPool(0, 5, 2000L);
		CountDownLatch done = new CountDownLatch(500);
		for (int i = 0; i < 500; i++) {
			pool.execute(done::countDown);
		}
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	@Test
	public void workersLetGoWhenIdleStop() throws Exception {
		// The pool is created inside a thread of this group, and threads take their creator's
		// group, so activeCount counts the workers.
		ThreadGroup group = new ThreadGroup("pool");
		Thread driver = new Thread(group, () -> {
			ThreadPool pool = new ThreadPool(0, 5, 2000L);
			for (int round = 0; round < 2; round++) {
				for (int i = 0; i < 20; i++) {
					pool.execute(() -> pause(20));
				}
				pause(300);
				for (int i = 0; i < 5; i++) {
					pool.execute(() -> {});
					pause(20);
				}
			}
		});
		driver.start();
		driver.join();
		assertTrue(group.activeCount() <= 5);
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void timedQueueIsFirstInFirstOutAcrossGrowth() {
		TimedQueue queue = new TimedQueue(4);
		// An empty queue must report 0, both before any add and after the last poll.
		assertEquals(0, queue.getHeadAge());
		queue.add(0);
		queue.add(1);
		// This leaves 1 at the head, so after 2 to 9 are added, polling must return 1 through 9 in
		// order.
		queue.poll();
		for (int i = 2; i < 10; i++) {
			queue.add(i);
		}
		for (int i = 1; i < 10; i++) {
			assertEquals(i, queue.poll());
		}
		assertEquals(0, queue.getHeadAge());
	}
}
