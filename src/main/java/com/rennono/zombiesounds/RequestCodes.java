package com.rennono.zombiesounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents, a new one each call.
 */
final class RequestCodes
{
    /**
     * Starts at 100, so the first code handed out is 101; the atomic increment gives concurrent
     * callers distinct codes.
     */
    private static final AtomicInteger lastCode = new AtomicInteger(100);

    private RequestCodes()
    {
    }

    static int next()
    {
        return lastCode.incrementAndGet();
    }
}
