package net.torlazo.radio.home.listening

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

/**
 * Emits [Unit] every [periodMs] milliseconds, indefinitely.
 */
private fun tickerFlow(periodMs: Long): Flow<Unit> = flow {
    // The first emit comes after one full period. The loop stops only when collection is
    // cancelled.
    while (true) {
        delay(periodMs)
        emit(Unit)
    }
}
