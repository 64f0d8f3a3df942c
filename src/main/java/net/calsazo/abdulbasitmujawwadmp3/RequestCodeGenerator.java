/*
 * Codes start from the clock's low 16 bits. Each call adds one, and masking with 0x7fffffff keeps
 * a code non-negative once the counter overflows.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import java.util.concurrent.atomic.AtomicInteger;

/** Distinct request codes for PendingIntents, so one does not replace another. */
public class RequestCodeGenerator {
	private static final AtomicInteger lastCode = new AtomicInteger((int) (System.currentTimeMillis() & 0xffff));

	public static int next() {
		return lastCode.incrementAndGet() & 0x7fffffff;
	}
}
