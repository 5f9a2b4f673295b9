/*
 * Tests of PriorityQueue: dequeue returns the item with the smallest value, items with equal
 * values leave in the order they were enqueued, and the order holds while enqueues and dequeues
 * interleave.
 */
package com.belmemex.p2prs.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PriorityQueueTest {

	@Test
	public void smallestValueComesOutFirstAndEqualValuesInArrivalOrder() {
		PriorityQueue queue = new PriorityQueue();
		// the queue manager enqueues -prio, so the highest priority is the smallest value
		queue.enqueue("low", -1);
		queue.enqueue("high-1", -64);
		queue.enqueue("middle", -10);
		queue.enqueue("high-2", -64);
		// Integer.MIN_VALUE is below every other value, so "dummy" leaves first although it was
		// enqueued last.
		queue.enqueue("dummy", Integer.MIN_VALUE);
		assertEquals(5, queue.length());

		assertEquals("dummy", queue.dequeue());
		assertEquals("high-1", queue.dequeue());
		assertEquals("high-2", queue.dequeue());
		assertEquals("middle", queue.dequeue());
		assertEquals("low", queue.dequeue());
		assertTrue(queue.isEmpty());
	}

	@Test
	public void queueStaysOrderedWhileItemsComeAndGo() {
		PriorityQueue queue = new PriorityQueue();
		queue.enqueue("b", 2);
		queue.enqueue("c", 3);
		assertEquals("b", queue.dequeue());
		queue.enqueue("a", 1);
		queue.enqueue("d", 4);
		assertEquals("a", queue.dequeue());
		assertEquals("c", queue.dequeue());
		assertEquals("d", queue.dequeue());
		// An empty queue answers dequeue with null rather than an exception.
		assertEquals(null, queue.dequeue());
	}
}
