package com.syverio.wallet.service.auth.results;

/**
 * The result of signUp. It carries no data.
 */
public final class SignUpResult {
}
