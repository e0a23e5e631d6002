/*
 * Turns wallet operations into asynchronous REST calls through the WalletApi Retrofit interface
 * and copies each reply into a result object handed to a Callback. The operations cover wallet
 * creation, transfers, fee increases, cancellations, message, transaction and typed-data signing,
 * and balance, price, history and tender queries. Most public methods come in a PinSecret form and
 * a plain String PIN form, and many also in Bio and Sms forms. Those forms check the session
 * through the SessionManager singleton, build PinCredentials with buildAuthInfoWithAccount or
 * buildAuthInfo, and pass everything to a private submit helper that fills the request DTO and
 * enqueues it. Bio forms first get a server action token and a biometric signature through
 * getSignedActionToken, and submit only from its success callback. Salt, PIN token, secure token
 * and the last request id are read from or written to SessionManager, and several writing calls
 * show LoadingIndicator while their request is in flight.
 */
package com.syverio.wallet.service.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.syverio.wallet.service.WalletSdk;
import com.syverio.wallet.service.impl.dto.AddContractCurrenciesRequest;
import com.syverio.wallet.service.impl.dto.AddTenderTransactionResponse;
import com.syverio.wallet.service.impl.dto.ApiHistoryResponse;
import com.syverio.wallet.service.impl.dto.BalancesResponse;
import com.syverio.wallet.service.impl.dto.CallAbiReadRequest;
import com.syverio.wallet.service.impl.dto.CallAbiRequest;
import com.syverio.wallet.service.impl.dto.CallAbiResponse;
import com.syverio.wallet.service.impl.dto.ClearSecureTokenResponse;
import com.syverio.wallet.service.impl.dto.ContractCurrencyItem;
import com.syverio.wallet.service.impl.dto.ContractCurrencyResponse;
import com.syverio.wallet.service.impl.dto.CreateTransactionRequest;
import com.syverio.wallet.service.impl.dto.CreateTransactionResponse;
import com.syverio.wallet.service.impl.dto.CreateWalletRequest;
import com.syverio.wallet.service.impl.dto.CreateWalletResponse;
import com.syverio.wallet.service.impl.dto.CurrenciesResponse;
import com.syverio.wallet.service.impl.dto.CurrencyPriceRequest;
import com.syverio.wallet.service.impl.dto.CurrencyPriceResponse;
import com.syverio.wallet.service.impl.dto.EosRamPriceResponse;
import com.syverio.wallet.service.impl.dto.EosResourcesResponse;
import com.syverio.wallet.service.impl.dto.EosTransactionRequest;
import com.syverio.wallet.service.impl.dto.EstimateTransactionRequest;
import com.syverio.wallet.service.impl.dto.EstimateTransactionResponse;
import com.syverio.wallet.service.impl.dto.MarketInfoEntry;
import com.syverio.wallet.service.impl.dto.MarketInfosResponse;
import com.syverio.wallet.service.impl.dto.NonceResponse;
import com.syverio.wallet.service.impl.dto.RegisterTokenIdsRequest;
import com.syverio.wallet.service.impl.dto.RegisterTokenIdsResponse;
import com.syverio.wallet.service.impl.dto.RenameWalletRequest;
import com.syverio.wallet.service.impl.dto.RenameWalletResponse;
import com.syverio.wallet.service.impl.dto.ReplaceTransactionRequest;
import com.syverio.wallet.service.impl.dto.ReplaceTransactionResponse;
import com.syverio.wallet.service.impl.dto.RequestSecureTokenRequest;
import com.syverio.wallet.service.impl.dto.RequestSecureTokenResponse;
import com.syverio.wallet.service.impl.dto.SendSignedTxRequest;
import com.syverio.wallet.service.impl.dto.SendSignedTxResponse;
import com.syverio.wallet.service.impl.dto.SignMessageResponse;
import com.syverio.wallet.service.impl.dto.SignRawTxRequest;
import com.syverio.wallet.service.impl.dto.SignedRawTxResponse;
import com.syverio.wallet.service.impl.dto.SmsCodeRequest;
import com.syverio.wallet.service.impl.dto.TenderTransactionRequest;
import com.syverio.wallet.service.impl.dto.TenderTransactionsResponse;
import com.syverio.wallet.service.impl.dto.TransactionFeeResponse;
import com.syverio.wallet.service.impl.dto.TransactionHistoryResponse;
import com.syverio.wallet.service.impl.dto.TransactionInfoRequest;
import com.syverio.wallet.service.impl.dto.TransactionInfoResponse;
import com.syverio.wallet.service.impl.dto.TransactionsInfoRequest;
import com.syverio.wallet.service.impl.dto.TransactionsInfoResponse;
import com.syverio.wallet.service.impl.dto.ValidateEosAccountResponse;
import com.syverio.wallet.service.impl.dto.WalletConnectSyncResponse;
import com.syverio.wallet.service.impl.dto.WalletApi;
import com.syverio.wallet.service.impl.dto.WalletResponse;
import com.syverio.wallet.service.impl.dto.WalletUsageResponse;
import com.syverio.wallet.service.impl.dto.WalletsResponse;
import com.syverio.wallet.service.impl.dto.CoinTypeRequest;
import com.syverio.wallet.service.impl.dto.CoinTypeResponse;
import com.syverio.wallet.service.api.Callback;
import com.syverio.wallet.service.auth.PinSecret;
import com.syverio.wallet.service.auth.results.BiometricsType;
import com.syverio.wallet.service.auth.results.GetActionTokenResult;
import com.syverio.wallet.service.auth.results.GetSignedActionTokenResult;
import com.syverio.wallet.service.auth.results.OtpType;
import com.syverio.wallet.service.auth.results.RegisterPubkeyResult;
import com.syverio.wallet.service.auth.results.UpdateDeviceInfoResult;
import com.syverio.wallet.service.view.CreateSignatureCallback;
import com.syverio.wallet.service.wallet.ApiHistoryItem;
import com.syverio.wallet.service.wallet.Balance;
import com.syverio.wallet.service.wallet.BalanceAddress;
import com.syverio.wallet.service.wallet.CoinType;
import com.syverio.wallet.service.wallet.Currency;
import com.syverio.wallet.service.wallet.EosResourceTransactionType;
import com.syverio.wallet.service.wallet.MarketInfo;
import com.syverio.wallet.service.wallet.TenderTransactionItem;
import com.syverio.wallet.service.wallet.TokenIdAmount;
import com.syverio.wallet.service.wallet.Transaction;
import com.syverio.wallet.service.wallet.Wallet;
import com.syverio.wallet.service.wallet.Wallets;
import com.syverio.wallet.service.wallet.results.AddContractCurrenciesResult;
import com.syverio.wallet.service.wallet.results.AddTenderTransactionResult;
import com.syverio.wallet.service.wallet.results.CallAbiFunctionResult;
import com.syverio.wallet.service.wallet.results.ClearSecureTokenResult;
import com.syverio.wallet.service.wallet.results.CreateTransactionResult;
import com.syverio.wallet.service.wallet.results.CreateWalletResult;
import com.syverio.wallet.service.wallet.results.CryptoCurrencyInfoReq;
import com.syverio.wallet.service.wallet.results.CurrencyFailResult;
import com.syverio.wallet.service.wallet.results.EstimateTransactionResult;
import com.syverio.wallet.service.wallet.results.ExchangeCurrency;
import com.syverio.wallet.service.wallet.results.GetApiHistoryResult;
import com.syverio.wallet.service.wallet.results.GetBalancesResult;
import com.syverio.wallet.service.wallet.results.GetCurrenciesResult;
import com.syverio.wallet.service.wallet.results.GetCurrencyPriceResult;
import com.syverio.wallet.service.wallet.results.GetEosRamPriceResult;
import com.syverio.wallet.service.wallet.results.GetEosResourcesStateResult;
import com.syverio.wallet.service.wallet.results.GetHistoryResult;
import com.syverio.wallet.service.wallet.results.GetMarketInfosResult;
import com.syverio.wallet.service.wallet.results.GetNonceResult;
import com.syverio.wallet.service.wallet.results.GetTenderTransactionsResult;
import com.syverio.wallet.service.wallet.results.GetTransactionFeeResult;
import com.syverio.wallet.service.wallet.results.GetTransactionInfoResult;
import com.syverio.wallet.service.wallet.results.GetTransactionsInfoResult;
import com.syverio.wallet.service.wallet.results.GetWalletResult;
import com.syverio.wallet.service.wallet.results.GetWalletUsageResult;
import com.syverio.wallet.service.wallet.results.GetWalletsResult;
import com.syverio.wallet.service.wallet.results.QueryCoinTypeResult;
import com.syverio.wallet.service.wallet.results.RegisterTokenIdsResult;
import com.syverio.wallet.service.wallet.results.RenameWalletResult;
import com.syverio.wallet.service.wallet.results.ReplaceTransactionResult;
import com.syverio.wallet.service.wallet.results.RequestSecureTokenResult;
import com.syverio.wallet.service.wallet.results.SendSignedTxResult;
import com.syverio.wallet.service.wallet.results.SignMessageResult;
import com.syverio.wallet.service.wallet.results.SignedRawTxResult;
import com.syverio.wallet.service.wallet.results.ValidateEosAccountResult;
import com.syverio.wallet.service.wallet.results.WalletConnectSyncResult;
import com.syverio.wallet.service.wallet.results.WalletIdStatus;
import com.syverio.wallet.service.rest.ActionTokenResponse;
import com.syverio.wallet.service.rest.BiometricsResponse;
import com.syverio.wallet.service.rest.BiometricsTypeRequest;
import com.syverio.wallet.service.rest.PinCredentials;
import com.syverio.wallet.service.rest.PublicKeyResponse;
import com.syverio.wallet.service.rest.SignMessageRequest;
import com.syverio.wallet.service.rest.SignParamsRequest;
import com.syverio.wallet.service.rest.SignResponse;
import com.syverio.wallet.service.rest.TenderQuery;
import com.syverio.wallet.service.rest.TokenIdResponse;
import com.syverio.wallet.service.rest.TransactionQuery;
import com.syverio.wallet.service.rest.TypedDataSignRequest;
import com.syverio.wallet.service.impl.util.AbiEncoder;
import com.syverio.wallet.service.impl.util.CallbackHelper;
import com.syverio.wallet.service.impl.util.CryptoHelper;
import com.syverio.wallet.service.impl.util.Logger;
import com.syverio.wallet.service.impl.util.TokenGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Final subclass of Wallets in which every server call goes through the one apiService proxy.
 * Calls are enqueued with Retrofit, so a server result reaches the callback only after the public
 * method has returned. Session, PIN and biometric checks can still report through the callback
 * before the method returns.
 */
public final class WalletServiceImpl extends Wallets {
    /**
     * Created once per instance from the shared Retrofit setup. Every endpoint used in this class
     * goes through this proxy, so a change to RetrofitProvider's settings affects all of them at
     * once.
     */
    private final WalletApi apiService = RetrofitProvider.getRetrofit().create(WalletApi.class);
    /**
     * One error object with code 10301, delivered by checkRamOperation whenever a buy-RAM or
     * sell-RAM request is rejected. Because the field is static, every rejection hands the
     * callback the same instance rather than a fresh error.
     */
    private static final com.syverio.wallet.service.api.Error minRamAmountError = new CodedError("Min RAM operation amount is 1000", 10301);

    // ==================== Private Helper Methods ====================

    // Records without a txid are reported as DONE; the others keep their own status.
    private int resolveStatus(ApiHistoryResponse.ApiHistoryRecord record) {
        // TextUtils.isEmpty treats null and "" alike, so a record with either kind of txid gets
        // DONE's ordinal. For example, a record with txid "0xab" and status 2 keeps 2.
        return TextUtils.isEmpty(record.txid) ? ApiHistoryItem.Status.DONE.ordinal() : record.status;
    }

    /**
     * Creates a wallet with PIN credentials built from the session salt. Session state is checked
     * first, then PIN setup, and each check reports through the callback itself. Wallet type is
     * REGULAR without a parent and MAPPED_WALLET with a nonzero parentWalletId. It becomes
     * RELAYER_WALLET when extraInfo sets relayer to "true" in any letter case, which also clears
     * parentWalletId.
     */
    private void submitWalletCreate(long userId, String currency, long parentWalletId, String tokenAddress,
                                    String pin, Map<String, String> extraInfo, final Callback<CreateWalletResult> callback) {
        // The session check runs before the PIN-set check, so when both would fail only the
        // session branch runs. Returning here also means LoadingIndicator is never shown for a
        // call rejected at this stage.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;
        if (!SessionManager.getInstance().checkPinSet(callback)) return;

        // A null PIN is encrypted as an empty string rather than rejected.
        String pinNormal = pin == null ? "" : pin;
        // The same session salt feeds both the PIN encryption and the PIN-token hash below, so
        // both parts of the credentials are built from the session's current value.
        String salt = SessionManager.getInstance().getK2appPub();
        // encryptPin returns a pair: the first value becomes pinHash and the second becomes otKey
        // in the credentials built below.
        Pair<String, String> encrypts = CryptoHelper.encryptPin(pinNormal, salt);
        String hash = CryptoHelper.encryptPinToken(salt, SessionManager.getInstance().getPinToken());

        CreateWalletRequest request = new CreateWalletRequest();
        request.userId = userId;
        request.currency = currency;
        request.parentWalletId = parentWalletId;
        request.tokenAddress = tokenAddress;
        request.walletType = parentWalletId != 0 ? Wallet.Type.MAPPED_WALLET : Wallet.Type.REGULAR;
        request.authInfo = new PinCredentials();
        request.authInfo.pinHash = encrypts.first;
        request.authInfo.otKey = encrypts.second;
        request.authInfo.token = hash;
        if (extraInfo != null) {
            // account_name is copied only when the key exists. A key that is present with a null
            // value still sets accountName to null.
            if (extraInfo.containsKey("account_name")) {
                request.accountName = extraInfo.get("account_name");
            }
            // Map.get returns null for a missing relayer key, and "true".equalsIgnoreCase(null) is
            // false. So only an explicit string such as "TRUE" or "True" switches the type; a
            // Boolean cannot be stored in this String map.
            if ("true".equalsIgnoreCase(extraInfo.get("relayer"))) {
                request.walletType = Wallet.Type.RELAYER_WALLET;
                request.parentWalletId = 0;
            }
        }

        // Shown only after every check and the request build have passed, so each early return
        // above leaves no indicator to take down. The two overrides below hide it on both outcomes
        // of the call.
        LoadingIndicator.show();
        apiService.createWallet(request).enqueue(new ApiCallback<CreateWalletResponse, CreateWalletResult>(callback) {
            @Override
            protected void onSuccess(CreateWalletResponse response) {
                // The request id is stored before the result is built and delivered, so code in
                // the callback that reads the session already sees the id from this creation.
                SessionManager.getInstance().storeRequestId(response.requestId);

                CreateWalletResult result = new CreateWalletResult();
                result.walletId = response.walletId;
                if (callback != null) callback.onResult(result);
            }

            @Override
            public void onFailure(Call<CreateWalletResponse> call, Throwable t) {
                // Retrofit calls exactly one of onFailure or onResponse for each enqueued call, so
                // hiding the indicator in both overrides brings it down whichever way the call
                // ends. The base class then carries on with its own handling.
                LoadingIndicator.hide();
                super.onFailure(call, t);
            }

            @Override
            public void onResponse(Call<CreateWalletResponse> call, Response<CreateWalletResponse> response) {
                // The indicator is hidden before the base handling runs, so it is already down
                // before any callback that handling may trigger.
                LoadingIndicator.hide();
                super.onResponse(call, response);
            }
        });
    }

    /**
     * Sends raw transaction data for signing with credentials the caller has already built. It
     * makes no session or PIN check of its own; every public signRawTx form checks the session
     * before calling it.
     */
    private void submitRawTxSign(long walletId, String rawTx, PinCredentials authInfo, final Callback<SignedRawTxResult> callback) {
        SignRawTxRequest request = new SignRawTxRequest();
        request.rawTx = rawTx;
        request.authInfo = authInfo;

        apiService.signRawTx(walletId, request).enqueue(new ApiCallback<SignedRawTxResponse, SignedRawTxResult>(callback) {
            @Override
            protected void onSuccess(SignedRawTxResponse response) {
                SignedRawTxResult result = new SignedRawTxResult();
                // Only signedTx is taken from the reply; the result has no other data.
                result.signedTx = response.signedTx;
                if (callback != null) callback.onResult(result);
            }
        });
    }

    private void submitMessageSign(long walletId, String message, PinCredentials authInfo,
                                   Map<String, Object> options, boolean isWalletConnect, final Callback<SignMessageResult> callback) {
        // Only the session is checked here. PIN handling has already happened in the caller when
        // it built authInfo, which arrives as the request's pin field.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        SignMessageRequest request = new SignMessageRequest();
        request.message = message;
        request.pin = authInfo;
        // eip155 is applied only when the option holds a Boolean. A String "true", or any other
        // type, leaves request.eip155 at whatever value the request already had.
        if (options != null && options.containsKey("eip155")) {
            Object val = options.get("eip155");
            if (val instanceof Boolean) {
                request.eip155 = (Boolean) val;
            }
        }

        // The flag picks the endpoint, and the request body is the same either way. The
        // signMessage overloads pass false for the plain endpoint, and the
        // walletConnectSignMessage overloads pass true for the WalletConnect one.
        Call<SignMessageResponse> call = isWalletConnect ?
                apiService.walletConnectSignMessage(walletId, request) :
                apiService.signMessage(walletId, request);
        call.enqueue(new ApiCallback<SignMessageResponse, SignMessageResult>(callback) {
            @Override
            protected void onSuccess(SignMessageResponse response) {
                SignMessageResult result = new SignMessageResult();
                result.signedMessage = response.signedMessage;
                if (callback != null) callback.onResult(result);
            }
        });
    }

    /**
     * Submits a transaction by id together with its data; the WalletConnect cancel methods are its
     * callers. Only the PIN-set check runs here, after the caller has checked the session. The
     * success path calls the callback without a null check, so a non-null callback is required.
     */
    private void submitTransactionCreate(long walletId, String transactionId, String transactionData,
                                         PinCredentials authInfo, final Callback<CreateTransactionResult> callback) {
        if (!SessionManager.getInstance().checkPinSet(callback)) return;

        CreateTransactionRequest request = new CreateTransactionRequest();
        request.transactionId = transactionId;
        request.transactionData = transactionData;
        request.authInfo = authInfo;

        LoadingIndicator.show();
        apiService.createTransaction(walletId, request).enqueue(new ApiCallback<CreateTransactionResponse, CreateTransactionResult>(callback) {
            @Override
            protected void onSuccess(CreateTransactionResponse response) {
                // Stored before the result is built, as in wallet creation, so the session holds
                // this request id once the callback runs.
                SessionManager.getInstance().storeRequestId(response.requestId);

                CreateTransactionResult result = new CreateTransactionResult();
                // All four reply fields are copied here, including signedTx and realFee, which
                // submitTokenTransaction does not copy.
                result.txno = response.txno;
                result.txid = response.txid;
                result.signedTx = response.signedTx;
                result.realFee = response.realFee;
                callback.onResult(result);
            }

            @Override
            public void onFailure(Call<CreateTransactionResponse> call, Throwable t) {
                LoadingIndicator.hide();
                super.onFailure(call, t);
            }

            @Override
            public void onResponse(Call<CreateTransactionResponse> call, Response<CreateTransactionResponse> response) {
                LoadingIndicator.hide();
                super.onResponse(call, response);
            }
        });
    }

    /**
     * Resubmits an existing transaction; transactionId goes to the API as its own argument, not in
     * the body. The fee argument tells the callers apart: cancel methods pass "0", while
     * increaseTransactionFee methods pass null. The success path needs a non-null callback.
     */
    private void submitTransactionReplace(long walletId, String transactionId, String fee,
                                          String transactionData, PinCredentials authInfo,
                                          final Callback<ReplaceTransactionResult> callback) {
        if (!SessionManager.getInstance().checkPinSet(callback)) return;

        ReplaceTransactionRequest request = new ReplaceTransactionRequest();
        request.fee = fee;
        request.transactionData = transactionData;
        request.authInfo = authInfo;

        LoadingIndicator.show();
        apiService.replaceTransaction(walletId, transactionId, request).enqueue(new ApiCallback<ReplaceTransactionResponse, ReplaceTransactionResult>(callback) {
            @Override
            protected void onSuccess(ReplaceTransactionResponse response) {
                // The request id is stored first, then only txno and txid are copied into the
                // result.
                SessionManager.getInstance().storeRequestId(response.requestId);

                ReplaceTransactionResult result = new ReplaceTransactionResult();
                result.txno = response.txno;
                result.txid = response.txid;
                callback.onResult(result);
            }

            @Override
            public void onFailure(Call<ReplaceTransactionResponse> call, Throwable t) {
                LoadingIndicator.hide();
                super.onFailure(call, t);
            }

            @Override
            public void onResponse(Call<ReplaceTransactionResponse> call, Response<ReplaceTransactionResponse> response) {
                LoadingIndicator.hide();
                super.onResponse(call, response);
            }
        });
    }

    /**
     * Builds a transfer request, applies the option map, and rejects undersized RAM operations
     * before any network work. Order matters: the RAM check reads eosTransactionType and numBytes,
     * which only applyTransactionOptions sets from the options. The check must therefore run after
     * the options are applied, not before.
     */
    private void submitTokenTransaction(long walletId, String toAddress, String memo, String amount, String assetSymbol,
                                        Map<String, Object> options, PinCredentials authInfo,
                                        final Callback<CreateTransactionResult> callback) {
        if (!SessionManager.getInstance().checkPinSet(callback)) return;

        EosTransactionRequest request = new EosTransactionRequest();
        request.toAddress = toAddress;
        request.memo = memo;
        request.amount = amount;
        request.assetSymbol = assetSymbol;
        request.authInfo = authInfo;

        applyTransactionOptions(request, options);
        // A rejected RAM request returns before LoadingIndicator.show, so no indicator is left on
        // screen and nothing is sent.
        if (!checkRamOperation(request, callback)) return;

        LoadingIndicator.show();
        apiService.createEosTransaction(walletId, request).enqueue(new ApiCallback<CreateTransactionResponse, CreateTransactionResult>(callback) {
            @Override
            protected void onSuccess(CreateTransactionResponse response) {
                SessionManager.getInstance().storeRequestId(response.requestId);

                CreateTransactionResult result = new CreateTransactionResult();
                // Only txno and txid are copied, so signedTx and realFee stay unset in this
                // result. The callback must be non-null on this path.
                result.txno = response.txno;
                result.txid = response.txid;
                callback.onResult(result);
            }

            @Override
            public void onFailure(Call<CreateTransactionResponse> call, Throwable t) {
                LoadingIndicator.hide();
                super.onFailure(call, t);
            }

            @Override
            public void onResponse(Call<CreateTransactionResponse> call, Response<CreateTransactionResponse> response) {
                LoadingIndicator.hide();
                super.onResponse(call, response);
            }
        });
    }

    /**
     * Builds a state-changing contract call. The ABI text, the encoded call data, the function
     * name and the amount go in the body. The user id comes from the session rather than from a
     * parameter, and walletId is sent both in the body and as an API argument.
     */
    private void submitAbiTransaction(long walletId, String abiInterface, String contractAddress, String functionName,
                                      Object[] arguments, String amount, PinCredentials authInfo,
                                      final Callback<CallAbiFunctionResult> callback) {
        CallAbiRequest request = new CallAbiRequest();
        request.abiInterface = abiInterface;
        request.userId = SessionManager.getInstance().getUserId();
        request.walletId = walletId;
        request.detail = new CallAbiRequest.AbiCallDetail();
        request.detail.contractAddress = contractAddress;
        // The encoder is given the caller's callback as well as the ABI, the function name and the
        // arguments. Its output becomes the call data sent as detail.data.
        request.detail.data = AbiEncoder.encode(abiInterface, functionName, arguments, callback);
        request.detail.functionName = functionName;
        request.detail.amount = amount;
        request.authInfo = authInfo;

        // Posted to callAbiTransaction, while callAbiFunctionRead posts to callAbi with no amount
        // and no credentials. All three reply fields, txid, signedTx and output, are copied.
        apiService.callAbiTransaction(walletId, request).enqueue(new ApiCallback<CallAbiResponse, CallAbiFunctionResult>(callback) {
            @Override
            protected void onSuccess(CallAbiResponse response) {
                CallAbiFunctionResult result = new CallAbiFunctionResult();
                result.txid = response.txid;
                result.signedTx = response.signedTx;
                result.output = response.output;
                if (callback != null) callback.onResult(result);
            }
        });
    }

    /**
     * The parameter named abiInterface is written to request.functionName. The public
     * callAbiFunction methods pass their functionName argument into this slot, and their options
     * map goes out unchanged as extraInfo.
     */
    private void submitAbiCall(long walletId, String abiInterface, Map<String, Object> extraInfo,
                               PinCredentials authInfo, final Callback<CallAbiFunctionResult> callback) {
        CallAbiReadRequest request = new CallAbiReadRequest();
        request.functionName = abiInterface;
        request.extraInfo = extraInfo;
        request.authInfo = authInfo;

        apiService.callAbiRead(walletId, request).enqueue(new ApiCallback<CallAbiResponse, CallAbiFunctionResult>(callback) {
            @Override
            protected void onSuccess(CallAbiResponse response) {
                CallAbiFunctionResult result = new CallAbiFunctionResult();
                // Only txid is copied for this call, so signedTx and output stay unset.
                result.txid = response.txid;
                if (callback != null) callback.onResult(result);
            }
        });
    }

    /**
     * Asks the server for a secure token and stores it in the session before reporting success.
     * Only the PIN-set check runs here; every public caller checks the session first.
     */
    private void submitSecureTokenRequest(PinCredentials authInfo, final Callback<RequestSecureTokenResult> callback) {
        if (!SessionManager.getInstance().checkPinSet(callback)) return;

        RequestSecureTokenRequest request = new RequestSecureTokenRequest();
        request.authInfo = authInfo;

        apiService.requestSecureToken(request).enqueue(new ApiCallback<RequestSecureTokenResponse, RequestSecureTokenResult>(callback) {
            @Override
            protected void onSuccess(RequestSecureTokenResponse response) {
                // The request id is stored before the token is restored, so the id is kept even
                // when restoring fails below.
                SessionManager.getInstance().storeRequestId(response.requestId);

                // restoreSecureToken reports whether the token and its expiry were saved. Only a
                // true result lets the unlock token and expiry reach the callback. Otherwise the
                // failure is logged and the caller gets ErrorCodes.UNKNOWN, even though the server
                // call itself succeeded.
                if (SessionManager.getInstance().restoreSecureToken(response.secureToken, response.expireTime)) {
                    RequestSecureTokenResult result = new RequestSecureTokenResult();
                    result.unlockToken = response.unlockToken;
                    result.expireTime = response.expireTime;
                    if (callback != null) callback.onResult(result);
                } else {
                    Logger.error("Wallets", "saveSecureToken failed");
                    if (callback != null) callback.onError(ErrorCodes.UNKNOWN);
                }
            }

            @Override
            public void onFailure(Call<RequestSecureTokenResponse> call, Throwable t) {
                LoadingIndicator.hide();
                super.onFailure(call, t);
            }

            @Override
            public void onResponse(Call<RequestSecureTokenResponse> call, Response<RequestSecureTokenResponse> response) {
                LoadingIndicator.hide();
                super.onResponse(call, response);
            }
        });
    }

    /**
     * Buy-RAM and sell-RAM operations below 1024 bytes are reported with minRamAmountError, and
     * false tells the caller to send nothing. For example, numBytes 1023 is reported and 1024 passes this check. Other transaction types are
     * not checked. This method calls the callback without a null check, so it needs a non-null
     * one.
     */
    private boolean checkRamOperation(EosTransactionRequest request, final Callback<CreateTransactionResult> callback) {
        boolean isBuyRam = request.eosTransactionType == EosResourceTransactionType.BUY_RAM.toInteger();
        boolean isSellRam = request.eosTransactionType == EosResourceTransactionType.SELL_RAM.toInteger();
        if ((isBuyRam || isSellRam) && request.numBytes < 1024L) {
            callback.onError(minRamAmountError);
            return false;
        }
        return true;
    }

    /**
     * Copies the recognised keys from the caller's option map into typed request fields. Each key
     * is used only when its value has the expected type; a value of the wrong type is skipped
     * without an error. A null map leaves the request unchanged, extras included.
     */
    private static void applyTransactionOptions(EosTransactionRequest request, Map<String, Object> options) {
        if (options == null) return;

        // extras holds the caller's map itself, not a copy. Any change made below is visible to
        // the caller, and the whole map, with every key not removed, goes out as extras.
        request.extras = options;
        if (options.containsKey("token_id")) {
            Object val = options.get("token_id");
            if (val instanceof String) {
                TokenIdResponse tokenIdResponse = new TokenIdResponse();
                tokenIdResponse.tokenId = (String) val;
                request.tokenIdInfo = tokenIdResponse;
                // Removing token_id changes the caller's map, so the map must be mutable whenever
                // it holds a String token_id. A token_id of any other type stays in extras and
                // sets no tokenIdInfo.
                request.extras.remove("token_id");
            }
        }
        // The type must be given as the enum itself. Its toInteger value is what the request
        // carries and what checkRamOperation compares against; an int given directly is ignored.
        if (options.containsKey("eos_transaction_type")) {
            Object val = options.get("eos_transaction_type");
            if (val instanceof EosResourceTransactionType) {
                request.eosTransactionType = ((EosResourceTransactionType) val).toInteger();
            }
        }
        // Only a Long is accepted. An option put as the int literal 2048 autoboxes to Integer and
        // is ignored, while 2048L sets numBytes to 2048.
        if (options.containsKey("num_bytes")) {
            Object val = options.get("num_bytes");
            if (val instanceof Long) {
                request.numBytes = (Long) val;
            }
        }
        // The memo option fills extraMemo, a separate field from the memo argument that
        // submitTokenTransaction sets, so both can be sent in one request.
        if (options.containsKey("memo")) {
            Object val = options.get("memo");
            if (val instanceof String) {
                request.extraMemo = (String) val;
            }
        }
    }

    /**
     * Fetches prices and fills result.currencyPrice with keys of the form
     * currency#tokenAddress#exchangeCurrency. A pair that comes back without a price, but whose
     * exchange currency has a map in currencyRate, is derived afterwards by converting through
     * another exchange currency that does have a price. A deferred pair for which no conversion
     * works is left out of the map, so callers must treat a missing key as no price.
     */
    private void fetchCurrencyPrices(CurrencyPriceRequest priceRequest,
                                     final Map<String, Map<String, Double>> currencyRate,
                                     final Callback<GetCurrencyPriceResult> callback) {
        apiService.getCurrencyPrice(priceRequest).enqueue(new ApiCallback<CurrencyPriceResponse, GetCurrencyPriceResult>(callback) {
            @Override
            protected void onSuccess(CurrencyPriceResponse response) {
                GetCurrencyPriceResult result = new GetCurrencyPriceResult();
                Map<String, String> noRatePriceMap = new HashMap<>();

                // A reply with no crypto-currency list yields an empty result rather than an
                // error.
                if (response.cryptoCurrencyInfos == null) {
                    if (callback != null) callback.onResult(result);
                    return;
                }

                // First pass: collect prices and identify missing ones
                for (int i = 0; i < response.cryptoCurrencyInfos.length; i++) {
                    for (int j = 0; j < response.cryptoCurrencyInfos[i].currencyInfos.length; j++) {
                        // For example, cryptoCurrency 60, tokenAddress "tok" and exchange currency
                        // "TWD" give "60#tok#TWD". String.format writes a null tokenAddress as
                        // "null", so such a key reads "60#null#TWD".
                        String formatCode = String.format("%d#%s#%s", response.cryptoCurrencyInfos[i].cryptoCurrency,
                                response.cryptoCurrencyInfos[i].tokenAddress, response.cryptoCurrencyInfos[i].currencyInfos[j].exchangeCurrency);

                        // A missing price is written back as 0.0, so the zero test below treats
                        // null and zero alike.
                        if (response.cryptoCurrencyInfos[i].currencyInfos[j].price == null) {
                            response.cryptoCurrencyInfos[i].currencyInfos[j].price = 0.0;
                        }

                        // A pair is deferred only when its price is zero and currencyRate has a
                        // map for its exchange currency. With a null currencyRate nothing is
                        // deferred, so the second pass never reads the null map.
                        if (response.cryptoCurrencyInfos[i].currencyInfos[j].price == 0 && currencyRate != null
                                && currencyRate.get(response.cryptoCurrencyInfos[i].currencyInfos[j].exchangeCurrency) != null) {
                            // Keyed by the full result key, e.g. "60#tok#TWD" -> "TWD", so every
                            // deferred exchange currency of a token reaches the second pass.
                            noRatePriceMap.put(formatCode, response.cryptoCurrencyInfos[i].currencyInfos[j].exchangeCurrency);
                        } else {
                            // Pairs that are not deferred are stored as returned, so a zero price
                            // with no matching rate map appears in the result as 0.0 rather than
                            // being left out.
                            result.currencyPrice.put(formatCode, response.cryptoCurrencyInfos[i].currencyInfos[j].price);
                        }
                    }
                }

                // Second pass: fill in missing prices using exchange rates
                for (Map.Entry<String, String> noPriceItem : noRatePriceMap.entrySet()) {
                    // rateMap maps other exchange currencies to a factor that multiplies that
                    // currency's price to give this one's. For the deferred "TWD", an entry "USD"
                    // -> 31.5 means the TWD price is the USD price times 31.5.
                    Map<String, Double> rateMap = currencyRate.get(noPriceItem.getValue());
                    // The currency/token prefix with an empty last field, e.g. "60#tok#".
                    String prefix = noPriceItem.getKey().substring(0, noPriceItem.getKey().lastIndexOf('#') + 1);
                    if (rateMap == null) {
                        continue;
                    }

                    // Rates are tried in the map's iteration order, and the first that yields a
                    // non-zero price wins. With several usable rates, which one is used depends on
                    // the map implementation the caller supplied.
                    for (Map.Entry<String, Double> rate : rateMap.entrySet()) {
                        Double currencyPrice = result.currencyPrice.get(String.format("%s%s", prefix, rate.getKey()));

                        // When "60#tok#USD" has no usable price in the result, USD's own rate map
                        // is searched under the bare prefix, for example
                        // currencyRate.get("USD").get("60#tok#"). A value found there is stored
                        // for "60#tok#USD" and used for the conversion.
                        if (currencyPrice == null || currencyPrice == 0) {
                            Map<String, Double> rateMap2 = currencyRate.get(rate.getKey());
                            if (rateMap2 != null) {
                                Double nativePrice = rateMap2.get(prefix);
                                if (nativePrice != null) {
                                    result.currencyPrice.put(String.format("%s%s", prefix, rate.getKey()), nativePrice);
                                    currencyPrice = nativePrice;
                                }
                            }
                        }

                        // Worked example: a USD price of 1.23456 and a rate of 31.5 give 38.88864.
                        // Times 10000 that is 388886.4, Math.round makes it 388886, and dividing
                        // back stores 38.8886 under "60#tok#TWD". Prices are therefore kept to
                        // four decimal places.
                        if (currencyPrice != null && currencyPrice != 0) {
                            double tenToPower = Math.pow(10, 4);
                            double priceResult = Math.round(currencyPrice * rate.getValue() * tenToPower) / tenToPower;

                            result.currencyPrice.put(String.format("%s%s", prefix, noPriceItem.getValue()), priceResult);
                            // Stops at the first rate that produced a price. A value stored here
                            // can also serve a later deferred pair whose rate map points at this
                            // currency, depending on the order in which noRatePriceMap is walked.
                            break;
                        }
                    }
                }

                // Deferred pairs that found no price source are absent from currencyPrice rather
                // than stored as zero.
                if (callback != null) callback.onResult(result);
            }
        });
    }

    /**
     * Shared by both addContractCurrencies overloads. It checks the session and then the PIN
     * setup, encrypts the PIN with the session salt as wallet creation does, and posts all
     * currency items in a single request.
     */
    private void submitContractCurrencies(ContractCurrencyItem[] currencyItems, String pin,
                                          final Callback<AddContractCurrenciesResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;
        if (!SessionManager.getInstance().checkPinSet(callback)) return;

        // A null PIN reaching this point would be encrypted as an empty string, but both public
        // overloads reject null before calling.
        String pinNormal = pin == null ? "" : pin;
        String salt = SessionManager.getInstance().getK2appPub();
        Pair<String, String> encrypts = CryptoHelper.encryptPin(pinNormal, salt);
        String hash = CryptoHelper.encryptPinToken(salt, SessionManager.getInstance().getPinToken());

        AddContractCurrenciesRequest request = new AddContractCurrenciesRequest();
        request.currencies = currencyItems;
        request.authInfo = new PinCredentials();
        request.authInfo.pinHash = encrypts.first;
        request.authInfo.otKey = encrypts.second;
        request.authInfo.token = hash;

        LoadingIndicator.show();
        apiService.addContractCurrencies(request).enqueue(new ApiCallback<ContractCurrencyResponse, AddContractCurrenciesResult>(callback) {
            @Override
            protected void onSuccess(ContractCurrencyResponse response) {
                AddContractCurrenciesResult result = new AddContractCurrenciesResult();
                // A null successes array gives an empty successResults array rather than null.
                // Each entry is copied into a fresh WalletIdStatus in reply order.
                result.successResults = new WalletIdStatus[response.successes == null ? 0 : response.successes.length];
                for (int i = 0; i < result.successResults.length; i++) {
                    WalletIdStatus item = new WalletIdStatus();
                    item.walletId = response.successes[i].walletId;
                    item.status = response.successes[i].status;
                    result.successResults[i] = item;
                }

                // Failures are flattened the same way: currency and token address come from the
                // echoed currency item, and errorMessage from the failure entry. A null failures
                // array gives an empty array.
                result.failResults = new CurrencyFailResult[response.failures == null ? 0 : response.failures.length];
                for (int i = 0; i < result.failResults.length; i++) {
                    CurrencyFailResult item = new CurrencyFailResult();
                    item.currency = response.failures[i].currencyItem.currency;
                    item.contractAddress = response.failures[i].currencyItem.tokenAddress;
                    item.errorMessage = response.failures[i].errorMessage;
                    result.failResults[i] = item;
                }

                if (callback != null) callback.onResult(result);
            }

            @Override
            public void onFailure(Call<ContractCurrencyResponse> call, Throwable t) {
                LoadingIndicator.hide();
                super.onFailure(call, t);
            }

            @Override
            public void onResponse(Call<ContractCurrencyResponse> call, Response<ContractCurrencyResponse> response) {
                LoadingIndicator.hide();
                super.onResponse(call, response);
            }
        });
    }

    /**
     * Pairs the two arrays by index, so both must have the same length; the public callers reject
     * a mismatch with code 112 before calling. Empty arrays give an empty item array and a request
     * with no items.
     */
    private ContractCurrencyItem[] toContractCurrencyItems(long[] cryptoCurrencies, String[] tokenAddresses) {
        ContractCurrencyItem[] items = new ContractCurrencyItem[cryptoCurrencies.length];
        for (int i = 0; i < cryptoCurrencies.length; i++) {
            ContractCurrencyItem item = new ContractCurrencyItem();
            item.currency = cryptoCurrencies[i];
            item.tokenAddress = tokenAddresses[i];
            items[i] = item;
        }
        return items;
    }

    /**
     * Sends typed-data JSON for signing through the WalletConnect endpoint. The user id comes from
     * the session and the credentials go in the pin field. No session or PIN check happens here,
     * so every public caller checks the session first.
     */
    private void submitTypedDataSign(long walletId, String typedData, PinCredentials authInfo,
                                     final Callback<SignedRawTxResult> callback) {
        TypedDataSignRequest request = new TypedDataSignRequest();
        request.userId = SessionManager.getInstance().getUserId();
        request.walletId = walletId;
        request.typedData = typedData;
        request.pin = authInfo;

        apiService.walletConnectSignTypedData(walletId, request).enqueue(new ApiCallback<SignedRawTxResponse, SignedRawTxResult>(callback) {
            @Override
            protected void onSuccess(SignedRawTxResponse response) {
                SignedRawTxResult result = new SignedRawTxResult();
                // The signature comes back in signedTx, the same result type that raw-transaction
                // signing uses.
                result.signedTx = response.signedTx;
                if (callback != null) callback.onResult(result);
            }
        });
    }

    /**
     * The transaction JSON goes to the WalletConnect transaction-signing endpoint as signParams.
     * As with typed data, only the callers check the session.
     */
    private void submitTransactionSign(long walletId, String transactionData, PinCredentials authInfo,
                                       final Callback<SignedRawTxResult> callback) {
        SignParamsRequest request = new SignParamsRequest();
        request.userId = SessionManager.getInstance().getUserId();
        request.walletId = walletId;
        request.signParams = transactionData;
        request.pin = authInfo;

        apiService.walletConnectSignTransaction(walletId, request).enqueue(new ApiCallback<SignedRawTxResponse, SignedRawTxResult>(callback) {
            @Override
            protected void onSuccess(SignedRawTxResponse response) {
                SignedRawTxResult result = new SignedRawTxResult();
                result.signedTx = response.signedTx;
                if (callback != null) callback.onResult(result);
            }
        });
    }

    /**
     * Auth info for flows that carry no PIN. The encrypted secure token travels in the
     * pinHash slot, otKey stays empty, and the secret hash derived from the session
     * salt and secret key is always included.
     */
    PinCredentials buildAuthInfo(String actionToken, String signature, String otpCode) {
        // The PIN-token hash is computed before the secure-token branch and does not depend on it,
        // so token is always filled even when pinHash ends up empty.
        String hash = CryptoHelper.encryptPinToken(SessionManager.getInstance().getK2appPub(), SessionManager.getInstance().getPinToken());
        byte[] secureSecret = SessionManager.getInstance().getSecureTokenKey();
        String secureTokenSeed = SessionManager.getInstance().getSecureTokenId();
        String encryptedSecureToken = "";

        // A secure token is computed only when a secure secret and a seed are both stored.
        // Otherwise pinHash is sent as an empty string.
        if (secureSecret.length != 0 && !secureTokenSeed.isEmpty()) {
            try {
                // use a fixed time to calc the token
                final long ts = 1557139487000L;
                final int timeWindow = 30;
                // With ts and timeWindow held constant, the seed is the only input to the token
                // number that can vary between calls.
                final String curTokenNum = TokenGenerator.generate(secureTokenSeed, ts, timeWindow);
                encryptedSecureToken = CryptoHelper.encrypt(CryptoHelper.hashToken(curTokenNum), secureSecret);
            } catch (Throwable e) {
                Logger.error("Wallets", "getSecureToken failed", e);
            }
        }

        PinCredentials authInfo = new PinCredentials();
        authInfo.pinHash = encryptedSecureToken;
        authInfo.otKey = "";
        authInfo.token = hash;
        // actionToken, signature and the code are passed through unchanged. The no-PIN Sms
        // transfer puts its title in actionToken and its body in smsCode, and the no-PIN Bio
        // transfer supplies the action token and its signature.
        authInfo.smsCode = otpCode;
        authInfo.actionToken = actionToken;
        authInfo.signature = signature;

        return authInfo;
    }

    /**
     * Builds credentials for flows that carry a PIN. A null PIN is encrypted as an empty string,
     * the salt comes from the session, and the encrypted pair fills pinHash and otKey. Plain PIN
     * forms pass "" for actionToken, signature and otpCode; Bio forms fill the first two, and Sms
     * forms fill the first and last.
     */
    PinCredentials buildAuthInfoWithAccount(String pin, String actionToken, String signature, String otpCode) {
        String pinNormal = pin == null ? "" : pin;
        String salt = SessionManager.getInstance().getK2appPub();
        String hash = CryptoHelper.encryptPinToken(salt, SessionManager.getInstance().getPinToken());
        Pair<String, String> encrypts = CryptoHelper.encryptPin(pinNormal, salt);

        PinCredentials authInfo = new PinCredentials();
        authInfo.pinHash = encrypts.first;
        authInfo.otKey = encrypts.second;
        authInfo.token = hash;
        authInfo.smsCode = otpCode;
        authInfo.actionToken = actionToken;
        authInfo.signature = signature;

        return authInfo;
    }

    /**
     * For example, package com.example.app and user id 42 give "SYVERIOWallet:com.example.app:42".
     * Locale.ENGLISH keeps the id in ASCII digits whatever the device locale. registerPubkey,
     * isBioKeyExist and getSignedActionToken all pass this value to BiometricUtil, so they share
     * one id while the package and user id stay the same.
     */
    protected String buildClientId() {
        return String.format(Locale.ENGLISH, "%s:%s:%d", "SYVERIOWallet", WalletSdk.getContext().getPackageName(), SessionManager.getInstance().getUserId());
    }

    /**
     * When the sensor is unavailable, BIOMETRIC_UNSUPPORTED is delivered through the callback, and
     * the false return tells the caller to stop with nothing sent.
     */
    boolean checkBiometricAvailable(Callback callback) {
        if (!BiometricUtil.isSensorAvailable(WalletSdk.getContext())) {
            CallbackHelper.deliverError(callback, ErrorCodes.BIOMETRIC_UNSUPPORTED);
            return false;
        }
        return true;
    }

    // ============================================================
    // Contract Currencies
    // ============================================================

    @Override
    public void addContractCurrencies(long[] cryptoCurrencies, String[] tokenAddresses, PinSecret pin,
                                      final Callback<AddContractCurrenciesResult> callback) {
        // resolvePin is handed the callback. When it returns null, this overload also delivers its
        // own error with code -5 before returning.
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) {
            CallbackHelper.deliverError(callback, new CodedError("PIN code is null", -5));
            return;
        }
        // The length is checked after the PIN, so when both the PIN and the arrays are bad only
        // the PIN branch runs.
        if (cryptoCurrencies.length != tokenAddresses.length) {
            CallbackHelper.deliverError(callback, new CodedError("Invalid parameter length", 112));
            return;
        }
        submitContractCurrencies(toContractCurrencyItems(cryptoCurrencies, tokenAddresses),
                pinNormal, callback);
    }

    @Override
    public void addContractCurrencies(long[] cryptoCurrencies, String[] tokenAddresses, String pin,
                                      final Callback<AddContractCurrenciesResult> callback) {
        // verifySession is called before the null test. A null PIN is then rejected with code -3,
        // unlike the PinSecret overload's -5, and mismatched arrays with code 112.
        PinHelper.verifySession();
        if (pin == null) {
            CallbackHelper.deliverError(callback, new CodedError("PIN code is null", -3));
            return;
        }
        if (cryptoCurrencies.length != tokenAddresses.length) {
            CallbackHelper.deliverError(callback, new CodedError("Invalid parameter length", 112));
            return;
        }
        submitContractCurrencies(toContractCurrencyItems(cryptoCurrencies, tokenAddresses),
                pin, callback);
    }

    @Override
    public void addContractCurrency(long cryptoCurrency, String tokenAddress, PinSecret pin,
                                    final Callback<AddContractCurrenciesResult> callback) {
        // Wraps the single pair in one-element arrays, so the length check always passes and the
        // request carries exactly one item.
        addContractCurrencies(new long[]{cryptoCurrency}, new String[]{tokenAddress}, pin, callback);
    }

    @Override
    public void addContractCurrency(long cryptoCurrency, String tokenAddress, String pin,
                                    final Callback<AddContractCurrenciesResult> callback) {
        // Delegates to the String-PIN addContractCurrencies, which rejects a null PIN with code
        // -3.
        PinHelper.verifySession();
        addContractCurrencies(new long[]{cryptoCurrency}, new String[]{tokenAddress}, pin, callback);
    }

    /**
     * outWalletId goes to the API as its own argument; the in-currency and in-quantity travel in
     * the body.
     */
    @Override
    public void addTenderTransaction(String inCurrency, long outWalletId, String inQuantity,
                                     final Callback<AddTenderTransactionResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        TenderTransactionRequest request = new TenderTransactionRequest();
        request.inCurrency = inCurrency;
        request.inQuantity = inQuantity;

        // Posts the tender. The success path calls the callback without a null check, so a
        // non-null callback is required.
        apiService.addTenderTransaction(outWalletId, request).enqueue(new ApiCallback<AddTenderTransactionResponse, AddTenderTransactionResult>(callback) {
            @Override
            protected void onSuccess(AddTenderTransactionResponse response) {
                AddTenderTransactionResult result = new AddTenderTransactionResult();
                result.uuid = response.uuid;
                callback.onResult(result);
            }
        });
    }

    // ============================================================
    // ABI Functions
    // ============================================================

    @Override
    public void callAbiFunction(long walletId, String functionName, Map<String, Object> options,
                                PinSecret pin, Callback<CallAbiFunctionResult> callback) {
        // PIN resolution comes before the session check. A null result stops the call here, and
        // this method sends nothing further to the callback.
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // This plain PIN form sends no action token, signature or SMS code.
        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, "", "", "");
        submitAbiCall(walletId, functionName, options, authInfo, callback);
    }

    @Override
    public void callAbiFunction(long walletId, String functionName, Map<String, Object> options,
                                String pin, Callback<CallAbiFunctionResult> callback) {
        // A null PIN returns right after verifySession, and this method does not reach the
        // callback in that case.
        PinHelper.verifySession();
        if (pin == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pin, "", "", "");
        submitAbiCall(walletId, functionName, options, authInfo, callback);
    }

    @Override
    public void callAbiFunctionBio(final FragmentActivity activity, final String title, final String description,
                                   final long walletId, final String functionName, final Map<String, Object> options,
                                   PinSecret pin, final Callback<CallAbiFunctionResult> callback) {
        // The PIN is resolved and the session checked before the biometric prompt, so a failed PIN
        // or session never shows the prompt. pinNormal is captured by the anonymous callback
        // below.
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // Submission happens only inside onResult, after both the action-token fetch and the
        // biometric signature have succeeded.
        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                // Errors from the sensor check, the token fetch or the signature step are passed
                // straight to the caller.
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                // The server's action token and the biometric signature are placed in the
                // credentials alongside the encrypted PIN.
                PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, response.actionToken, response.signature, "");
                submitAbiCall(walletId, functionName, options, authInfo, callback);
            }
        });
    }

    @Override
    public void callAbiFunctionBio(final FragmentActivity activity, final String title, final String description,
                                   final long walletId, final String functionName, final Map<String, Object> options,
                                   final String pin, final Callback<CallAbiFunctionResult> callback) {
        // This String form has no null test on the PIN; buildAuthInfoWithAccount turns a null PIN
        // into an empty string before encrypting.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                PinCredentials authInfo = buildAuthInfoWithAccount(pin, response.actionToken, response.signature, "");
                submitAbiCall(walletId, functionName, options, authInfo, callback);
            }
        });
    }

    /**
     * A read-only contract call: no credentials and no amount are sent, and only the session is
     * checked. The call data is encoded the same way as for the transaction forms.
     */
    @Override
    public void callAbiFunctionRead(long walletId, String abiInterface, String contractAddress,
                                    String functionName, Object[] arguments,
                                    final Callback<CallAbiFunctionResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        CallAbiRequest request = new CallAbiRequest();
        request.abiInterface = abiInterface;
        request.userId = SessionManager.getInstance().getUserId();
        request.walletId = walletId;
        request.detail = new CallAbiRequest.AbiCallDetail();
        request.detail.contractAddress = contractAddress;
        request.detail.data = AbiEncoder.encode(abiInterface, functionName, arguments, callback);
        request.detail.functionName = functionName;

        // Uses the callAbi endpoint. All three reply fields are copied, so a read can return
        // output.
        apiService.callAbi(walletId, request).enqueue(new ApiCallback<CallAbiResponse, CallAbiFunctionResult>(callback) {
            @Override
            protected void onSuccess(CallAbiResponse response) {
                CallAbiFunctionResult result = new CallAbiFunctionResult();
                result.txid = response.txid;
                result.signedTx = response.signedTx;
                result.output = response.output;
                if (callback != null) callback.onResult(result);
            }
        });
    }

    @Override
    public void callAbiFunctionSms(final String pinSmsTitle, final String pinSmsBody, long walletId,
                                   String functionName, Map<String, Object> options,
                                   PinSecret pin, final Callback<CallAbiFunctionResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // The SMS title is placed in the actionToken slot and the SMS body in the smsCode slot,
        // with an empty signature, together with the encrypted resolved PIN.
        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, pinSmsTitle, "", pinSmsBody);
        submitAbiCall(walletId, functionName, options, authInfo, callback);
    }

    @Override
    public void callAbiFunctionSms(final String pinSmsTitle, final String pinSmsBody, long walletId,
                                   String functionName, Map<String, Object> options, String pin,
                                   final Callback<CallAbiFunctionResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pin, pinSmsTitle, "", pinSmsBody);
        // String SMS form: only the session is checked, and a null PIN is encrypted as empty.
        // Title and body fill the actionToken and smsCode slots.
        submitAbiCall(walletId, functionName, options, authInfo, callback);
    }

    @Override
    public void callAbiFunctionTransaction(long walletId, String abiInterface, String contractAddress,
                                           String functionName, Object[] arguments, String amount,
                                           PinSecret pin, final Callback<CallAbiFunctionResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // Same PIN-then-session order as the other PinSecret forms. The call then goes to
        // submitAbiTransaction with the amount and the arguments to encode.
        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, "", "", "");
        submitAbiTransaction(walletId, abiInterface, contractAddress, functionName, arguments,
                amount, authInfo, callback);
    }

    @Override
    public void callAbiFunctionTransaction(long walletId, String abiInterface, String contractAddress,
                                           String functionName, Object[] arguments, String amount,
                                           String pin, final Callback<CallAbiFunctionResult> callback) {
        PinHelper.verifySession();
        if (pin == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // Reached only with a non-null PIN and an active session. The plain form sends no action
        // token, signature or code.
        PinCredentials authInfo = buildAuthInfoWithAccount(pin, "", "", "");
        submitAbiTransaction(walletId, abiInterface, contractAddress, functionName, arguments,
                amount, authInfo, callback);
    }

    @Override
    public void callAbiFunctionTransactionBio(final FragmentActivity activity, final String title,
                                              final String description, final long walletId,
                                              final String abiInterface, final String contractAddress,
                                              final String functionName, final Object[] arguments,
                                              final String amount, PinSecret pin,
                                              final Callback<CallAbiFunctionResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                // Runs only after a successful biometric signature. The PIN resolved before the
                // prompt is combined with the token and signature, then submitted as a
                // state-changing contract call.
                PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, response.actionToken, response.signature, "");
                submitAbiTransaction(walletId, abiInterface, contractAddress, functionName, arguments,
                        amount, authInfo, callback);
            }
        });
    }

    @Override
    public void callAbiFunctionTransactionBio(final FragmentActivity activity, final String title,
                                              final String description, final long walletId,
                                              final String abiInterface, final String contractAddress,
                                              final String functionName, final Object[] arguments,
                                              final String amount, final String pin,
                                              final Callback<CallAbiFunctionResult> callback) {
        // String Bio form: the session is the only check before the prompt, and there is no null
        // test on the PIN.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                // A null PIN is encrypted here as an empty string along with the token and
                // signature.
                PinCredentials authInfo = buildAuthInfoWithAccount(pin, response.actionToken, response.signature, "");
                submitAbiTransaction(walletId, abiInterface, contractAddress, functionName, arguments,
                        amount, authInfo, callback);
            }
        });
    }

    @Override
    public void callAbiFunctionTransactionSms(final String pinSmsTitle, final String pinSmsBody,
                                              long walletId, String abiInterface, String contractAddress,
                                              String functionName, Object[] arguments, String amount,
                                              PinSecret pin, final Callback<CallAbiFunctionResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // Title to actionToken and body to smsCode, as in the other Sms forms, before the contract
        // call is submitted.
        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, pinSmsTitle, "", pinSmsBody);
        submitAbiTransaction(walletId, abiInterface, contractAddress, functionName, arguments,
                amount, authInfo, callback);
    }

    @Override
    public void callAbiFunctionTransactionSms(final String pinSmsTitle, final String pinSmsBody,
                                              long walletId, String abiInterface, String contractAddress,
                                              String functionName, Object[] arguments, String amount,
                                              String pin, final Callback<CallAbiFunctionResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // Only the session was checked; a null PIN becomes an empty string inside
        // buildAuthInfoWithAccount.
        PinCredentials authInfo = buildAuthInfoWithAccount(pin, pinSmsTitle, "", pinSmsBody);
        submitAbiTransaction(walletId, abiInterface, contractAddress, functionName, arguments,
                amount, authInfo, callback);
    }

    // ============================================================
    // Transaction Cancellation
    // ============================================================

    @Override
    public void cancelTransaction(long walletId, String transactionId, String transactionData,
                                  PinSecret pin, final Callback<ReplaceTransactionResult> callback) {
        // Cancelling is a replacement with the fee fixed at "0". Every cancelTransaction form uses
        // the same submitTransactionReplace path as increaseTransactionFee, which passes a null
        // fee instead.
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, "", "", "");
        submitTransactionReplace(walletId, transactionId, "0", transactionData, authInfo, callback);
    }

    @Override
    public void cancelTransaction(long walletId, String transactionId, String transactionData,
                                  String pin, final Callback<ReplaceTransactionResult> callback) {
        // A null PIN returns after verifySession, and this method does not reach the callback.
        PinHelper.verifySession();
        if (pin == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pin, "", "", "");
        submitTransactionReplace(walletId, transactionId, "0", transactionData, authInfo, callback);
    }

    @Override
    public void cancelTransactionBio(final FragmentActivity activity, final String title,
                                     final String description, final long walletId,
                                     final String transactionId, final String transactionData,
                                     PinSecret pin, final Callback<ReplaceTransactionResult> callback) {
        // PIN and session are settled before the biometric prompt; the replacement with fee "0" is
        // submitted only from the signature's success callback.
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                // The action token and signature join the encrypted PIN, and the cancel is then
                // sent with fee "0".
                PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, response.actionToken, response.signature, "");
                submitTransactionReplace(walletId, transactionId, "0", transactionData, authInfo, callback);
            }
        });
    }

    @Override
    public void cancelTransactionBio(final FragmentActivity activity, final String title,
                                     final String description, final long walletId,
                                     final String transactionId, final String transactionData,
                                     final String pin, final Callback<ReplaceTransactionResult> callback) {
        // String Bio cancel: only the session is checked before the prompt.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                PinCredentials authInfo = buildAuthInfoWithAccount(pin, response.actionToken, response.signature, "");
                submitTransactionReplace(walletId, transactionId, "0", transactionData, authInfo, callback);
            }
        });
    }

    @Override
    public void cancelTransactionSms(final String pinSmsTitle, final String pinSmsBody, long walletId,
                                     String transactionId, String transactionData,
                                     PinSecret pin, final Callback<ReplaceTransactionResult> callback) {
        // The SMS title and body go into the actionToken and smsCode slots before the cancel is
        // submitted with fee "0".
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, pinSmsTitle, "", pinSmsBody);
        submitTransactionReplace(walletId, transactionId, "0", transactionData, authInfo, callback);
    }

    @Override
    public void cancelTransactionSms(final String pinSmsTitle, final String pinSmsBody, long walletId,
                                     String transactionId, String transactionData,
                                     String pin, final Callback<ReplaceTransactionResult> callback) {
        // String SMS cancel: only the session is checked, and a null PIN is encrypted as empty.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pin, pinSmsTitle, "", pinSmsBody);
        submitTransactionReplace(walletId, transactionId, "0", transactionData, authInfo, callback);
    }

    // ============================================================
    // WalletConnect Transaction Cancellation
    // ============================================================

    @Override
    public void cancelWalletConnectTransaction(long walletId, String transactionId, String transactionData,
                                               PinSecret pin, final Callback<CreateTransactionResult> callback) {
        // Unlike cancelTransaction, this goes through submitTransactionCreate. The transaction id
        // and data are posted to createTransaction, and the result is a CreateTransactionResult
        // with txno, txid, signedTx and realFee.
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, "", "", "");
        submitTransactionCreate(walletId, transactionId, transactionData, authInfo, callback);
    }

    @Override
    public void cancelWalletConnectTransaction(long walletId, String transactionId, String transactionData,
                                               String pin, final Callback<CreateTransactionResult> callback) {
        // A null PIN returns after verifySession without reaching the callback; otherwise the
        // session is checked before the create path.
        PinHelper.verifySession();
        if (pin == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pin, "", "", "");
        submitTransactionCreate(walletId, transactionId, transactionData, authInfo, callback);
    }

    @Override
    public void cancelWalletConnectTransactionBio(final FragmentActivity activity, final String title,
                                                  final String description, final long walletId,
                                                  final String transactionId, final String transactionData,
                                                  PinSecret pin, final Callback<CreateTransactionResult> callback) {
        // PIN and session are settled before the prompt; the WalletConnect cancel is created only
        // after the signature succeeds.
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                // The token and signature join the encrypted PIN; submitTransactionCreate then
                // also requires the PIN to be set.
                PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, response.actionToken, response.signature, "");
                submitTransactionCreate(walletId, transactionId, transactionData, authInfo, callback);
            }
        });
    }

    @Override
    public void cancelWalletConnectTransactionBio(final FragmentActivity activity, final String title,
                                                  final String description, final long walletId,
                                                  final String transactionId, final String transactionData,
                                                  final String pin, final Callback<CreateTransactionResult> callback) {
        // String Bio form: only the session is checked before the prompt.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                PinCredentials authInfo = buildAuthInfoWithAccount(pin, response.actionToken, response.signature, "");
                submitTransactionCreate(walletId, transactionId, transactionData, authInfo, callback);
            }
        });
    }

    @Override
    public void cancelWalletConnectTransactionSms(final String pinSmsTitle, final String pinSmsBody,
                                                  long walletId, String transactionId, String transactionData,
                                                  PinSecret pin, final Callback<CreateTransactionResult> callback) {
        // The SMS title and body fill the actionToken and smsCode slots for the WalletConnect
        // cancel.
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, pinSmsTitle, "", pinSmsBody);
        submitTransactionCreate(walletId, transactionId, transactionData, authInfo, callback);
    }

    @Override
    public void cancelWalletConnectTransactionSms(final String pinSmsTitle, final String pinSmsBody,
                                                  long walletId, String transactionId, String transactionData,
                                                  String pin, final Callback<CreateTransactionResult> callback) {
        // String SMS form with only the session check; submitTransactionCreate adds the PIN-set
        // check.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pin, pinSmsTitle, "", pinSmsBody);
        submitTransactionCreate(walletId, transactionId, transactionData, authInfo, callback);
    }

    // ============================================================
    // Secure Token
    // ============================================================

    @Override
    public void clearSecureToken(final Callback<ClearSecureTokenResult> callback) {
        // The session is checked first, then the stored token is cleared locally before the server
        // call, so the local copy is gone whatever the server replies.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        SessionManager.getInstance().clearSecureToken();
        // The success result carries no fields; it only confirms that the server call completed.
        apiService.clearSecureToken().enqueue(new ApiCallback<ClearSecureTokenResponse, ClearSecureTokenResult>(callback) {
            @Override
            protected void onSuccess(ClearSecureTokenResponse response) {
                ClearSecureTokenResult result = new ClearSecureTokenResult();
                if (callback != null) callback.onResult(result);
            }
        });
    }

    // ============================================================
    // Transactions
    // ============================================================

    @Override
    public void createTransaction(long walletId, String toAddress, String memo, String amount,
                                  String assetSymbol, final Callback<CreateTransactionResult> callback) {
        // Delegates to the no-PIN options form with an empty mutable map, so credentials come from
        // buildAuthInfo and the stored secure token.
        createTransaction(walletId, toAddress, memo, amount, assetSymbol, new HashMap<String, Object>(), callback);
    }

    @Override
    public void createTransaction(long walletId, String toAddress, String memo, String amount,
                                  String assetSymbol, PinSecret pin, Map<String, Object> options,
                                  final Callback<CreateTransactionResult> callback) {
        // Resolved PIN first, then the session; the transfer goes through submitTokenTransaction
        // with its option handling and RAM check.
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, "", "", "");
        submitTokenTransaction(walletId, toAddress, memo, amount, assetSymbol, options, authInfo, callback);
    }

    @Override
    public void createTransaction(long walletId, String toAddress, String memo, String amount,
                                  String assetSymbol, String pin, final Callback<CreateTransactionResult> callback) {
        // Passes a fresh HashMap, so applyTransactionOptions can safely remove nothing from caller
        // data and no option is set.
        createTransaction(walletId, toAddress, memo, amount, assetSymbol, pin, new HashMap<String, Object>(), callback);
    }

    @Override
    public void createTransaction(long walletId, String toAddress, String memo, String amount,
                                  String assetSymbol, String pin, Map<String, Object> options,
                                  final Callback<CreateTransactionResult> callback) {
        // No null test on the PIN here: verifySession runs, then the session check, and a null PIN
        // is encrypted as empty.
        PinHelper.verifySession();
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pin, "", "", "");
        submitTokenTransaction(walletId, toAddress, memo, amount, assetSymbol, options, authInfo, callback);
    }

    @Override
    public void createTransaction(long walletId, String toAddress, String memo, String amount,
                                  String assetSymbol, Map<String, Object> options,
                                  final Callback<CreateTransactionResult> callback) {
        // Without a PIN, credentials come from buildAuthInfo, so the encrypted secure token sits
        // in pinHash and otKey is empty.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfo("", "", "");
        submitTokenTransaction(walletId, toAddress, memo, amount, assetSymbol, options, authInfo, callback);
    }

    @Override
    public void createTransactionBio(final FragmentActivity activity, final String title,
                                     final String description, final long walletId,
                                     final String toAddress, final String memo, final String amount,
                                     final String assetSymbol, PinSecret pin,
                                     final Map<String, Object> options,
                                     final Callback<CreateTransactionResult> callback) {
        // PIN and session are settled before the biometric prompt; the transfer is submitted only
        // after the signature succeeds.
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                // Encrypted PIN plus action token and signature; the RAM check and options still
                // apply in submitTokenTransaction.
                PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, response.actionToken, response.signature, "");
                submitTokenTransaction(walletId, toAddress, memo, amount, assetSymbol, options, authInfo, callback);
            }
        });
    }

    @Override
    public void createTransactionBio(final FragmentActivity activity, final String title,
                                     final String description, final long walletId,
                                     final String toAddress, final String memo, final String amount,
                                     final String assetSymbol, final String pin,
                                     final Map<String, Object> options,
                                     final Callback<CreateTransactionResult> callback) {
        // String Bio transfer: only the session is checked before the prompt.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                PinCredentials authInfo = buildAuthInfoWithAccount(pin, response.actionToken, response.signature, "");
                submitTokenTransaction(walletId, toAddress, memo, amount, assetSymbol, options, authInfo, callback);
            }
        });
    }

    @Override
    public void createTransactionBio(final FragmentActivity activity, final String title,
                                     final String description, final long walletId,
                                     final String toAddress, final String memo, final String amount,
                                     final String assetSymbol, final Map<String, Object> options,
                                     final Callback<CreateTransactionResult> callback) {
        // Biometric flow without a PIN: the action token and signature are combined with
        // secure-token credentials from buildAuthInfo rather than with an encrypted PIN.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                // pinHash here carries the encrypted secure token, or "" when none is stored or
                // generating it failed.
                PinCredentials authInfo = buildAuthInfo(response.actionToken, response.signature, "");
                submitTokenTransaction(walletId, toAddress, memo, amount, assetSymbol, options, authInfo, callback);
            }
        });
    }

    @Override
    public void createTransactionSms(final String pinSmsTitle, final String pinSmsBody, long walletId,
                                     String toAddress, String memo, String amount, String assetSymbol,
                                     PinSecret pin, Map<String, Object> options,
                                     final Callback<CreateTransactionResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // The SMS title and body go into the actionToken and smsCode slots with the encrypted
        // resolved PIN.
        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, pinSmsTitle, "", pinSmsBody);
        submitTokenTransaction(walletId, toAddress, memo, amount, assetSymbol, options, authInfo, callback);
    }

    @Override
    public void createTransactionSms(final String pinSmsTitle, final String pinSmsBody, long walletId,
                                     String toAddress, String memo, String amount, String assetSymbol,
                                     String pin, Map<String, Object> options,
                                     final Callback<CreateTransactionResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // String SMS transfer with only the session check; a null PIN is encrypted as empty.
        PinCredentials authInfo = buildAuthInfoWithAccount(pin, pinSmsTitle, "", pinSmsBody);
        submitTokenTransaction(walletId, toAddress, memo, amount, assetSymbol, options, authInfo, callback);
    }

    @Override
    public void createTransactionSms(final String pinSmsTitle, final String pinSmsBody, long walletId,
                                     String toAddress, String memo, String amount, String assetSymbol,
                                     Map<String, Object> options,
                                     final Callback<CreateTransactionResult> callback) {
        // SMS flow without a PIN: the title and body go into buildAuthInfo's actionToken and
        // otpCode slots, with the secure token in pinHash.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfo(pinSmsTitle, "", pinSmsBody);
        submitTokenTransaction(walletId, toAddress, memo, amount, assetSymbol, options, authInfo, callback);
    }

    // ============================================================
    // Create Wallet
    // ============================================================

    @Override
    public void createWallet(long userId, String currency, long parentWalletId, String tokenAddress,
                             PinSecret pin, Map<String, String> extraInfo,
                             final Callback<CreateWalletResult> callback) {
        // A null result from resolvePin stops the call. Otherwise the resolved PIN goes to
        // submitWalletCreate, which performs its own session and PIN-set checks.
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;
        submitWalletCreate(userId, currency, parentWalletId, tokenAddress, pinNormal, extraInfo, callback);
    }

    @Override
    public void createWallet(long userId, String currency, long parentWalletId, String tokenAddress,
                             String pin, Map<String, String> extraInfo,
                             final Callback<CreateWalletResult> callback) {
        // The String form makes no null test; submitWalletCreate encrypts a null PIN as an empty
        // string.
        PinHelper.verifySession();
        submitWalletCreate(userId, currency, parentWalletId, tokenAddress, pin, extraInfo, callback);
    }

    // ============================================================
    // Estimate Transaction
    // ============================================================

    @Override
    public void estimateTransaction(long walletId, String toAddress, String assetSymbol, String amount,
                                    long feeRate, final Callback<EstimateTransactionResult> callback) {
        // Estimates the amount and fees without credentials. walletId travels in the body with the
        // other fields, not as a separate argument.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        EstimateTransactionRequest request = new EstimateTransactionRequest();
        request.walletId = walletId;
        request.toAddress = toAddress;
        request.assetSymbol = assetSymbol;
        request.amount = amount;
        request.feeRate = feeRate;

        apiService.estimateTransaction(request).enqueue(new ApiCallback<EstimateTransactionResponse, EstimateTransactionResult>(callback) {
            @Override
            protected void onSuccess(EstimateTransactionResponse response) {
                EstimateTransactionResult result = new EstimateTransactionResult();
                // The result field is named tranasctionAmout and takes the reply's
                // transactionAmount.
                result.tranasctionAmout = response.transactionAmount;
                result.blockchainFee = response.blockchainFee;
                result.platformFee = response.platformFee;
                if (callback != null) callback.onResult(result);
            }
        });
    }

    @Override
    public void estimateTransaction(long walletId, String toAddress, String assetSymbol, String amount,
                                    final Callback<EstimateTransactionResult> callback) {
        // A feeRate of 0 is sent when the caller gives none.
        estimateTransaction(walletId, toAddress, assetSymbol, amount, 0, callback);
    }

    // ============================================================
    // Action Tokens
    // ============================================================

    @Override
    public void getActionToken(final Callback<GetActionTokenResult> callback) {
        // No session check: the action token is fetched directly. getSignedActionToken calls the
        // same endpoint before asking for a biometric signature.
        apiService.getActionToken().enqueue(new ApiCallback<ActionTokenResponse, GetActionTokenResult>(callback) {
            @Override
            protected void onSuccess(ActionTokenResponse response) {
                GetActionTokenResult result = new GetActionTokenResult();
                result.actionToken = response.actionToken;
                if (callback != null) callback.onResult(result);
            }
        });
    }

    // ============================================================
    // Balances
    // ============================================================

    @Override
    public void getBalances(Map<Integer, BalanceAddress> addresses, final Callback<GetBalancesResult> callback) {
        // An empty map sends four empty arrays rather than returning early.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        int size = addresses.size();
        int[] walletIds = new int[size];
        long[] currencies = new long[size];
        String[] tokenAddresses = new String[size];
        String[] addressArr = new String[size];

        // Wallet ids, currencies, token addresses and addresses are written at the same index in
        // one pass over the map, so the i-th element of each array describes the same entry. For
        // example, two entries fill indexes 0 and 1 of all four arrays in the map's iteration
        // order.
        int index = 0;
        for (Map.Entry<Integer, BalanceAddress> entry : addresses.entrySet()) {
            walletIds[index] = entry.getKey();
            currencies[index] = entry.getValue().currency;
            tokenAddresses[index] = entry.getValue().tokenAddress;
            addressArr[index] = entry.getValue().address;
            index++;
        }
        apiService.getBalances(currencies, tokenAddresses, addressArr, walletIds).enqueue(new ApiCallback<BalancesResponse, GetBalancesResult>(callback) {
            @Override
            protected void onSuccess(BalancesResponse response) {
                GetBalancesResult result = new GetBalancesResult();
                // Response keys are copied unchanged into result.balances.
                for (Map.Entry<Integer, BalancesResponse.BalanceEntry> entry : response.balances.entrySet()) {
                    Balance balance = new Balance();
                    balance.balance = entry.getValue().balance;
                    balance.tokenBalance = entry.getValue().tokenBalance;
                    balance.unconfirmedBalance = entry.getValue().unconfirmedBalance;
                    balance.tokens = entry.getValue().tokens;
                    balance.availableBalance = entry.getValue().availableBalance;
                    // A null tokenIdAmounts leaves balance.tokenIdAmounts unset. Otherwise each
                    // entry is copied into a new TokenIdAmount in the same order.
                    BalancesResponse.TokenAmountEntry[] tokenAmountEntries = entry.getValue().tokenIdAmounts;
                    if (tokenAmountEntries != null) {
                        List<TokenIdAmount> tokenIdAmountsList = new ArrayList<>();
                        for (BalancesResponse.TokenAmountEntry tokenAmountEntry : tokenAmountEntries) {
                            TokenIdAmount tokenIdAmount = new TokenIdAmount();
                            tokenIdAmount.amount = tokenAmountEntry.amount;
                            tokenIdAmount.tokenId = tokenAmountEntry.tokenId;
                            tokenIdAmountsList.add(tokenIdAmount);
                        }
                        balance.tokenIdAmounts = tokenIdAmountsList.toArray(new TokenIdAmount[0]);
                    }
                    result.balances.put(entry.getKey(), balance);
                }
                if (callback != null) callback.onResult(result);
            }
        });
    }

    // ============================================================
    // Biometrics
    // ============================================================

    @Override
    public BiometricsType getBiometricsType(Context context) {
        // Only FINGER or NONE can come out of this method. updateDeviceInfo(Context) sends the
        // chosen value's ordinal.
        return BiometricUtil.isSensorAvailable(context) ? BiometricsType.FINGER : BiometricsType.NONE;
    }

    // ============================================================
    // Currencies
    // ============================================================

    @Override
    public void getCurrencies(final Callback<GetCurrenciesResult> callback) {
        // Lists the supported currencies after the session check; the reply is mapped entry by
        // entry into Currency objects.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        apiService.getCurrencies().enqueue(new ApiCallback<CurrenciesResponse, GetCurrenciesResult>(callback) {
            @Override
            protected void onSuccess(CurrenciesResponse response) {
                GetCurrenciesResult result = new GetCurrenciesResult();
                if (response.currencies != null) {
                    List<Currency> currencies = new ArrayList<>();
                    for (CurrenciesResponse.CurrencyEntry entry : response.currencies) {
                        // A non-empty custom symbol or name wins over the default one. For
                        // example, customSymbol "" with symbol "ETH" gives "ETH", while
                        // customSymbol "MYETH" gives "MYETH".
                        currencies.add(new Currency(entry.currency, entry.tokenAddress,
                                !entry.customSymbol.isEmpty() ? entry.customSymbol : entry.symbol,
                                !entry.customName.isEmpty() ? entry.customName : entry.name,
                                entry.tokenVersion, entry.decimals));
                    }
                    // A null currencies list leaves result.currencies unset rather than empty.
                    result.currencies = currencies.toArray(new Currency[0]);
                }
                if (callback != null) callback.onResult(result);
            }
        });
    }

    // ============================================================
    // Currency Price
    // ============================================================

    @Override
    public void getCurrencyPrice(Currency[] currencies, String[] currencySymbols,
                                 final Map<String, Map<String, Double>> currencyRate,
                                 final Callback<GetCurrencyPriceResult> callback) {
        // Every request entry shares this one array, so each currency asks for the same exchange
        // currencies, and a change to the array through one entry shows in all of them.
        ExchangeCurrency[] exchangeCurrencies = new ExchangeCurrency[currencySymbols.length];
        CryptoCurrencyInfoReq[] cryptoCurrencyInfos = new CryptoCurrencyInfoReq[currencies.length];

        for (int i = 0; i < currencySymbols.length; i++) {
            exchangeCurrencies[i] = new ExchangeCurrency();
            exchangeCurrencies[i].exangeCurrency = currencySymbols[i];
        }

        // One request entry per Currency, carrying its currency code and token address. No session
        // check is made before fetchCurrencyPrices sends the request.
        for (int i = 0; i < currencies.length; i++) {
            cryptoCurrencyInfos[i] = new CryptoCurrencyInfoReq();
            cryptoCurrencyInfos[i].cryptoCurrency = currencies[i].currency;
            cryptoCurrencyInfos[i].tokenAddress = currencies[i].tokenAddress;
            cryptoCurrencyInfos[i].currencyInfos = exchangeCurrencies;
        }

        CurrencyPriceRequest priceRequest = new CurrencyPriceRequest();
        priceRequest.cryptoCurrencyInfos = cryptoCurrencyInfos;

        // currencyRate is passed through unchanged and only read. A null map skips the rate-based
        // filling, so zero prices stay zero.
        fetchCurrencyPrices(priceRequest, currencyRate, callback);
    }

    @Override
    public void getCurrencyPrice(Wallet[] wallets, String[] currencySymbols,
                                 final Map<String, Map<String, Double>> currencyRate,
                                 final Callback<GetCurrencyPriceResult> callback) {
        // Same request shape as the Currency[] overload, taken here from each wallet's currency
        // and token address. The exchange-currency array is again shared by every entry.
        ExchangeCurrency[] exchangeCurrencies = new ExchangeCurrency[currencySymbols.length];
        CryptoCurrencyInfoReq[] cryptoCurrencyInfos = new CryptoCurrencyInfoReq[wallets.length];

        for (int i = 0; i < currencySymbols.length; i++) {
            exchangeCurrencies[i] = new ExchangeCurrency();
            exchangeCurrencies[i].exangeCurrency = currencySymbols[i];
        }

        for (int i = 0; i < wallets.length; i++) {
            cryptoCurrencyInfos[i] = new CryptoCurrencyInfoReq();
            cryptoCurrencyInfos[i].cryptoCurrency = wallets[i].currency;
            cryptoCurrencyInfos[i].tokenAddress = wallets[i].tokenAddress;
            cryptoCurrencyInfos[i].currencyInfos = exchangeCurrencies;
        }

        CurrencyPriceRequest priceRequest = new CurrencyPriceRequest();
        priceRequest.cryptoCurrencyInfos = cryptoCurrencyInfos;

        // Also sent without a session check, and the prices are derived the same way as for the
        // Currency[] overload.
        fetchCurrencyPrices(priceRequest, currencyRate, callback);
    }

    // ============================================================
    // EOS RAM
    // ============================================================

    @Override
    public void getEosRamPrice(final Callback<GetEosRamPriceResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        apiService.getEosRamPrice().enqueue(new ApiCallback<EosRamPriceResponse, GetEosRamPriceResult>(callback) {
            @Override
            protected void onSuccess(EosRamPriceResponse response) {
                GetEosRamPriceResult result = new GetEosRamPriceResult();
                // Only ramPrice is copied into the result.
                result.ramPrice = response.ramPrice;
                if (callback != null) callback.onResult(result);
            }
        });
    }

    // ============================================================
    // EOS Resources
    // ============================================================

    @Override
    public void getEosResourceState(String accountName, final Callback<GetEosResourcesStateResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // The account name goes to the API as given. Every RAM, NET and CPU field of the reply is
        // copied one to one into the result, precision fields included.
        apiService.getEosResources(accountName).enqueue(new ApiCallback<EosResourcesResponse, GetEosResourcesStateResult>(callback) {
            @Override
            protected void onSuccess(EosResourcesResponse r) {
                GetEosResourcesStateResult result = new GetEosResourcesStateResult();

                result.ramQuota = r.ramQuota;
                result.ramUsage = r.ramUsage;
                result.netUsed = r.netUsed;
                result.netAvailable = r.netAvailable;
                result.netMax = r.netMax;
                result.netAmount = r.netAmount;
                result.netAmountPrecision = r.netAmountPrecision;
                result.netRefund = r.netRefund;
                result.netRefundPrecision = r.netRefundPrecision;
                result.cpuUsed = r.cpuUsed;
                result.cpuAvailable = r.cpuAvailable;
                result.cpuMax = r.cpuMax;
                result.cpuAmount = r.cpuAmount;
                result.cpuAmountPrecision = r.cpuAmountPrecision;
                result.cpuRefund = r.cpuRefund;
                result.cpuRefundPrecision = r.cpuRefundPrecision;

                if (callback != null) callback.onResult(result);
            }
        });
    }

    // ============================================================
    // Transaction History
    // ============================================================

    @Override
    public void getHistory(long walletId, String keywords, String txId, int start, int count,
                           final Callback<GetHistoryResult> callback) {
        // Default form with an empty filter map, so every filter stays null.
        getHistory(walletId, keywords, txId, start, count, new HashMap<String, Object>(), callback);
    }

    @Override
    public void getHistory(long walletId, String keywords, String txId, int start, int count,
                           Map<String, Object> extraInfo, final Callback<GetHistoryResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // Filters start as null and stay null when a key is absent or its value has the wrong
        // type, for example start_time given as an Integer instead of a Long.
        Boolean direction = null;
        Boolean pending = null;
        Boolean success = null;
        Long startTime = null;
        Long endTime = null;
        if (extraInfo != null) {
            if (extraInfo.containsKey("direction")) {
                Object val = extraInfo.get("direction");
                if (val instanceof Transaction.Direction) {
                    // The API flag is true for outgoing: OUT becomes true and IN becomes false.
                    // Any other Direction value leaves the filter null.
                    switch ((Transaction.Direction) val) {
                        case IN:
                            direction = false;
                            break;
                        case OUT:
                            direction = true;
                            break;
                        default:
                            break;
                    }
                }
            }
            if (extraInfo.containsKey("pending")) {
                Object val = extraInfo.get("pending");
                if (val instanceof Boolean) {
                    pending = (Boolean) val;
                }
            }
            if (extraInfo.containsKey("success")) {
                Object val = extraInfo.get("success");
                if (val instanceof Boolean) {
                    success = (Boolean) val;
                }
            }
            if (extraInfo.containsKey("start_time")) {
                Object val = extraInfo.get("start_time");
                if (val instanceof Long) {
                    startTime = (Long) val;
                }
            }
            if (extraInfo.containsKey("end_time")) {
                Object val = extraInfo.get("end_time");
                if (val instanceof Long) {
                    endTime = (Long) val;
                }
            }
        }
        apiService.getHistory(walletId, keywords, txId, start, count, startTime, endTime, direction, pending, success)
                .enqueue(new ApiCallback<TransactionHistoryResponse, GetHistoryResult>(callback) {
                    @Override
                    protected void onSuccess(TransactionHistoryResponse response) {
                        GetHistoryResult result = new GetHistoryResult();
                        // start is echoed from the request, not taken from the reply, so callers
                        // can line up pages.
                        result.start = start;
                        result.total = response.total;

                        if (response.transactions != null) {
                            List<Transaction> transactions = new ArrayList<>();
                            for (TransactionHistoryResponse.TransactionHistoryEntry entry : response.transactions) {
                                Transaction item = new Transaction();
                                item.txid = entry.txid;
                                item.fromAddress = entry.fromAddress;
                                item.toAddress = entry.toAddress;
                                item.amount = entry.amount;
                                item.tokenId = entry.tokenId;
                                item.transactionFee = entry.transactionFee;
                                item.timestamp = entry.timestamp;
                                // The reply's out flag maps back to Direction: true gives OUT and
                                // false gives IN, the reverse of the filter mapping above.
                                item.direction = entry.out ? Transaction.Direction.OUT : Transaction.Direction.IN;
                                item.pending = entry.pending;
                                item.success = entry.success;
                                item.error = entry.error;
                                item.memo = entry.memo;
                                item.description = entry.description;
                                item.platformFee = entry.platformFee;
                                item.dropped = entry.dropped;
                                item.abiMethod = entry.abiMethod;
                                item.abiArguments = entry.abiArguments;
                                item.replaceable = entry.replaceable;
                                item.replaced = entry.replaced;
                                item.replaceTxid = entry.replaceTxid;
                                item.nonce = entry.nonce;
                                item.preparingFee = entry.preparingFee;
                                transactions.add(item);
                            }
                            // A null transactions list leaves result.transactions unset. The
                            // callback must be non-null on this path.
                            result.transactions = transactions.toArray(new Transaction[0]);
                        }

                        callback.onResult(result);
                    }
                });
    }

    // ============================================================
    // SMS Code
    // ============================================================

    @Override
    public void getLoginSmsCode(long userId, final Callback<GetActionTokenResult> callback) {
        // Login codes use the SMS_LOGIN_OTP ordinal, while getTransactionSmsCode uses
        // SMS_VERIFY_OTP for the same request.
        getSmsCode(OtpType.SMS_LOGIN_OTP.ordinal(), userId, callback);
    }

    // ============================================================
    // Market Infos
    // ============================================================

    @Override
    public void getMarketInfos(final Callback<GetMarketInfosResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        apiService.getMarketInfos().enqueue(new ApiCallback<MarketInfosResponse, GetMarketInfosResult>(callback) {
            @Override
            protected void onSuccess(MarketInfosResponse response) {
                GetMarketInfosResult result = new GetMarketInfosResult();
                // Each market entry is copied field by field. A null list leaves marketInfos
                // unset, and the callback must be non-null.
                if (response.marketInfos != null) {
                    List<MarketInfo> infos = new ArrayList<>();
                    for (MarketInfoEntry entry : response.marketInfos) {
                        MarketInfo info = new MarketInfo();
                        info.currency = entry.currency;
                        info.symbol = entry.symbol;
                        info.price = entry.price;
                        info.trend = entry.trend;
                        info.capitalization = entry.capitalization;
                        info.dominance = entry.dominance;
                        info.queryDate = entry.queryDate;
                        infos.add(info);
                    }
                    result.marketInfos = infos.toArray(new MarketInfo[0]);
                }
                callback.onResult(result);
            }
        });
    }

    // ============================================================
    // Nonce
    // ============================================================

    @Override
    public void getNonce(long walletId, final Callback<GetNonceResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        apiService.getNonce(walletId).enqueue(new ApiCallback<NonceResponse, GetNonceResult>(callback) {
            @Override
            protected void onSuccess(NonceResponse response) {
                GetNonceResult result = new GetNonceResult();
                // The wallet's nonce is returned as the server sent it.
                result.nonce = response.nonce;
                if (callback != null) callback.onResult(result);
            }
        });
    }

    // ============================================================
    // Signed Action Tokens
    // ============================================================

    @Override
    public void getSignedActionToken(final FragmentActivity activity, final String title,
                                     final String description, final Callback<GetSignedActionTokenResult> callback) {
        // Sensor availability is checked before any network call, so an unsupported device never
        // fetches an action token.
        if (!checkBiometricAvailable(callback)) return;

        apiService.getActionToken().enqueue(new ApiCallback<ActionTokenResponse, GetSignedActionTokenResult>(callback) {
            @Override
            protected void onSuccess(final ActionTokenResponse response) {
                final GetSignedActionTokenResult result = new GetSignedActionTokenResult();
                // createSignature receives the client id that registerPubkey also uses, the
                // activity, the dialog texts and the freshly fetched action token.
                BiometricUtil.createSignature(buildClientId(), activity, title, description, response.actionToken, new CreateSignatureCallback() {
                    @Override
                    public void onCreateSignatureFail(int errorCode, @NonNull CharSequence errString, boolean fromMessageDialog) {
                        if (callback != null) {
                            // An error string equal to the description is reported with the
                            // description and code -7; any other error string is reported with
                            // code -1. For example, description "Confirm payment" and errString
                            // "Confirm payment" give code -7.
                            if (description.equals(errString)) {
                                callback.onError(new CodedError(description, -7));
                            } else {
                                callback.onError(new CodedError((String) errString, -1));
                            }
                        }
                    }

                    @Override
                    public void onCreateSignatureSuccess(String signature) {
                        // The result holds the same action token that was passed to
                        // createSignature, so later credentials pair the token with its signature.
                        result.actionToken = response.actionToken;
                        result.signature = signature;
                        if (callback != null) callback.onResult(result);
                    }
                });
            }
        });
    }

    /**
     * smsType is an OtpType ordinal. No session check is made before the request.
     */
    @Override
    public void getSmsCode(int smsType, long userId, final Callback<GetActionTokenResult> callback) {
        SmsCodeRequest request = new SmsCodeRequest();
        request.userId = userId;
        request.otpType = smsType;
        apiService.getSmsCode(request).enqueue(new ApiCallback<ActionTokenResponse, GetActionTokenResult>(callback) {
            @Override
            protected void onSuccess(ActionTokenResponse response) {
                // Only the action token from the reply is returned to the caller.
                GetActionTokenResult result = new GetActionTokenResult();
                result.actionToken = response.actionToken;
                if (callback != null) callback.onResult(result);
            }
        });
    }

    // ============================================================
    // Tender
    // ============================================================

    @Override
    public void getTenderTransactionUuid(long outWalletId, final Callback<AddTenderTransactionResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        TenderTransactionRequest request = new TenderTransactionRequest();
        // Sends an empty tender request to the same endpoint as addTenderTransaction, so
        // in-currency and quantity stay unset. The callback must be non-null.
        apiService.addTenderTransaction(outWalletId, request).enqueue(new ApiCallback<AddTenderTransactionResponse, AddTenderTransactionResult>(callback) {
            @Override
            protected void onSuccess(AddTenderTransactionResponse response) {
                AddTenderTransactionResult result = new AddTenderTransactionResult();
                result.uuid = response.uuid;
                callback.onResult(result);
            }
        });
    }

    @Override
    public void getTenderTransactions(String type, int start, int count, Map<String, Object> options,
                                      final Callback<GetTenderTransactionsResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // start and count map to start and limit, and type becomes inMethod. The optional filters
        // below are taken from options only when they have the expected type.
        TenderQuery condition = new TenderQuery();
        condition.start = start;
        condition.limit = count;
        condition.inMethod = type;
        if (options != null) {
            if (options.containsKey("wallet_ids")) {
                Object val = options.get("wallet_ids");
                // wallet_ids must be a Long[] array; a long[] array or a List is skipped.
                if (val instanceof Long[]) {
                    condition.walletIds = (Long[]) val;
                }
            }
            if (options.containsKey("tender_name")) {
                Object val = options.get("tender_name");
                if (val instanceof String) {
                    condition.tenderName = (String) val;
                }
            }
            if (options.containsKey("start_time")) {
                Object val = options.get("start_time");
                if (val instanceof Long) {
                    condition.fromTime = (Long) val;
                }
            }
            if (options.containsKey("end_time")) {
                Object val = options.get("end_time");
                if (val instanceof Long) {
                    condition.toTime = (Long) val;
                }
            }
            if (options.containsKey("out_method")) {
                Object val = options.get("out_method");
                if (val instanceof String) {
                    condition.outMethod = (String) val;
                }
            }
        }

        apiService.getTenderTransactions(condition).enqueue(new ApiCallback<TenderTransactionsResponse, GetTenderTransactionsResult>(callback) {
            @Override
            protected void onSuccess(TenderTransactionsResponse response) {
                GetTenderTransactionsResult result = new GetTenderTransactionsResult();
                // start is echoed from the request and total from the reply. A null items list
                // leaves result.items unset.
                result.start = start;
                result.total = response.total;

                if (response.items != null) {
                    List<TenderTransactionItem> items = new ArrayList<>();
                    for (TenderTransactionsResponse.TenderTransactionEntry entry : response.items) {
                        TenderTransactionItem item = new TenderTransactionItem();
                        item.transactionId = entry.transactionId;
                        item.rawJson = entry.rawJson;
                        item.createTime = entry.createTime;
                        // The result fields are named inCurrecny and outCurrecny and take the
                        // reply's inCurrency and outCurrency.
                        item.inCurrecny = entry.inCurrency;
                        item.inQuantity = entry.inQuantity;
                        item.outCurrecny = entry.outCurrency;
                        item.outQuantity = entry.outQuantity;
                        item.status = entry.status;
                        items.add(item);
                    }
                    result.items = items.toArray(new TenderTransactionItem[0]);
                }

                callback.onResult(result);
            }
        });
    }

    // ============================================================
    // Transaction Fee / Info
    // ============================================================

    @Override
    public void getTransactionFee(long walletId, final Callback<GetTransactionFeeResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        apiService.getTransactionFee(walletId).enqueue(new ApiCallback<TransactionFeeResponse, GetTransactionFeeResult>(callback) {
            @Override
            protected void onSuccess(TransactionFeeResponse response) {
                GetTransactionFeeResult result = new GetTransactionFeeResult();
                // Fills the result's high, medium and low entries, which GetTransactionFeeResult
                // must create itself since none is constructed here. The callback must be
                // non-null.
                result.high.amount = response.highAmount;
                result.high.description = response.highDescription;
                result.medium.amount = response.mediumAmount;
                result.medium.description = response.mediumDescription;
                result.low.amount = response.lowAmount;
                result.low.description = response.lowDescription;

                callback.onResult(result);
            }
        });
    }

    @Override
    public void getTransactionInfo(long walletId, String txId, final Callback<GetTransactionInfoResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        TransactionInfoRequest request = new TransactionInfoRequest();
        request.walletId = walletId;
        request.txid = txId;

        apiService.getTransactionInfo(request).enqueue(new ApiCallback<TransactionInfoResponse, GetTransactionInfoResult>(callback) {
            @Override
            protected void onSuccess(TransactionInfoResponse response) {
                GetTransactionInfoResult result = new GetTransactionInfoResult();
                // Every field is copied one to one; getTransactionsInfo repeats the same mapping
                // for each entry.
                result.blockNumber = response.blockNumber;
                result.confirmBlocks = response.confirmBlocks;
                result.blockTimestamp = response.blockTimestamp;
                result.fee = response.fee;
                result.result = response.result;
                result.success = response.success;
                result.amount = response.amount;
                result.from = response.from;
                result.to = response.to;
                result.contractAddress = response.contractAddress;
                result.data = response.data;
                result.abiMethod = response.abiMethod;
                result.abiArguments = response.abiArguments;
                result.replaceable = response.replaceable;
                result.replaced = response.replaced;
                result.replaceTxid = response.replaceTxid;
                result.nonce = response.nonce;
                result.preparingFee = response.preparingFee;
                if (callback != null) callback.onResult(result);
            }
        });
    }

    @Override
    public void getTransactionSmsCode(long userId, final Callback<GetActionTokenResult> callback) {
        // Verification codes use the SMS_VERIFY_OTP ordinal, which differs from the login code's.
        getSmsCode(OtpType.SMS_VERIFY_OTP.ordinal(), userId, callback);
    }

    @Override
    public void getTransactionsInfo(long walletId, String[] txIds, final Callback<GetTransactionsInfoResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // Sends several transaction ids in one request. The reply map is keyed by txid, and each
        // value is converted with the same field mapping as getTransactionInfo.
        TransactionsInfoRequest request = new TransactionsInfoRequest();
        request.walletId = walletId;
        request.txids = txIds;

        apiService.getTransactionsInfo(request).enqueue(new ApiCallback<TransactionsInfoResponse, GetTransactionsInfoResult>(callback) {
            @Override
            protected void onSuccess(TransactionsInfoResponse response) {
                GetTransactionsInfoResult result = new GetTransactionsInfoResult();
                for (Map.Entry<String, TransactionInfoResponse> entry : response.transactionsInfo.entrySet()) {
                    String txid = entry.getKey();
                    TransactionInfoResponse info = entry.getValue();
                    GetTransactionInfoResult txResult = new GetTransactionInfoResult();
                    txResult.blockNumber = info.blockNumber;
                    txResult.confirmBlocks = info.confirmBlocks;
                    txResult.blockTimestamp = info.blockTimestamp;
                    txResult.fee = info.fee;
                    txResult.result = info.result;
                    txResult.success = info.success;
                    txResult.amount = info.amount;
                    txResult.from = info.from;
                    txResult.to = info.to;
                    txResult.contractAddress = info.contractAddress;
                    txResult.data = info.data;
                    txResult.abiMethod = info.abiMethod;
                    txResult.abiArguments = info.abiArguments;
                    txResult.replaceable = info.replaceable;
                    txResult.replaced = info.replaced;
                    txResult.replaceTxid = info.replaceTxid;
                    txResult.nonce = info.nonce;
                    txResult.preparingFee = info.preparingFee;
                    // Keys are copied unchanged, so a txid missing from the reply is simply absent
                    // from result.transactionsInfo.
                    result.transactionsInfo.put(txid, txResult);
                }
                if (callback != null) callback.onResult(result);
            }
        });
    }

    // ============================================================
    // Wallet
    // ============================================================

    @Override
    public void getWallet(long walletId, final Callback<GetWalletResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        apiService.getWallet(walletId).enqueue(new ApiCallback<WalletResponse, GetWalletResult>(callback) {
            @Override
            protected void onSuccess(WalletResponse response) {
                // Builds a Wallet from the reply, so result.wallet is always set on success.
                Wallet wallet = new Wallet();
                wallet.currency = response.currency;
                wallet.tokenAddress = response.tokenAddress;
                wallet.currencySymbol = response.currencySymbol;
                wallet.walletId = response.walletId;
                wallet.address = response.address;
                wallet.name = response.name;
                wallet.parentWalletId = response.parentWalletId;
                wallet.type = response.type;

                GetWalletResult result = new GetWalletResult();
                result.wallet = wallet;

                if (callback != null) callback.onResult(result);
            }
        });
    }

    @Override
    public void getWalletConnectApiHistory(long walletId, int start, int count,
                                           final Callback<GetApiHistoryResult> callback) {
        // Default form with an empty filter map.
        getWalletConnectApiHistory(walletId, start, count, new HashMap<String, Object>(), callback);
    }

    @Override
    public void getWalletConnectApiHistory(long walletId, int start, int count, Map<String, Object> extraInfo,
                                           final Callback<GetApiHistoryResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // start and count become start and limit. api_name, start_time and end_time are applied
        // only when present with a String, a Long and a Long value.
        TransactionQuery request = new TransactionQuery();
        request.start = start;
        request.limit = count;
        if (extraInfo != null) {
            if (extraInfo.containsKey("api_name")) {
                Object val = extraInfo.get("api_name");
                if (val instanceof String) {
                    request.apiName = (String) val;
                }
            }
            if (extraInfo.containsKey("start_time")) {
                Object val = extraInfo.get("start_time");
                if (val instanceof Long) {
                    request.fromTime = (Long) val;
                }
            }
            if (extraInfo.containsKey("end_time")) {
                Object val = extraInfo.get("end_time");
                if (val instanceof Long) {
                    request.toTime = (Long) val;
                }
            }
        }

        apiService.getApiHistory(walletId, request).enqueue(new ApiCallback<ApiHistoryResponse, GetApiHistoryResult>(callback) {
            @Override
            protected void onSuccess(ApiHistoryResponse response) {
                GetApiHistoryResult result = new GetApiHistoryResult();
                result.start = start;
                result.total = response.total;

                if (response.records != null) {
                    List<ApiHistoryItem> listData = new ArrayList<>();
                    for (ApiHistoryResponse.ApiHistoryRecord item : response.records) {
                        ApiHistoryItem walletConnectHistoryItem = new ApiHistoryItem();
                        walletConnectHistoryItem.walletId = item.walletId;
                        walletConnectHistoryItem.apiName = item.apiName;
                        walletConnectHistoryItem.createTime = item.createTime;
                        walletConnectHistoryItem.walletName = item.walletName;
                        walletConnectHistoryItem.userId = item.userId;
                        walletConnectHistoryItem.userName = item.userName;
                        walletConnectHistoryItem.userEmail = item.userEmail;
                        walletConnectHistoryItem.txid = item.txid;
                        walletConnectHistoryItem.message = item.message;
                        walletConnectHistoryItem.accessId = item.accessId;
                        // Status goes through resolveStatus, so records without a txid show as
                        // DONE regardless of the server's status.
                        walletConnectHistoryItem.status = resolveStatus(item);
                        walletConnectHistoryItem.nonce = item.nonce;
                        walletConnectHistoryItem.gasPrice = item.gasPrice;
                        walletConnectHistoryItem.gasLimit = item.gasLimit;
                        listData.add(walletConnectHistoryItem);
                    }
                    result.apiHistoryItems = listData.toArray(new ApiHistoryItem[0]);
                }

                callback.onResult(result);
            }
        });
    }

    @Override
    public void getWalletUsage(long walletId, final Callback<GetWalletUsageResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        apiService.getWalletUsage(walletId).enqueue(new ApiCallback<WalletUsageResponse, GetWalletUsageResult>(callback) {
            @Override
            protected void onSuccess(WalletUsageResponse response) {
                // Only the daily quota and daily usage are copied, and the callback must be
                // non-null.
                GetWalletUsageResult result = new GetWalletUsageResult();
                result.dailyTransactionAmountQuota = response.dailyTransactionAmountQuota;
                result.dailyTransactionAmountUsage = response.dailyTransactionAmountUsage;
                callback.onResult(result);
            }
        });
    }

    @Override
    public void getWallets(final Callback<GetWalletsResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        apiService.getWallets().enqueue(new ApiCallback<WalletsResponse, GetWalletsResult>(callback) {
            @Override
            protected void onSuccess(WalletsResponse response) {
                GetWalletsResult result = new GetWalletsResult();
                // Wallets are copied in reply order; a null list leaves result.wallets unset.
                if (response.wallets != null) {
                    List<Wallet> wallets = new ArrayList<>();
                    for (WalletsResponse.WalletEntry entry : response.wallets) {
                        Wallet wallet = new Wallet();
                        wallet.currency = entry.currency;
                        wallet.tokenAddress = entry.tokenAddress;
                        wallet.currencySymbol = entry.currencySymbol;
                        wallet.walletId = entry.walletId;
                        wallet.address = entry.address;
                        wallet.name = entry.name;
                        wallet.parentWalletId = entry.parentWalletId;
                        wallet.type = entry.type;
                        wallets.add(wallet);
                    }
                    result.wallets = wallets.toArray(new Wallet[0]);
                }
                if (callback != null) callback.onResult(result);
            }
        });
    }

    @Override
    public void increaseTransactionFee(long walletId, String transactionId, String transactionData,
                                       PinSecret pin, final Callback<ReplaceTransactionResult> callback) {
        // Fee increases reuse the replace path with a null fee, whereas cancel passes "0". PIN and
        // session are settled first.
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, "", "", "");
        submitTransactionReplace(walletId, transactionId, null, transactionData, authInfo, callback);
    }

    @Override
    @Deprecated
    public void increaseTransactionFee(long walletId, String transactionId, String transactionData,
                                       String pin, final Callback<ReplaceTransactionResult> callback) {
        // Deprecated String form: a null PIN returns after verifySession without reaching the
        // callback.
        PinHelper.verifySession();
        if (pin == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pin, "", "", "");
        submitTransactionReplace(walletId, transactionId, null, transactionData, authInfo, callback);
    }

    @Override
    public void increaseTransactionFeeBio(final FragmentActivity activity, final String title,
                                          final String description, final long walletId,
                                          final String transactionId, final String transactionData,
                                          PinSecret pin, final Callback<ReplaceTransactionResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                // After the signature succeeds, the replacement is sent with a null fee and the
                // new transaction data.
                PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, response.actionToken, response.signature, "");
                submitTransactionReplace(walletId, transactionId, null, transactionData, authInfo, callback);
            }
        });
    }

    @Override
    public void increaseTransactionFeeBio(final FragmentActivity activity, final String title,
                                          final String description, final long walletId,
                                          final String transactionId, final String transactionData,
                                          final String pin,
                                          final Callback<ReplaceTransactionResult> callback) {
        // String Bio form: only the session is checked before the prompt.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                PinCredentials authInfo = buildAuthInfoWithAccount(pin, response.actionToken, response.signature, "");
                submitTransactionReplace(walletId, transactionId, null, transactionData, authInfo, callback);
            }
        });
    }

    @Override
    public void increaseTransactionFeeSms(final String pinSmsTitle, final String pinSmsBody, long walletId,
                                          String transactionId, String transactionData,
                                          PinSecret pin, final Callback<ReplaceTransactionResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // The SMS title and body fill the actionToken and smsCode slots; the fee is null as in
        // every fee-increase form.
        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, pinSmsTitle, "", pinSmsBody);
        submitTransactionReplace(walletId, transactionId, null, transactionData, authInfo, callback);
    }

    @Override
    public void increaseTransactionFeeSms(final String pinSmsTitle, final String pinSmsBody,
                                          long walletId, String transactionId, String transactionData,
                                          String pin, final Callback<ReplaceTransactionResult> callback) {
        // String SMS form with only the session check; a null PIN is encrypted as empty.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pin, pinSmsTitle, "", pinSmsBody);
        submitTransactionReplace(walletId, transactionId, null, transactionData, authInfo, callback);
    }

    @Override
    public boolean isBioKeyExist() {
        // Looks for a biometric key under the current client id, which changes with the user id,
        // so another user's key is looked up under a different id.
        return BiometricUtil.doesBiometricKeyExist(buildClientId());
    }

    // ============================================================
    // Coin Type
    // ============================================================

    @Override
    public void queryCoinType(String transactionData, final Callback<QueryCoinTypeResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        CoinTypeRequest request = new CoinTypeRequest();
        request.transactionData = transactionData;
        // The transaction data is sent as given, and each returned entry becomes a CoinType of
        // currency and token address; a null list leaves coinItems unset.
        apiService.queryCoinType(request).enqueue(new ApiCallback<CoinTypeResponse, QueryCoinTypeResult>(callback) {
            @Override
            protected void onSuccess(CoinTypeResponse response) {
                QueryCoinTypeResult result = new QueryCoinTypeResult();

                if (response.coinTypes != null) {
                    List<CoinType> items = new ArrayList<>();
                    for (CoinTypeResponse.CoinTypeEntry res : response.coinTypes) {
                        items.add(new CoinType(res.currency, res.tokenAddress));
                    }
                    result.coinItems = items.toArray(new CoinType[0]);
                }

                if (callback != null) callback.onResult(result);
            }
        });
    }

    // ============================================================
    // Pubkey Registration
    // ============================================================

    @Override
    public void registerPubkey(final Callback<RegisterPubkeyResult> callback) {
        // The session and sensor checks run first. Keys are then created under the client id, and
        // only the returned Base64 public key is sent.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;
        if (!checkBiometricAvailable(callback)) return;

        PublicKeyResponse request = new PublicKeyResponse();
        String publicBase64 = BiometricUtil.createKeys(buildClientId());
        // A null public key from createKeys is reported as BIOMETRIC_UNSUPPORTED, and nothing is
        // sent.
        if (publicBase64 == null) {
            CallbackHelper.deliverError(callback, ErrorCodes.BIOMETRIC_UNSUPPORTED);
            return;
        }

        request.publicKey = publicBase64;
        apiService.registerPubkey(request).enqueue(new ApiCallback<SignResponse, RegisterPubkeyResult>(callback) {
            @Override
            protected void onSuccess(SignResponse response) {
                if (callback != null) callback.onResult(new RegisterPubkeyResult());
            }
        });
    }

    // ============================================================
    // Register Token IDs
    // ============================================================

    @Override
    public void registerTokenIds(long walletId, String[] tokenIds, final Callback<RegisterTokenIdsResult> callback) {
        // No session check is made. The token ids are sent as given, and the success result
        // carries no fields.
        RegisterTokenIdsRequest request = new RegisterTokenIdsRequest();
        request.tokenIds = tokenIds;

        apiService.registerTokenIds(walletId, request).enqueue(new ApiCallback<RegisterTokenIdsResponse, RegisterTokenIdsResult>(callback) {
            @Override
            protected void onSuccess(RegisterTokenIdsResponse response) {
                RegisterTokenIdsResult result = new RegisterTokenIdsResult();
                if (callback != null) callback.onResult(result);
            }
        });
    }

    // ============================================================
    // Rename Wallet
    // ============================================================

    @Override
    public void renameWallet(long walletId, String walletName, final Callback<RenameWalletResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // Only the new name goes in the body; walletId is a separate argument, and the result
        // carries no fields.
        RenameWalletRequest request = new RenameWalletRequest();
        request.name = walletName;
        apiService.renameWallet(walletId, request).enqueue(new ApiCallback<RenameWalletResponse, RenameWalletResult>(callback) {
            @Override
            protected void onSuccess(RenameWalletResponse response) {
                RenameWalletResult result = new RenameWalletResult();
                if (callback != null) callback.onResult(result);
            }
        });
    }

    // ============================================================
    // Request Secure Token
    // ============================================================

    @Override
    public void requestSecureToken(PinSecret pin, final Callback<RequestSecureTokenResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // Resolved PIN, then session, then submitSecureTokenRequest, which adds the PIN-set check
        // and stores the returned token.
        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, "", "", "");
        submitSecureTokenRequest(authInfo, callback);
    }

    @Override
    public void requestSecureToken(String pin, final Callback<RequestSecureTokenResult> callback) {
        // verifySession runs first. A null PIN then returns without reaching the callback, and a
        // non-null one passes the session check before submission.
        PinHelper.verifySession();
        PinCredentials authInfo = buildAuthInfoWithAccount(pin, "", "", "");

        if (pin == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        submitSecureTokenRequest(authInfo, callback);
    }

    @Override
    public void requestSecureTokenBio(final FragmentActivity activity, final String title,
                                      final String description, PinSecret pin,
                                      final Callback<RequestSecureTokenResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                // After the biometric signature, the token request carries the encrypted PIN, the
                // action token and the signature.
                PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, response.actionToken, response.signature, "");
                submitSecureTokenRequest(authInfo, callback);
            }
        });
    }

    @Override
    public void requestSecureTokenBio(FragmentActivity activity, String title, String description,
                                      String pin, final Callback<RequestSecureTokenResult> callback) {
        // String Bio form: only the session is checked before the prompt.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                PinCredentials authInfo = buildAuthInfoWithAccount(pin, response.actionToken, response.signature, "");
                submitSecureTokenRequest(authInfo, callback);
            }
        });
    }

    @Override
    public void requestSecureTokenSms(final String pinSmsTitle, final String pinSmsBody,
                                      PinSecret pin, final Callback<RequestSecureTokenResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // The SMS title and body fill the actionToken and smsCode slots of the token request.
        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, pinSmsTitle, "", pinSmsBody);
        submitSecureTokenRequest(authInfo, callback);
    }

    @Override
    public void requestSecureTokenSms(final String pinSmsTitle, final String pinSmsBody,
                                      String pin, final Callback<RequestSecureTokenResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // String SMS form with only the session check before the credentials are built.
        PinCredentials authInfo = buildAuthInfoWithAccount(pin, pinSmsTitle, "", pinSmsBody);
        submitSecureTokenRequest(authInfo, callback);
    }

    // ============================================================
    // Send Signed Transaction
    // ============================================================

    @Override
    public void sendSignedTx(long walletId, String txHex, final Callback<SendSignedTxResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        SendSignedTxRequest request = new SendSignedTxRequest();
        request.signedTx = txHex;
        // Broadcasts an already signed transaction through the plain endpoint, and state and txid
        // come back. walletConnectSendSignedTransaction sends the same body to the WalletConnect
        // endpoint.
        apiService.sendSignedTx(walletId, request).enqueue(new ApiCallback<SendSignedTxResponse, SendSignedTxResult>(callback) {
            @Override
            protected void onSuccess(SendSignedTxResponse response) {
                SendSignedTxResult result = new SendSignedTxResult();
                result.state = response.state;
                result.txid = response.txid;
                if (callback != null) callback.onResult(result);
            }
        });
    }

    // ============================================================
    // Sign Message
    // ============================================================

    @Override
    public void signMessage(long walletId, String rawMessage, PinSecret pin,
                            Map<String, Object> extraInfo, final Callback<SignMessageResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, "", "", "");
        // false selects the plain signing endpoint in submitMessageSign; extraInfo is only read
        // there for its eip155 flag.
        submitMessageSign(walletId, rawMessage, authInfo, extraInfo, false, callback);
    }

    @Override
    public void signMessage(long walletId, String rawMessage, String pin,
                            Map<String, Object> extraInfo, final Callback<SignMessageResult> callback) {
        // No null test on the String PIN; a null one is encrypted as empty.
        PinHelper.verifySession();
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pin, "", "", "");
        submitMessageSign(walletId, rawMessage, authInfo, extraInfo, false, callback);
    }

    @Override
    public void signMessageBio(final FragmentActivity activity, final String title,
                               final String description, final long walletId, final String rawMessage,
                               PinSecret pin, final Map<String, Object> extraInfo,
                               final Callback<SignMessageResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                // After the signature succeeds, the message is signed through the plain endpoint
                // with the token, signature and encrypted PIN.
                PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, response.actionToken, response.signature, "");
                submitMessageSign(walletId, rawMessage, authInfo, extraInfo, false, callback);
            }
        });
    }

    @Override
    public void signMessageBio(final FragmentActivity activity, final String title,
                               final String description, final long walletId, final String rawMessage,
                               final String pin, final Map<String, Object> extraInfo,
                               final Callback<SignMessageResult> callback) {
        // String Bio form: only the session is checked before the prompt.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                PinCredentials authInfo = buildAuthInfoWithAccount(pin, response.actionToken, response.signature, "");
                submitMessageSign(walletId, rawMessage, authInfo, extraInfo, false, callback);
            }
        });
    }

    @Override
    public void signMessageSms(final String pinSmsTitle, final String pinSmsBody, long walletId,
                               String rawMessage, PinSecret pin,
                               Map<String, Object> extraInfo, final Callback<SignMessageResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // The SMS title and body fill the actionToken and smsCode slots; the plain endpoint is
        // used.
        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, pinSmsTitle, "", pinSmsBody);
        submitMessageSign(walletId, rawMessage, authInfo, extraInfo, false, callback);
    }

    @Override
    public void signMessageSms(final String pinSmsTitle, final String pinSmsBody, long walletId,
                               String rawMessage, String pin,
                               Map<String, Object> extraInfo, final Callback<SignMessageResult> callback) {
        // String SMS form with only the session check before signing.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pin, pinSmsTitle, "", pinSmsBody);
        submitMessageSign(walletId, rawMessage, authInfo, extraInfo, false, callback);
    }

    // ============================================================
    // Sign Raw Transaction
    // ============================================================

    @Override
    public void signRawTx(long walletId, String rawTxHex, PinSecret pin,
                          final Callback<SignedRawTxResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, "", "", "");
        // Same order as the other PinSecret forms; the raw hex is then signed through
        // submitRawTxSign, which makes no checks of its own.
        submitRawTxSign(walletId, rawTxHex, authInfo, callback);
    }

    @Override
    public void signRawTx(long walletId, String rawTxHex, String pin,
                          final Callback<SignedRawTxResult> callback) {
        PinHelper.verifySession();
        // A null PIN returns after verifySession without reaching the callback.
        if (pin == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;
        PinCredentials authInfo = buildAuthInfoWithAccount(pin, "", "", "");
        submitRawTxSign(walletId, rawTxHex, authInfo, callback);
    }

    @Override
    public void signRawTxBio(final FragmentActivity activity, final String title,
                             final String description, final long walletId, final String rawTxHex,
                             PinSecret pin, final Callback<SignedRawTxResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, response.actionToken, response.signature, "");
                // After the biometric signature, the raw transaction is signed with the token,
                // signature and encrypted PIN.
                submitRawTxSign(walletId, rawTxHex, authInfo, callback);
            }
        });
    }

    @Override
    public void signRawTxBio(final FragmentActivity activity, final String title,
                             final String description, final long walletId, final String rawTxHex,
                             final String pin, final Callback<SignedRawTxResult> callback) {
        // String Bio form: the session check is the only gate before the prompt.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                PinCredentials authInfo = buildAuthInfoWithAccount(pin, response.actionToken, response.signature, "");
                submitRawTxSign(walletId, rawTxHex, authInfo, callback);
            }
        });
    }

    @Override
    public void signRawTxSms(final String pinSmsTitle, final String pinSmsBody, long walletId,
                             String rawTxHex, PinSecret pin,
                             final Callback<SignedRawTxResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // The SMS title and body fill the actionToken and smsCode slots for the raw signing
        // request.
        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, pinSmsTitle, "", pinSmsBody);
        submitRawTxSign(walletId, rawTxHex, authInfo, callback);
    }

    @Override
    public void signRawTxSms(final String pinSmsTitle, final String pinSmsBody, long walletId,
                             String rawTxHex, String pin,
                             final Callback<SignedRawTxResult> callback) {
        // String SMS form: only the session is checked, since submitRawTxSign checks nothing
        // itself.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pin, pinSmsTitle, "", pinSmsBody);
        submitRawTxSign(walletId, rawTxHex, authInfo, callback);
    }

    // ============================================================
    // Update Device Info
    // ============================================================

    @Override
    public void updateDeviceInfo(int biometricsType, final Callback<UpdateDeviceInfoResult> callback) {
        // No session check; the biometrics type integer is sent as given, and the success result
        // carries no fields.
        BiometricsTypeRequest request = new BiometricsTypeRequest();
        request.biometricsType = biometricsType;

        apiService.updateDeviceInfo(request).enqueue(new ApiCallback<BiometricsResponse, UpdateDeviceInfoResult>(callback) {
            @Override
            protected void onSuccess(BiometricsResponse response) {
                if (callback != null) callback.onResult(new UpdateDeviceInfoResult());
            }
        });
    }

    @Override
    public void updateDeviceInfo(Context context, Callback<UpdateDeviceInfoResult> callback) {
        // Sends the ordinal of FINGER or NONE, as decided by getBiometricsType for this context.
        updateDeviceInfo(getBiometricsType(context).ordinal(), callback);
    }

    // ============================================================
    // Validate EOS Account
    // ============================================================

    @Override
    public void validateEosAccount(String accountName, final Callback<ValidateEosAccountResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        apiService.validateEosAccount(accountName).enqueue(new ApiCallback<ValidateEosAccountResponse, ValidateEosAccountResult>(callback) {
            @Override
            protected void onSuccess(ValidateEosAccountResponse response) {
                ValidateEosAccountResult result = new ValidateEosAccountResult();
                // Copies two separate flags from the reply: whether the account name is valid and
                // whether the account exists.
                result.valid = response.valid;
                result.exist = response.exist;
                if (callback != null) callback.onResult(result);
            }
        });
    }

    // ============================================================
    // WalletConnect
    // ============================================================

    @Override
    public void walletConnectSendSignedTransaction(long walletId, String txHex,
                                                   final Callback<SendSignedTxResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        SendSignedTxRequest request = new SendSignedTxRequest();
        request.signedTx = txHex;
        // Same body as sendSignedTx, sent to the WalletConnect endpoint instead; state and txid
        // are copied back.
        apiService.walletConnectSendSignedTx(walletId, request).enqueue(new ApiCallback<SendSignedTxResponse, SendSignedTxResult>(callback) {
            @Override
            protected void onSuccess(SendSignedTxResponse response) {
                SendSignedTxResult result = new SendSignedTxResult();
                result.state = response.state;
                result.txid = response.txid;
                if (callback != null) callback.onResult(result);
            }
        });
    }

    @Override
    public void walletConnectSignMessage(long walletId, String messageHex, PinSecret pin,
                                         Map<String, Object> extraInfo,
                                         final Callback<SignMessageResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, "", "", "");
        // true selects the WalletConnect signing endpoint; everything else matches signMessage.
        submitMessageSign(walletId, messageHex, authInfo, extraInfo, true, callback);
    }

    @Override
    public void walletConnectSignMessage(long walletId, String messageHex, String pin,
                                         Map<String, Object> extraInfo, final Callback<SignMessageResult> callback) {
        PinHelper.verifySession();
        // No null test on the String PIN; a null one is encrypted as empty before the
        // WalletConnect signing call.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pin, "", "", "");
        submitMessageSign(walletId, messageHex, authInfo, extraInfo, true, callback);
    }

    @Override
    public void walletConnectSignMessageBio(final FragmentActivity activity, final String title,
                                            final String description, final long walletId,
                                            final String messageHex, PinSecret pin,
                                            final Map<String, Object> extraInfo,
                                            final Callback<SignMessageResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, response.actionToken, response.signature, "");
                // After the signature succeeds, the message is signed through the WalletConnect
                // endpoint.
                submitMessageSign(walletId, messageHex, authInfo, extraInfo, true, callback);
            }
        });
    }

    @Override
    public void walletConnectSignMessageBio(final FragmentActivity activity, final String title,
                                            final String description, final long walletId,
                                            final String messageHex, final String pin,
                                            final Map<String, Object> extraInfo,
                                            final Callback<SignMessageResult> callback) {
        // String Bio form: only the session is checked before the prompt.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                PinCredentials authInfo = buildAuthInfoWithAccount(pin, response.actionToken, response.signature, "");
                submitMessageSign(walletId, messageHex, authInfo, extraInfo, true, callback);
            }
        });
    }

    @Override
    public void walletConnectSignMessageSms(final String pinSmsTitle, final String pinSmsBody,
                                            long walletId, String messageHex, PinSecret pin,
                                            Map<String, Object> extraInfo,
                                            final Callback<SignMessageResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // The SMS title and body fill the actionToken and smsCode slots for the WalletConnect
        // signing call.
        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, pinSmsTitle, "", pinSmsBody);
        submitMessageSign(walletId, messageHex, authInfo, extraInfo, true, callback);
    }

    @Override
    public void walletConnectSignMessageSms(final String pinSmsTitle, final String pinSmsBody,
                                            long walletId, String messageHex, String pin,
                                            Map<String, Object> extraInfo,
                                            final Callback<SignMessageResult> callback) {
        // String SMS form with only the session check.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pin, pinSmsTitle, "", pinSmsBody);
        submitMessageSign(walletId, messageHex, authInfo, extraInfo, true, callback);
    }

    @Override
    public void walletConnectSignTransaction(long walletId, String rawTxJson, PinSecret pin,
                                             final Callback<SignedRawTxResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, "", "", "");
        // The raw transaction JSON is signed through submitTransactionSign, which sends it as
        // signParams.
        submitTransactionSign(walletId, rawTxJson, authInfo, callback);
    }

    @Override
    public void walletConnectSignTransaction(long walletId, String rawTxJson, String pin,
                                             final Callback<SignedRawTxResult> callback) {
        PinHelper.verifySession();
        // No null test on the String PIN; a null one is encrypted as empty.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pin, "", "", "");
        submitTransactionSign(walletId, rawTxJson, authInfo, callback);
    }

    @Override
    public void walletConnectSignTransactionBio(final FragmentActivity activity, final String title,
                                                final String description, final long walletId,
                                                final String rawTxJson, PinSecret pin,
                                                final Callback<SignedRawTxResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                // After the signature succeeds, the JSON is signed with the token, signature and
                // encrypted PIN.
                PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, response.actionToken, response.signature, "");
                submitTransactionSign(walletId, rawTxJson, authInfo, callback);
            }
        });
    }

    @Override
    public void walletConnectSignTransactionBio(final FragmentActivity activity, final String title,
                                                final String description, final long walletId,
                                                final String rawTxJson, final String pin,
                                                final Callback<SignedRawTxResult> callback) {
        // String Bio form: only the session is checked before the prompt.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                PinCredentials authInfo = buildAuthInfoWithAccount(pin, response.actionToken, response.signature, "");
                submitTransactionSign(walletId, rawTxJson, authInfo, callback);
            }
        });
    }

    @Override
    public void walletConnectSignTransactionSms(final String pinSmsTitle, final String pinSmsBody,
                                                long walletId, String rawTxJson, PinSecret pin,
                                                final Callback<SignedRawTxResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // The SMS title and body fill the actionToken and smsCode slots for transaction signing.
        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, pinSmsTitle, "", pinSmsBody);
        submitTransactionSign(walletId, rawTxJson, authInfo, callback);
    }

    @Override
    public void walletConnectSignTransactionSms(final String pinSmsTitle, final String pinSmsBody,
                                                long walletId, String rawTxJson, String pin,
                                                final Callback<SignedRawTxResult> callback) {
        // String SMS form with only the session check.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pin, pinSmsTitle, "", pinSmsBody);
        submitTransactionSign(walletId, rawTxJson, authInfo, callback);
    }

    @Override
    public void walletConnectSignTypedData(long walletId, String typedDataJson, PinSecret pin,
                                           final Callback<SignedRawTxResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, "", "", "");
        // The typed-data JSON goes through submitTypedDataSign, and the signature comes back as
        // signedTx.
        submitTypedDataSign(walletId, typedDataJson, authInfo, callback);
    }

    @Override
    public void walletConnectSignTypedData(long walletId, String typedDataJson, String pin,
                                           final Callback<SignedRawTxResult> callback) {
        PinHelper.verifySession();
        // A null PIN returns after verifySession without reaching the callback.
        if (pin == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;
        PinCredentials authInfo = buildAuthInfoWithAccount(pin, "", "", "");
        submitTypedDataSign(walletId, typedDataJson, authInfo, callback);
    }

    @Override
    public void walletConnectSignTypedDataBio(final FragmentActivity activity, final String title,
                                              final String description, final long walletId,
                                              final String typedDataJson, PinSecret pin,
                                              final Callback<SignedRawTxResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                // After the signature succeeds, the typed data is signed with the token, signature
                // and encrypted PIN.
                PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, response.actionToken, response.signature, "");
                submitTypedDataSign(walletId, typedDataJson, authInfo, callback);
            }
        });
    }

    @Override
    public void walletConnectSignTypedDataBio(final FragmentActivity activity, final String title,
                                              final String description, final long walletId,
                                              final String typedDataJson, final String pin,
                                              final Callback<SignedRawTxResult> callback) {
        // String Bio form: only the session is checked before the prompt.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        getSignedActionToken(activity, title, description, new Callback<GetSignedActionTokenResult>() {
            @Override
            public void onError(Throwable error) {
                if (callback != null) callback.onError(error);
            }

            @Override
            public void onResult(GetSignedActionTokenResult response) {
                PinCredentials authInfo = buildAuthInfoWithAccount(pin, response.actionToken, response.signature, "");
                submitTypedDataSign(walletId, typedDataJson, authInfo, callback);
            }
        });
    }

    @Override
    public void walletConnectSignTypedDataSms(final String pinSmsTitle, final String pinSmsBody,
                                              long walletId, String typedDataJson, PinSecret pin,
                                              final Callback<SignedRawTxResult> callback) {
        String pinNormal = PinHelper.resolvePin((PinSecretImpl) pin, callback);
        if (pinNormal == null) return;

        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // The SMS title and body fill the actionToken and smsCode slots for typed-data signing.
        PinCredentials authInfo = buildAuthInfoWithAccount(pinNormal, pinSmsTitle, "", pinSmsBody);
        submitTypedDataSign(walletId, typedDataJson, authInfo, callback);
    }

    @Override
    public void walletConnectSignTypedDataSms(final String pinSmsTitle, final String pinSmsBody,
                                              long walletId, String typedDataJson, String pin,
                                              final Callback<SignedRawTxResult> callback) {
        // String SMS form with only the session check.
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        PinCredentials authInfo = buildAuthInfoWithAccount(pin, pinSmsTitle, "", pinSmsBody);
        submitTypedDataSign(walletId, typedDataJson, authInfo, callback);
    }

    // ============================================================
    // WalletConnect Sync
    // ============================================================

    @Override
    public void walletConnectSync(final Callback<WalletConnectSyncResult> callback) {
        if (!SessionManager.getInstance().checkSessionActive(callback)) return;

        // Fetches the wallet ids returned by the WalletConnect sync endpoint after a session
        // check.
        apiService.walletConnectSync().enqueue(new ApiCallback<WalletConnectSyncResponse, WalletConnectSyncResult>(callback) {
            @Override
            protected void onSuccess(WalletConnectSyncResponse response) {
                WalletConnectSyncResult result = new WalletConnectSyncResult();
                // A null id list becomes an empty array, so result.walletIds is never null on
                // success.
                result.walletIds = response.walletIds == null ? new long[0] : response.walletIds;
                if (callback != null) callback.onResult(result);
            }
        });
    }
}
