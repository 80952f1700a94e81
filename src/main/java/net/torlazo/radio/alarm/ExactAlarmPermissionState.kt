package net.torlazo.radio.alarm

/**
 * Exact alarm access state; NotRequired is kept separate from Granted.
 */
enum class ExactAlarmPermissionState {
    /** Exact alarm permission is granted and available at runtime. */
    Granted,

    /** Exact alarm permission is required but denied by the user. */
    Denied,

    /** Exact alarm permission not required on this Android version. */
    NotRequired,
}
