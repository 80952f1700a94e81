/*
 * Invoking an instance forwards the given MainTab to the bound view model's onMainTabSelected.
 */
package net.torlazo.radio.ui

internal class MainTabSelectedAction(
    receiver: RadioPlayerViewModel,
) : (MainTab) -> Unit by receiver::onMainTabSelected
