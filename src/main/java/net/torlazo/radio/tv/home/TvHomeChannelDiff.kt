package net.torlazo.radio.tv.home

/**
 * Pure diff: given the programs we want on the home channel ([desired]) and the
 * programs currently in the system layer ([current]), produce a [Plan] of
 * inserts, updates and deletes.
 *
 * Rows whose content is unchanged are reported as [Plan.unchangedRowIds].
 * Duplicate internal ids in [current] are treated as surplus and deleted.
 */
object TvHomeChannelDiff {

    data class Plan(
        /** In the order of the desired list. */
        val insert: List<TvHomeDesiredProgram>,
        val update: List<Pair<Long, TvHomeDesiredProgram>>,
        val deleteRowIds: List<Long>,
        /** Present rows needing no provider write. */
        val unchangedRowIds: List<Long>,
    ) {
        /**
         * Unchanged rows do not count, so a plan with only unchanged rows is a no-op.
         */
        val isNoOp: Boolean
            get() = insert.isEmpty() && update.isEmpty() && deleteRowIds.isEmpty()

        /** Rows touched (insert + update + delete). */
        val touched: Int
            get() = insert.size + update.size + deleteRowIds.size
    }

    fun plan(
        desired: List<TvHomeDesiredProgram>,
        current: List<TvHomeExistingProgram>,
    ): Plan {
        // Index the existing queue by stable identity; keys must be unique.
        val currentById = mutableMapOf<String, TvHomeExistingProgram>()
        val duplicateRowIds = mutableListOf<Long>()
        for (program in current) {
            // The first row seen for an id is kept and matched; each later row for that id is only
            // deleted.
            if (currentById.putIfAbsent(program.internalProviderId, program) != null) {
                // A second row for the same identity is surplus — delete it.
                duplicateRowIds += program.providerRowId
            }
        }
        val desiredIds = desired.associateBy { it.programKey }

        val insert = mutableListOf<TvHomeDesiredProgram>()
        val update = mutableListOf<Pair<Long, TvHomeDesiredProgram>>()
        val unchanged = mutableListOf<Long>()

        for (want in desired) {
            val have = currentById[want.programKey]
            when {
                have == null -> insert += want
                // The update reuses the existing provider row id with the new content.
                differs(have, want) -> update += have.providerRowId to want
                else -> unchanged += have.providerRowId
            }
        }

        // For example, current A, A, B and desired A, C give insert C and delete the second A and
        // B.
        val delete = duplicateRowIds.toMutableList()
        for (program in currentById.values) {
            // Duplicates never reach currentById, so no row id is listed twice.
            if (program.internalProviderId !in desiredIds) delete += program.providerRowId
        }

        return Plan(insert, update, delete, unchanged)
    }

    /** Content equality over title, description, artwork and weight. */
    private fun differs(have: TvHomeExistingProgram, want: TvHomeDesiredProgram): Boolean =
        have.title != want.title ||
            (have.description ?: "") != (want.description ?: "") ||
            artworkDiffers(have.artworkUri, want.artworkUri) ||
            have.weight != want.weight

    /** One-way comparison: only a non-null desired URI that differs counts as a change. */
    private fun artworkDiffers(have: String?, want: String?): Boolean =
        want != null && (have ?: "") != want
}
