package com.syverio.wallet.service.auth.results;

/**
 * The result of verifyRestoreQuestions. It carries no data.
 */
public final class VerifyRestoreQuestionsResult {
}
