/*
 * Declares the REST calls the SDK makes to the wallet backend, each returning a Retrofit Call that
 * does nothing until it is executed or enqueued. Path values are put into the URL, @Body objects
 * are serialized by the converter the Retrofit client is built with, and @Query values become
 * query-string parameters. Request and response types are the dto classes beside it and types from
 * the rest package. Calls are grouped into wallets and balances, currencies, transactions,
 * contract calls, tender, EOS, WalletConnect, and user tokens and device.
 */
package com.syverio.wallet.service.impl.dto;

import com.syverio.wallet.service.rest.ActionTokenResponse;
import com.syverio.wallet.service.rest.BiometricsResponse;
import com.syverio.wallet.service.rest.BiometricsTypeRequest;
import com.syverio.wallet.service.rest.PublicKeyResponse;
import com.syverio.wallet.service.rest.SignMessageRequest;
import com.syverio.wallet.service.rest.SignParamsRequest;
import com.syverio.wallet.service.rest.SignResponse;
import com.syverio.wallet.service.rest.TenderQuery;
import com.syverio.wallet.service.rest.TransactionQuery;
import com.syverio.wallet.service.rest.TypedDataSignRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit endpoints of the wallet calls, with paths relative to the client's base URL. Every
 * method has its own verb and path.
 */
public interface WalletApi {

    // ---- Wallets

    @POST("wallets")
    Call<CreateWalletResponse> createWallet(@Body CreateWalletRequest request);

    /**
     * Takes no parameters; each returned WalletEntry has the same fields as WalletResponse.
     */
    @GET("wallets")
    Call<WalletsResponse> getWallets();

    /**
     * walletId is a long put into the path; the answer is a single WalletResponse.
     */
    @GET("wallets/{walletId}")
    Call<WalletResponse> getWallet(@Path("walletId") long walletId);

    /**
     * Same path as getWallet, but PUT with the new name in the body; success is known only from
     * the HTTP result.
     */
    @PUT("wallets/{walletId}")
    Call<RenameWalletResponse> renameWallet(@Path("walletId") long walletId, @Body RenameWalletRequest request);

    /**
     * Quota and usage arrive as strings, so they must be parsed before any comparison.
     */
    @GET("wallets/{walletId}/usage")
    Call<WalletUsageResponse> getWalletUsage(@Path("walletId") long walletId);

    /**
     * Reads the wallet's nonce, which NonceResponse holds as a long.
     */
    @GET("wallets/{walletId}/nonce")
    Call<NonceResponse> getNonce(@Path("walletId") long walletId);

    /**
     * Gets high, medium and low fee options for this wallet in one response.
     */
    @GET("wallets/{walletId}/fee")
    Call<TransactionFeeResponse> getTransactionFee(@Path("walletId") long walletId);

    /**
     * Posts the token id array; RegisterTokenIdsResponse has no fields, so only the HTTP outcome
     * tells success.
     */
    @POST("wallets/{walletId}/tokenids")
    Call<RegisterTokenIdsResponse> registerTokenIds(@Path("walletId") long walletId, @Body RegisterTokenIdsRequest request);

    /**
     * Repeated query parameters, index i of each describing the same wallet.
     */
    @GET("balances")
    Call<BalancesResponse> getBalances(@Query("currencies") long[] currencies,
                                       @Query("token_addresses") String[] tokenAddresses,
                                       @Query("addresses") String[] addresses,
                                       @Query("wallet_ids") int[] walletIds);

    // ---- Currencies and prices

    @GET("currencies")
    Call<CurrenciesResponse> getCurrencies();

    /**
     * Posts an AddContractCurrenciesRequest body and reads back a ContractCurrencyResponse.
     */
    @POST("currencies/contract")
    Call<ContractCurrencyResponse> addContractCurrencies(@Body AddContractCurrenciesRequest request);

    @POST("currencies/prices")
    Call<CurrencyPriceResponse> getCurrencyPrice(@Body CurrencyPriceRequest request);

    /**
     * Takes no input; the entries arrive in MarketInfosResponse.marketInfos.
     */
    @GET("marketinfos")
    Call<MarketInfosResponse> getMarketInfos();

    // ---- Transactions

    /**
     * Null filters are left out of the query.
     */
    @GET("wallets/{walletId}/transactions")
    Call<TransactionHistoryResponse> getHistory(@Path("walletId") long walletId,
                                                @Query("keywords") String keywords,
                                                @Query("txid") String txId,
                                                @Query("start") int start,
                                                @Query("count") int count,
                                                @Query("start_time") Long startTime,
                                                @Query("end_time") Long endTime,
                                                @Query("direction") Boolean direction,
                                                @Query("pending") Boolean pending,
                                                @Query("success") Boolean success);

    /**
     * Same path as getHistory; the POST verb with a CreateTransactionRequest body makes the server
     * create a transaction instead of listing them.
     */
    @POST("wallets/{walletId}/transactions")
    Call<CreateTransactionResponse> createTransaction(@Path("walletId") long walletId, @Body CreateTransactionRequest request);

    /**
     * EOS uses its own path and EosTransactionRequest body, but shares CreateTransactionResponse
     * with createTransaction.
     */
    @POST("wallets/{walletId}/eos/transactions")
    Call<CreateTransactionResponse> createEosTransaction(@Path("walletId") long walletId, @Body EosTransactionRequest request);

    /**
     * transactionId is a String path segment, unlike the long walletId, and Retrofit URL-encodes
     * it by default before putting it in the path.
     */
    @POST("wallets/{walletId}/transactions/{transactionId}/replace")
    Call<ReplaceTransactionResponse> replaceTransaction(@Path("walletId") long walletId,
                                                        @Path("transactionId") String transactionId,
                                                        @Body ReplaceTransactionRequest request);

    /**
     * Submits an already signed transaction and reads back its state and txid.
     */
    @POST("wallets/{walletId}/signedtx")
    Call<SendSignedTxResponse> sendSignedTx(@Path("walletId") long walletId, @Body SendSignedTxRequest request);

    /**
     * Sends the raw transaction with PinCredentials and gets back only the signed_tx string in
     * SignedRawTxResponse.
     */
    @POST("wallets/{walletId}/signrawtx")
    Call<SignedRawTxResponse> signRawTx(@Path("walletId") long walletId, @Body SignRawTxRequest request);

    /**
     * The request type comes from the rest package; the result is read from signed_message.
     */
    @POST("wallets/{walletId}/signmessage")
    Call<SignMessageResponse> signMessage(@Path("walletId") long walletId, @Body SignMessageRequest request);

    /**
     * Not under a wallet path; the wallet id travels inside EstimateTransactionRequest instead.
     */
    @POST("transactions/estimate")
    Call<EstimateTransactionResponse> estimateTransaction(@Body EstimateTransactionRequest request);

    /**
     * wallet_id and txid go in a JSON body, which Retrofit allows only on a body-carrying verb
     * such as POST.
     */
    @POST("transactions/info")
    Call<TransactionInfoResponse> getTransactionInfo(@Body TransactionInfoRequest request);

    /**
     * Batch form of getTransactionInfo; the results come back keyed by txid in one map.
     */
    @POST("transactions/infos")
    Call<TransactionsInfoResponse> getTransactionsInfo(@Body TransactionsInfoRequest request);

    /**
     * Posts a CoinTypeRequest to transactions/cointype and reads a CoinTypeResponse.
     */
    @POST("transactions/cointype")
    Call<CoinTypeResponse> queryCoinType(@Body CoinTypeRequest request);

    // ---- Contract calls

    @POST("wallets/{walletId}/abi/call")
    Call<CallAbiResponse> callAbi(@Path("walletId") long walletId, @Body CallAbiRequest request);

    /**
     * Uses CallAbiReadRequest on abi/function, and shares CallAbiResponse with the other two
     * contract calls.
     */
    @POST("wallets/{walletId}/abi/function")
    Call<CallAbiResponse> callAbiRead(@Path("walletId") long walletId, @Body CallAbiReadRequest request);

    /**
     * Takes the same CallAbiRequest as callAbi, so only the abi/transaction path tells the two
     * apart to the server.
     */
    @POST("wallets/{walletId}/abi/transaction")
    Call<CallAbiResponse> callAbiTransaction(@Path("walletId") long walletId, @Body CallAbiRequest request);

    // ---- Tender

    @POST("wallets/{walletId}/tender")
    Call<AddTenderTransactionResponse> addTenderTransaction(@Path("walletId") long walletId, @Body TenderTransactionRequest request);

    /**
     * Filters go in a TenderQuery body, hence POST; results come back in
     * TenderTransactionsResponse.
     */
    @POST("tender/transactions")
    Call<TenderTransactionsResponse> getTenderTransactions(@Body TenderQuery query);

    // ---- EOS

    @GET("eos/ramprice")
    Call<EosRamPriceResponse> getEosRamPrice();

    /**
     * accountName is a String path segment that Retrofit URL-encodes before putting it in the
     * path.
     */
    @GET("eos/accounts/{accountName}/resources")
    Call<EosResourcesResponse> getEosResources(@Path("accountName") String accountName);

    /**
     * Answers with the valid and exist flags for the named account.
     */
    @GET("eos/accounts/{accountName}/validate")
    Call<ValidateEosAccountResponse> validateEosAccount(@Path("accountName") String accountName);

    // ---- WalletConnect

    @POST("wallets/{walletId}/walletconnect/signmessage")
    Call<SignMessageResponse> walletConnectSignMessage(@Path("walletId") long walletId, @Body SignMessageRequest request);

    /**
     * Takes SignParamsRequest and shares SignedRawTxResponse with signRawTx and
     * walletConnectSignTypedData.
     */
    @POST("wallets/{walletId}/walletconnect/signtransaction")
    Call<SignedRawTxResponse> walletConnectSignTransaction(@Path("walletId") long walletId, @Body SignParamsRequest request);

    /**
     * The typed-data result is read through the signed_tx field of SignedRawTxResponse.
     */
    @POST("wallets/{walletId}/walletconnect/signtypeddata")
    Call<SignedRawTxResponse> walletConnectSignTypedData(@Path("walletId") long walletId, @Body TypedDataSignRequest request);

    /**
     * Same request and response types as sendSignedTx, but posted under the walletconnect path.
     */
    @POST("wallets/{walletId}/walletconnect/signedtx")
    Call<SendSignedTxResponse> walletConnectSendSignedTx(@Path("walletId") long walletId, @Body SendSignedTxRequest request);

    /**
     * Filters travel as a JSON TransactionQuery body, not as query parameters as in getHistory.
     */
    @POST("wallets/{walletId}/walletconnect/history")
    Call<ApiHistoryResponse> getApiHistory(@Path("walletId") long walletId, @Body TransactionQuery query);

    /**
     * Not tied to one wallet; the reply lists wallet ids as longs.
     */
    @GET("walletconnect/sync")
    Call<WalletConnectSyncResponse> walletConnectSync();

    // ---- Secure token, action tokens and device

    @POST("users/securetoken")
    Call<RequestSecureTokenResponse> requestSecureToken(@Body RequestSecureTokenRequest request);

    /**
     * DELETE on the same path that requestSecureToken posts to, with no body sent.
     */
    @DELETE("users/securetoken")
    Call<ClearSecureTokenResponse> clearSecureToken();

    /**
     * A GET with no body or parameters that returns an ActionTokenResponse.
     */
    @GET("users/actiontoken")
    Call<ActionTokenResponse> getActionToken();

    /**
     * Shares ActionTokenResponse with getActionToken, but posts a user id and an OTP type.
     */
    @POST("users/smscode")
    Call<ActionTokenResponse> getSmsCode(@Body SmsCodeRequest request);

    /**
     * The public key travels in a PublicKeyResponse body.
     */
    @POST("users/pubkey")
    Call<SignResponse> registerPubkey(@Body PublicKeyResponse request);

    /**
     * PUT with a BiometricsTypeRequest body, answered by a BiometricsResponse.
     */
    @PUT("users/device")
    Call<BiometricsResponse> updateDeviceInfo(@Body BiometricsTypeRequest request);
}
