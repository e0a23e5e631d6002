package com.syverio.wallet.service.auth.results;

/**
 * The result of updateDeviceInfo. It carries no data.
 */
public final class UpdateDeviceInfoResult {
}
