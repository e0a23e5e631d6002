package com.syverio.wallet.service.auth.results;

/**
 * The result of setupBackupChallenge. It carries no data.
 */
public final class SetupBackupChallengeResult {
}
