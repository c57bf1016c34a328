package de.calsatra

class PendingScanStop {
	private var requestedAt: Long? = null

	fun request(now: Long) {
		requestedAt = now
	}

	fun clear() {
		requestedAt = null
	}

	// A stop request expires after 90 seconds or if the clock went backwards.
	fun consume(seekState: Int?, now: Long): Boolean {
		val started = requestedAt ?: return false
		val age = now - started
		// Only ages from 0 to 89,999 ms count.
		if (age !in 0L until 90_000L) {
			clear()
			return false
		}
		// Any other seek state leaves the request pending.
		if (seekState != 6) return false
		clear()
		return true
	}
}
