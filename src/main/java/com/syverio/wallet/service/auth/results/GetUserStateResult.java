package com.syverio.wallet.service.auth.results;

import com.syverio.wallet.service.auth.UserState;

/**
 * The result of getUserState.
 */
public final class GetUserStateResult {
    public UserState userState;
}
