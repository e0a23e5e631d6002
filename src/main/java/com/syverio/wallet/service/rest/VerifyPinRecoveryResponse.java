/*
 * Empty model for the result of the recovery verification.
 */
package com.syverio.wallet.service.rest;

@SuppressWarnings("unused")
public class VerifyPinRecoveryResponse {
}
