/*
 * Pairs two Int values, labelRes and valueRes, compared by value as a data class.
 */
package net.torlazo.radio.tv.ui

internal data class FeedbackMsg(val labelRes: Int, val valueRes: Int)
