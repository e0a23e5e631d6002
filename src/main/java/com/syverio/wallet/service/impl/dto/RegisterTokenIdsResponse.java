/*
 * Declares no fields, so no data from the response is kept.
 */
package com.syverio.wallet.service.impl.dto;

@SuppressWarnings("unused")
public class RegisterTokenIdsResponse {
}
