/*
 * Counts foreground sessions for review eligibility. After start() registers it on the process
 * lifecycle, each onStart launches recordForegroundEntry in the supplied scope. The repository
 * then decides whether that entry starts a new session.
 */
package net.torlazo.radio.review

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Observes app lifecycle to record foreground sessions for review logic.
 */
class ReviewForegroundSessionObserver(
    private val repository: ReviewEligibilityRepository,
    private val scope: CoroutineScope,
) : DefaultLifecycleObserver {

    fun start() {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        scope.launch {
            repository.recordForegroundEntry()
        }
    }
}
