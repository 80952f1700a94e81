/*
 * A suspend function object that builds the home sections from a view model and the inputs
 * captured at construction.
 */
package net.torlazo.radio.ui

import kotlinx.coroutines.CoroutineScope
import net.torlazo.radio.home.HomeSection

internal class ComposeHomeLambda(
    private val model: RadioPlayerViewModel,
    private val inputs: RadioPlayerViewModel.HomeComposeInputs,
) : suspend (CoroutineScope) -> List<HomeSection> {
    /**
     * The scope argument is ignored.
     */
    override suspend fun invoke(scope: CoroutineScope): List<HomeSection> =
        model.composeHome(inputs)
}
