package net.torlazo.radio.alarm

object WakeAlarmIds {
    /**
     * Request code of the wake alarm PendingIntent.
     */
    const val PENDING_INTENT_REQUEST_CODE: Int = 76001
}
