package com.syverio.wallet.service.auth.results;

/**
 * The result of signIn. It carries no data.
 */
public final class SignInResult {
}
