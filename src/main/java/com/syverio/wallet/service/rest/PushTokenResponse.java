/*
 * An empty response type: no fields, so no response data is read.
 */
package com.syverio.wallet.service.rest;

@SuppressWarnings("unused")
public class PushTokenResponse {
}
