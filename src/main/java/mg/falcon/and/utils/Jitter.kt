package mg.falcon.and.utils

import kotlin.random.Random

/**
 * Exponential backoff with jitter: the ceiling doubles with each attempt from minDelay up to
 * maxDelay, and the delay is drawn between minDelay and that ceiling, in ms.
 */
internal class Jitter(private val minDelay: Long, private val maxDelay: Long) {

    fun getNextDelay(attempt: Int): Long {
        val ceiling = (minDelay shl attempt.coerceIn(0, 30)).coerceIn(minDelay, maxDelay)
        return Random.nextLong(minDelay, ceiling + 1)
    }
}
