/*
 * Lists restore questions; an absent questions key leaves an empty array instead of null.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class RestoreQuestionsResponse {
    @SerializedName("questions")
    public String[] questions = new String[0];
}
