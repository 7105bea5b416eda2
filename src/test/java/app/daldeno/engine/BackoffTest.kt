/*
 * Checks Backoff.retry and retryStatus: 429 and 503 answers are tried again and 404 and 500 are
 * not, and a call that keeps answering 503 runs three times before its error is rethrown. runTest
 * uses a virtual clock, so waits between tries do not slow the test.
 */
package app.daldeno.engine

import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class BackoffTest {
    @Test fun busyAnswersAreRetriedOthersAreNot() = runTest {
        var calls = 0
        assertEquals("ok", Backoff.retry { if (calls++ == 0) throw HttpError(429, "busy") else "ok" })
        assertEquals(2, calls)

        calls = 0
        try { Backoff.retry<String> { calls++; throw HttpError(404, "gone") }; fail() } catch (e: HttpError) { assertEquals(404, e.code) }
        assertEquals(1, calls)

        calls = 0
        try { Backoff.retry<String> { calls++; throw HttpError(503, "busy") }; fail() } catch (e: HttpError) { assertEquals(503, e.code) }
        assertEquals(3, calls)

        calls = 0
        assertEquals(200 to "b", Backoff.retryStatus { if (calls++ == 0) 503 to "a" else 200 to "b" })
        assertEquals(500 to "x", Backoff.retryStatus { 500 to "x" })
    }
}
