/*
 * Waits the given delay, then sends one coverage message and schedules the next round, but only if
 * transmission is still active.
 */
package sh.mapme.mapper.data

import kotlinx.coroutines.delay

internal suspend fun BleManager.scheduleNextCoverageTxAfterDelay(randomInterval: Long) {
    delay(randomInterval)
    // The flag is read after the delay, so stopping transmission during the wait skips both the
    // send and the rescheduling.
    if (_isTxActive.value) {
        sendCoverageMessage()
        scheduleNextCoverageTx()
    }
}
