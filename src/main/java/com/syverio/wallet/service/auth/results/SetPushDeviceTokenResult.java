package com.syverio.wallet.service.auth.results;

/**
 * The result of setPushDeviceToken. It carries no data.
 */
public final class SetPushDeviceTokenResult {
}
