package com.syverio.wallet.service.auth.results;

/**
 * The result of getRestoreQuestions. A question the server did not return stays empty.
 */
public final class GetRestoreQuestionsResult {
    public String question1 = "";

    public String question2 = "";

    public String question3 = "";
}
