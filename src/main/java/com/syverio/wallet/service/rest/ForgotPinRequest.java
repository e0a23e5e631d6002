/*
 * Fieldless request type; Gson serializes it as an empty JSON object.
 */
package com.syverio.wallet.service.rest;

@SuppressWarnings("unused")
public class ForgotPinRequest {
}
