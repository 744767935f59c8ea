/*
 * Hands out process-wide int IDs from one atomic counter.
 */
package com.mivorio.dev353832.app746232;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique within the process, so that no PendingIntent replaces
 * another.
 */
public final class IdGenerator {

	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator() {
	}

	public static int next() {
		// Starts at 1 and is safe from any thread. Past Integer.MAX_VALUE it wraps to negative
		// values.
		return lastId.incrementAndGet();
	}
}
