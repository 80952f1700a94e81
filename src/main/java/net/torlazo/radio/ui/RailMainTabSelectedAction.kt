/*
 * Invoking an instance forwards the MainTab to the bound view model's onMainTabSelected, exactly
 * as MainTabSelectedAction does.
 */
package net.torlazo.radio.ui

internal class RailMainTabSelectedAction(
    receiver: RadioPlayerViewModel,
) : (MainTab) -> Unit by receiver::onMainTabSelected
