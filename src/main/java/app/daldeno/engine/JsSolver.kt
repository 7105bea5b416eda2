package app.daldeno.engine

/**
 * JavaScript bridge for signature/n-challenge solving.
 *
 * Flow:
 *   load(playerJs)   → prepares the player script
 *   solve(nThrottles, sigChallenges) → resolved values
 *
 * One method, both challenge types — callers don't branch on which kind they have.
 */
interface JsSolver {
    suspend fun load(playerJs: String): Boolean

    suspend fun solve(n: List<String>, sig: List<String>): Map<String, String>
}
