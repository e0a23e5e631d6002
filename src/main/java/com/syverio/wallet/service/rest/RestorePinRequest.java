/*
 * Same shape as PinQuestionsRequest: credentials plus question and answer arrays, each defaulting
 * to three empty strings.
 */
package com.syverio.wallet.service.rest;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class RestorePinRequest {
    @SerializedName("pin")
    public PinCredentials pin;

    @SerializedName("questions")
    public String[] questions = new String[]{"", "", ""};

    @SerializedName("answers")
    public String[] answers = new String[]{"", "", ""};
}
