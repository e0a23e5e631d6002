package com.syverio.wallet.service.auth;

/**
 * A security question and its answer, used to set up and restore the PIN.
 */
public class BackupChallenge {
    /**
     * The question.
     */
    public String question = "";

    /**
     * The answer.
     */
    public String answer = "";
}
