/*
 * Hands out 1, 2, 3 and so on, each code once, even across threads, since incrementAndGet is
 * atomic; the counter starts again at 1 in each new process.
 */
package com.torvevio.ray.suonolires;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, one new code for each call.
 */
public final class RequestCodes
{
	private static final AtomicInteger lastCode = new AtomicInteger();

	private RequestCodes() {
	}

	public static int next() {
		return lastCode.incrementAndGet();
	}
}
