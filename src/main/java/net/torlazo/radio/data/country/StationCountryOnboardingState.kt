package net.torlazo.radio.data.country

/**
 * First-run country prompt state.
 */
enum class StationCountryOnboardingState {
    /** Persisted flag missing. */
    UNKNOWN,

    /** Onboarding not completed and no active scope narrows the catalog. */
    PENDING,

    /** User finished onboarding or scope already constrains feeds. */
    COMPLETED;

    companion object {
        /**
         * A constraining scope wins over the stored flag, so an existing country selection always
         * counts as completed.
         */
        fun of(storedFlag: Boolean?, constraining: Boolean): StationCountryOnboardingState = when {
            constraining -> COMPLETED
            storedFlag == true -> COMPLETED
            storedFlag == false -> PENDING
            else -> UNKNOWN
        }
    }
}
