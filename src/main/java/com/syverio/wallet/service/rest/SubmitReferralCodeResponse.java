/*
 * Empty model for the result of the referral code submission.
 */
package com.syverio.wallet.service.rest;

public class SubmitReferralCodeResponse {
}
