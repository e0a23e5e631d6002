/*
 * Updates security questions under PIN credentials; the question and answer arrays default to
 * three empty strings each.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class UpdateSecurityQuestionsRequest {
    @SerializedName("pin")
    public PinCredentials pin;

    @SerializedName("questions")
    public String[] questions = new String[]{"", "", ""};

    @SerializedName("answers")
    public String[] answers = new String[]{"", "", ""};
}
