package com.syverio.wallet.service.wallet.results;

/**
 * The result of signMessage and walletConnectSignMessage.
 */
public final class SignMessageResult {
    public String signedMessage = "";
}
