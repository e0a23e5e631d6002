/*
 * Declares the wallet service's whole public surface as one abstract class. Its only concrete
 * members are a protected constructor and a static accessor that returns a single instance, built
 * eagerly from WalletServiceImpl. Almost every operation is an abstract void method that delivers
 * its outcome through a Callback typed by its own result class, so callers read results there and
 * not from a return value. getBiometricsType and isBioKeyExist are the exceptions and answer
 * directly. Signing and spending operations come in parallel families: a plain form, a Bio form
 * that puts a FragmentActivity, title and subTitle first, and an Sms form that puts smsId and
 * smsCode first. Most of these are also doubled into a PinSecret-secret and a String-secret
 * overload that share one result type.
 */
package com.syverio.wallet.service.wallet;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.syverio.wallet.service.api.Callback;
import com.syverio.wallet.service.auth.PinSecret;
import com.syverio.wallet.service.auth.results.BiometricsType;
import com.syverio.wallet.service.auth.results.GetActionTokenResult;
import com.syverio.wallet.service.auth.results.GetSignedActionTokenResult;
import com.syverio.wallet.service.auth.results.RegisterPubkeyResult;
import com.syverio.wallet.service.auth.results.UpdateDeviceInfoResult;
import com.syverio.wallet.service.impl.WalletServiceImpl;
import com.syverio.wallet.service.wallet.results.AddContractCurrenciesResult;
import com.syverio.wallet.service.wallet.results.AddTenderTransactionResult;
import com.syverio.wallet.service.wallet.results.CallAbiFunctionResult;
import com.syverio.wallet.service.wallet.results.ClearSecureTokenResult;
import com.syverio.wallet.service.wallet.results.CreateTransactionResult;
import com.syverio.wallet.service.wallet.results.CreateWalletResult;
import com.syverio.wallet.service.wallet.results.EstimateTransactionResult;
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

import java.util.Map;

/**
 * Callers get the implementation through getInstance and never construct one. None of the abstract
 * methods below has a default body, so a concrete subclass has to implement every one of them to
 * compile.
 */
public abstract class Wallets {
    /**
     * Protected, so only subclasses and classes in this package can call it. It has an empty body,
     * so a subclass gets no setup from here.
     */
    protected Wallets() {
    }

    /**
     * Assigned once during static initialization of Wallets and final afterwards, so every
     * getInstance call returns this one object. Because the field's type is Wallets,
     * WalletServiceImpl must be a subtype, and building it here runs the protected constructor
     * above while Wallets itself is still being initialized.
     */
    private static final Wallets sImpl = new WalletServiceImpl();

    /**
     * Returns the object stored in sImpl without creating anything or locking. Class
     * initialization has already fixed the value, so repeated calls and calls from different
     * threads all get the same reference.
     */
    public static Wallets getInstance() {
        return sImpl;
    }

    /**
     * Takes only the callback. The currency list arrives solely through GetCurrenciesResult, so a
     * caller that needs it must wait for that callback instead of reading a return value.
     */
    public abstract void getCurrencies(Callback<GetCurrenciesResult> callback);

    /**
     * Keyed by outWalletId alone. It reports through AddTenderTransactionResult, the same type
     * addTenderTransaction uses, so one callback implementation can handle both calls.
     */
    public abstract void getTenderTransactionUuid(long outWalletId, Callback<AddTenderTransactionResult> callback);

    /**
     * inQuantity is a String and not a number, so the amount reaches the implementation with
     * exactly the digits the caller wrote, without passing through a double. The currency is
     * likewise a String here.
     */
    public abstract void addTenderTransaction(String inCurrency,
                                              long outWalletId,
                                              String inQuantity,
                                              Callback<AddTenderTransactionResult> callback);

    /**
     * Paged query: start and count pick the slice, and options carries any extra keys as an
     * untyped map.
     */
    public abstract void getTenderTransactions(String type,
                                               int start,
                                               int count,
                                               Map<String, Object> options,
                                               Callback<GetTenderTransactionsResult> callback);

    /**
     * Wallet-array overload. Java picks between this and the Currency-array overload by the static
     * type of the first argument, so a bare null literal there matches both overloads and fails to
     * compile without a cast. currencyRate is two-level: an outer String key maps to an inner map
     * of String to Double.
     */
    public abstract void getCurrencyPrice(Wallet[] wallets,
                                          String[] currencySymbols,
                                          Map<String, Map<String, Double>> currencyRate,
                                          Callback<GetCurrencyPriceResult> callback);

    /**
     * Currency-array counterpart of the overload above. It takes the same symbols array and nested
     * rate map and reports through the same GetCurrencyPriceResult, so callers can switch between
     * the two without changing their callback.
     */
    public abstract void getCurrencyPrice(Currency[] currencies,
                                          String[] currencySymbols,
                                          Map<String, Map<String, Double>> currencyRate,
                                          Callback<GetCurrencyPriceResult> callback);

    /**
     * Fetches one wallet by its long id. getWallets below takes no id and reports through a
     * separate GetWalletsResult type.
     */
    public abstract void getWallet(long walletId, Callback<GetWalletResult> callback);

    /**
     * Has no filtering or paging parameters, unlike getHistory and getTenderTransactions, so the
     * only input is the callback that receives GetWalletsResult.
     */
    public abstract void getWallets(Callback<GetWalletsResult> callback);

    /**
     * Batch form of getTransactionInfo: one walletId with an array of txIds, answered by a single
     * GetTransactionsInfoResult. A caller holding three ids for one wallet gets one callback
     * instead of three.
     */
    public abstract void getTransactionsInfo(long walletId, String[] txIds, Callback<GetTransactionsInfoResult> callback);

    /**
     * Single-id form. It uses a different result type from the batch form above, so the two cannot
     * share one callback implementation.
     */
    public abstract void getTransactionInfo(long walletId, String txId, Callback<GetTransactionInfoResult> callback);

    /**
     * Needs only the walletId. The nonce itself travels inside GetNonceResult and is never
     * returned directly.
     */
    public abstract void getNonce(long walletId, Callback<GetNonceResult> callback);

    /**
     * Filters by keywords and txId, and pages with an int start/count pair. Callers pass all of
     * them; this overload has no extraInfo map.
     */
    public abstract void getHistory(long walletId,
                                    String keywords,
                                    String txId,
                                    int start,
                                    int count,
                                    Callback<GetHistoryResult> callback);

    /**
     * Same as the overload above, plus an extraInfo map of untyped options.
     */
    public abstract void getHistory(long walletId,
                                    String keywords,
                                    String txId,
                                    int start,
                                    int count,
                                    Map<String, Object> extraInfo,
                                    Callback<GetHistoryResult> callback);


    /**
     * Current estimate form: it takes the amount as a String and a numeric feeRate.
     */
    public abstract void estimateTransaction(long walletId,
                                             String toAddress,
                                             String assetSymbol,
                                             String amount,
                                             long feeRate,
                                             Callback<EstimateTransactionResult> callback);
    /**
     * Deprecated overload. It has no feeRate, so new callers should use the form above.
     */
    @Deprecated
    public abstract void estimateTransaction(long walletId,
                                             String toAddress,
                                             String assetSymbol,
                                             String amount,
                                             Callback<EstimateTransactionResult> callback);

    /**
     * Unlike estimateTransaction, it takes no destination, asset or amount, only the walletId. Its
     * answer is therefore a per-wallet fee reading and not an estimate for a specific send.
     */
    public abstract void getTransactionFee(long walletId, Callback<GetTransactionFeeResult> callback);

    /**
     * Takes no secret, so the String passed in is expected to be signed already. signRawTx and its
     * Bio and Sms forms report their output through SignedRawTxResult, while this method accepts
     * the signed transaction only as a String.
     */
    public abstract void sendSignedTx(long walletId, String signedRawTx, Callback<SendSignedTxResult> callback);

    /**
     * Takes no key, wallet or user argument, so the implementation alone decides what it
     * registers. Its result type lives in the auth results package, not the wallet one.
     */
    public abstract void registerPubkey(Callback<RegisterPubkeyResult> callback);

    /**
     * Attaches a whole array of token ids to one wallet in a single call, with one
     * RegisterTokenIdsResult for the batch.
     */
    public abstract void registerTokenIds(long walletId, String[] tokenIds, Callback<RegisterTokenIdsResult> callback);

    /**
     * Takes the FragmentActivity, title and subTitle trio that leads every Bio-suffixed method in
     * this class. getActionToken below takes none of them and reports through a different result
     * type.
     */
    public abstract void getSignedActionToken(FragmentActivity activity,
                                              String title,
                                              String subTitle,
                                              Callback<GetSignedActionTokenResult> callback);

    /**
     * Plain counterpart of getSignedActionToken, with no activity or prompt text. It reports
     * through GetActionTokenResult, the same type the three SMS-code requests use.
     */
    public abstract void getActionToken(Callback<GetActionTokenResult> callback);

    /**
     * Synchronous: it returns the BiometricsType from a Context directly instead of through a
     * callback, so the answer is available as soon as the call returns.
     */
    public abstract BiometricsType getBiometricsType(Context context);

    /**
     * Takes a single codeUrl String and answers asynchronously in QueryCoinTypeResult. There is no
     * wallet id, so the lookup does not depend on any particular wallet.
     */
    public abstract void queryCoinType(String codeUrl, Callback<QueryCoinTypeResult> callback);

    /**
     * Two overloads update device info. One takes a Context, the other an int biometricsType. Both
     * report through UpdateDeviceInfoResult.
     */
    public abstract void updateDeviceInfo(Context context, Callback<UpdateDeviceInfoResult> callback);

    /**
     * Int overload. Java selects it only when the first argument is an int (or a type that widens
     * to int), while any Context instance selects the overload above. The two never compete for
     * the same argument.
     */
    public abstract void updateDeviceInfo(int biometricsType, Callback<UpdateDeviceInfoResult> callback);

    /**
     * The three SMS-code calls all report through GetActionTokenResult. This one takes an explicit
     * smsType; the two below fix the kind by name. All three take a userId.
     */
    public abstract void getSmsCode(int smsType, long userId, Callback<GetActionTokenResult> callback);

    /**
     * Needs only the userId. There is no wallet or transaction argument, so at this level the code
     * request is not tied to any particular transaction.
     */
    public abstract void getTransactionSmsCode(long userId,
                                               Callback<GetActionTokenResult> callback);

    /**
     * Same shape as getTransactionSmsCode: a userId plus a GetActionTokenResult callback,
     * differing from it only by name.
     */
    public abstract void getLoginSmsCode(long userId,
                                         Callback<GetActionTokenResult> callback);

    /**
     * Synchronous boolean query with no arguments at all, unlike getBiometricsType, which needs a
     * Context.
     */
    public abstract boolean isBioKeyExist();

    /**
     * PinSecret form. Most secret-taking calls in this class have a twin that takes the secret as
     * a String. Because PinSecret and String are unrelated types, passing a bare null literal as
     * the secret to any such pair matches both overloads and does not compile without a cast.
     */
    public abstract void requestSecureToken(PinSecret secret,
                                            Callback<RequestSecureTokenResult> callback);

    /**
     * String-secret twin. It shares RequestSecureTokenResult with the PinSecret form, so one
     * callback type covers both.
     */
    public abstract void requestSecureToken(String secret,
                                            Callback<RequestSecureTokenResult> callback);
    /**
     * Bio variant. It adds the FragmentActivity, title and subTitle ahead of the secret and still
     * reports through RequestSecureTokenResult, so the same handler works for the plain, Bio and
     * Sms forms.
     */
    public abstract void requestSecureTokenBio(FragmentActivity activity,
                                               String title,
                                               String subTitle,
                                               PinSecret secret,
                                               Callback<RequestSecureTokenResult> callback);
    /**
     * String-secret twin of the Bio variant above. The activity trio keeps the same leading
     * positions.
     */
    public abstract void requestSecureTokenBio(FragmentActivity activity,
                                               String title,
                                               String subTitle,
                                               String secret,
                                               Callback<RequestSecureTokenResult> callback);

    /**
     * Sms variant. smsId and smsCode come first and the secret comes after them, the same leading
     * order used by every method in this class whose name ends in Sms.
     */
    public abstract void requestSecureTokenSms(String smsId,
                                               String smsCode,
                                               PinSecret secret,
                                               Callback<RequestSecureTokenResult> callback);

    /**
     * String-secret twin of the Sms variant above, with the same argument order.
     */
    public abstract void requestSecureTokenSms(String smsId,
                                               String smsCode,
                                               String secret,
                                               Callback<RequestSecureTokenResult> callback);

    /**
     * The only secure-token call that takes nothing but a callback: no secret, activity or SMS
     * data.
     */
    public abstract void clearSecureToken(Callback<ClearSecureTokenResult> callback);

    /**
     * Creates a wallet of a currency for the given userId, under parentWalletId when that is
     * nonzero. Here extraInfo is Map<String, String>, unlike the Map<String, Object> used
     * elsewhere.
     */
    public abstract void createWallet(long userId,
                                      String currency,
                                      long parentWalletId,
                                      String tokenAddress,
                                      PinSecret secret,
                                      Map<String, String> extraInfo,
                                      Callback<CreateWalletResult> callback);

    /**
     * String-secret twin of createWallet. userId, currency, parentWalletId, tokenAddress and
     * extraInfo stay in the same positions, so switching the secret type changes no other
     * argument.
     */
    public abstract void createWallet(long userId,
                                      String currency,
                                      long parentWalletId,
                                      String tokenAddress,
                                      String secret,
                                      Map<String, String> extraInfo,
                                      Callback<CreateWalletResult> callback);

    /**
     * Picks the wallet by its long id, as getWallet does, and takes the new name as a plain
     * String. No secret is required by the signature.
     */
    public abstract void renameWallet(long walletId,
                                      String newName,
                                      Callback<RenameWalletResult> callback);

    /**
     * Single-wallet query keyed by walletId. Its figures arrive only in GetWalletUsageResult.
     */
    public abstract void getWalletUsage(long walletId,
                                        Callback<GetWalletUsageResult> callback);

    /**
     * Single-currency, single-contract form. addContractCurrencies below takes arrays of both and
     * reports through the same result type.
     */
    public abstract void addContractCurrency(long cryptoCurrency,
                                             String tokenAddress,
                                             PinSecret secret,
                                             Callback<AddContractCurrenciesResult> callback);

    /**
     * String-secret twin. cryptoCurrency here is a long, whereas createWallet takes its currency
     * as a String, so the two methods cannot share a currency value without converting it.
     */
    public abstract void addContractCurrency(long cryptoCurrency,
                                             String tokenAddress,
                                             String secret,
                                             Callback<AddContractCurrenciesResult> callback);

    /**
     * Takes parallel arrays of currencies and token addresses, with one secret and one callback
     * for the whole batch.
     */
    public abstract void addContractCurrencies(long[] cryptoCurrencies,
                                               String[] tokenAddresses,
                                               PinSecret secret,
                                               Callback<AddContractCurrenciesResult> callback);

    /**
     * String-secret twin of the batch form. The arrays are read as pairs by index:
     * cryptoCurrencies[0] goes with tokenAddresses[0], cryptoCurrencies[1] with tokenAddresses[1],
     * and so on.
     */
    public abstract void addContractCurrencies(long[] cryptoCurrencies,
                                               String[] tokenAddresses,
                                               String secret,
                                               Callback<AddContractCurrenciesResult> callback);

    /**
     * Signs a message String for one wallet, with an untyped extras map passed alongside. The
     * outcome is a SignMessageResult, not the SignedRawTxResult used by signRawTx.
     */
    public abstract void signMessage(long walletId,
                                     String message,
                                     PinSecret secret,
                                     Map<String, Object> extras,
                                     Callback<SignMessageResult> callback);

    /**
     * String-secret twin of signMessage. extras stays between the secret and the callback.
     */
    public abstract void signMessage(long walletId,
                                     String message,
                                     String secret,
                                     Map<String, Object> extras,
                                     Callback<SignMessageResult> callback);

    /**
     * Takes raw transaction text plus a PinSecret and reports the signed output through
     * SignedRawTxResult. sendSignedTx accepts a signed transaction only as a String.
     */
    public abstract void signRawTx(long walletId,
                                   String rawTx,
                                   PinSecret secret,
                                   Callback<SignedRawTxResult> callback);

    /**
     * String-secret twin of signRawTx.
     */
    public abstract void signRawTx(long walletId,
                                   String rawTx,
                                   String secret,
                                   Callback<SignedRawTxResult> callback);

    /**
     * createTransaction has five overloads. A String pin and the options map are each optional;
     * the overloads without a pin authenticate with the stored secure token. Only the overload at
     * the end of the group takes a PinSecret.
     */
    public abstract void createTransaction(long walletId,
                                           String toAddress,
                                           String memo,
                                           String amount,
                                           String assetSymbol,
                                           String pin,
                                           Callback<CreateTransactionResult> callback);

    /**
     * Shortest form: no pin and no options map.
     */
    public abstract void createTransaction(long walletId,
                                           String toAddress,
                                           String memo,
                                           String amount,
                                           String assetSymbol,
                                           Callback<CreateTransactionResult> callback);

    /**
     * Takes both a String pin and the options map.
     */
    public abstract void createTransaction(long walletId,
                                           String toAddress,
                                           String memo,
                                           String amount,
                                           String assetSymbol,
                                           String pin,
                                           Map<String, Object> options,
                                           Callback<CreateTransactionResult> callback);

    /**
     * Takes the options map without a pin.
     */
    public abstract void createTransaction(long walletId,
                                           String toAddress,
                                           String memo,
                                           String amount,
                                           String assetSymbol,
                                           Map<String, Object> options,
                                           Callback<CreateTransactionResult> callback);

    /**
     * The only createTransaction overload that carries a PinSecret.
     */
    public abstract void createTransaction(long walletId,
                                           String toAddress,
                                           String memo,
                                           String amount,
                                           String assetSymbol,
                                           PinSecret secret,
                                           Map<String, Object> options,
                                           Callback<CreateTransactionResult> callback);

    /**
     * Targets an existing transaction by txId with new transactionData. It shares
     * ReplaceTransactionResult with cancelTransaction.
     */
    public abstract void increaseTransactionFee(long walletId,
                                                String txId,
                                                String transactionData,
                                                PinSecret secret,
                                                Callback<ReplaceTransactionResult> callback);

    /**
     * String-secret twin of increaseTransactionFee. txId picks the existing transaction, and
     * transactionData is passed through as text.
     */
    public abstract void increaseTransactionFee(long walletId,
                                                String txId,
                                                String transactionData,
                                                String secret,
                                                Callback<ReplaceTransactionResult> callback);

    /**
     * Same shape as increaseTransactionFee: txId plus transactionData, reported through
     * ReplaceTransactionResult.
     */
    public abstract void cancelTransaction(long walletId,
                                           String txId,
                                           String transactionData,
                                           PinSecret secret,
                                           Callback<ReplaceTransactionResult> callback);

    /**
     * String-secret twin of cancelTransaction, sharing ReplaceTransactionResult with it and with
     * increaseTransactionFee.
     */
    public abstract void cancelTransaction(long walletId,
                                           String txId,
                                           String transactionData,
                                           String secret,
                                           Callback<ReplaceTransactionResult> callback);

    /**
     * Takes no account, whereas getEosResourceState below needs one.
     */
    public abstract void getEosRamPrice(Callback<GetEosRamPriceResult> callback);

    /**
     * The method name uses the singular Resource, while its result type is the plural
     * GetEosResourcesStateResult. Search for both spellings when tracing callers.
     */
    public abstract void getEosResourceState(String account, Callback<GetEosResourcesStateResult> callback);

    /**
     * Takes an account name String and reports the check through ValidateEosAccountResult. It has
     * no walletId, so it does not depend on a stored wallet.
     */
    public abstract void validateEosAccount(String account, Callback<ValidateEosAccountResult> callback);

    /**
     * Paged with an int start and count, like getHistory. This overload sends no extras map.
     */
    public abstract void getWalletConnectApiHistory(long walletId, int start, int count,
                                                    Callback<GetApiHistoryResult> callback);

    /**
     * Extras-map overload of the paged history call above. start and count play the same role.
     */
    public abstract void getWalletConnectApiHistory(long walletId, int start, int count, Map<String, Object> extras,
                                                    Callback<GetApiHistoryResult> callback);

    /**
     * Read form: it takes the ABI JSON, a function name and positional arguments, and has no
     * secret or amount.
     */
    public abstract void callAbiFunctionRead(long walletId,
                                             String abiInterface,
                                             String contractAddress,
                                             String functionName,
                                             Object[] arguments,
                                             Callback<CallAbiFunctionResult> callback);

    /**
     * Named form: the call is a functionName with an options map instead of separate
     * abiInterface and arguments.
     */
    public abstract void callAbiFunction(long walletId,
                                         String functionName,
                                         Map<String, Object> options,
                                         PinSecret secret,
                                         Callback<CallAbiFunctionResult> callback);

    /**
     * String-secret twin of the named-form callAbiFunction. functionName and options keep their
     * positions.
     */
    public abstract void callAbiFunction(long walletId,
                                         String functionName,
                                         Map<String, Object> options,
                                         String secret,
                                         Callback<CallAbiFunctionResult> callback);

    /**
     * Transaction form of an ABI call: it adds an amount String and a secret to the read-form
     * arguments.
     */
    public abstract void callAbiFunctionTransaction(long walletId,
                                                    String abiInterface,
                                                    String contractAddress,
                                                    String functionName,
                                                    Object[] arguments,
                                                    String amount,
                                                    PinSecret secret,
                                                    Callback<CallAbiFunctionResult> callback);

    /**
     * String-secret twin of the transaction form. amount stays a String, so no numeric rounding
     * happens at this boundary.
     */
    public abstract void callAbiFunctionTransaction(long walletId,
                                                    String abiInterface,
                                                    String contractAddress,
                                                    String functionName,
                                                    Object[] arguments,
                                                    String amount,
                                                    String secret,
                                                    Callback<CallAbiFunctionResult> callback);

    /**
     * Bio form of callAbiFunctionTransaction. The activity, title and subTitle come first,
     * followed by walletId, abiInterface, contractAddress, functionName, arguments, amount and
     * secret in the same order as the plain form.
     */
    public abstract void callAbiFunctionTransactionBio(FragmentActivity activity,
                                                       String title,
                                                       String subTitle,
                                                       long walletId,
                                                       String abiInterface,
                                                       String contractAddress,
                                                       String functionName,
                                                       Object[] arguments,
                                                       String amount,
                                                       PinSecret secret,
                                                       Callback<CallAbiFunctionResult> callback);

    /**
     * String-secret twin of the Bio transaction form, with the same argument order.
     */
    public abstract void callAbiFunctionTransactionBio(FragmentActivity activity,
                                                       String title,
                                                       String subTitle,
                                                       long walletId,
                                                       String abiInterface,
                                                       String contractAddress,
                                                       String functionName,
                                                       Object[] arguments,
                                                       String amount,
                                                       String secret,
                                                       Callback<CallAbiFunctionResult> callback);

    /**
     * Sms form of callAbiFunctionTransaction. smsId and smsCode come first, and the remaining
     * arguments follow the plain form's order unchanged.
     */
    public abstract void callAbiFunctionTransactionSms(String smsId,
                                                       String smsCode,
                                                       long walletId,
                                                       String abiInterface,
                                                       String contractAddress,
                                                       String functionName,
                                                       Object[] arguments,
                                                       String amount,
                                                       PinSecret secret,
                                                       Callback<CallAbiFunctionResult> callback);

    /**
     * String-secret twin of the Sms transaction form.
     */
    public abstract void callAbiFunctionTransactionSms(String smsId,
                                                       String smsCode,
                                                       long walletId,
                                                       String abiInterface,
                                                       String contractAddress,
                                                       String functionName,
                                                       Object[] arguments,
                                                       String amount,
                                                       String secret,
                                                       Callback<CallAbiFunctionResult> callback);

    /**
     * Bio variant of the named-form callAbiFunction.
     */
    public abstract void callAbiFunctionBio(FragmentActivity activity,
                                            String title,
                                            String subTitle,
                                            long walletId,
                                            String functionName,
                                            Map<String, Object> options,
                                            PinSecret secret,
                                            Callback<CallAbiFunctionResult> callback);

    /**
     * String-secret twin of callAbiFunctionBio.
     */
    public abstract void callAbiFunctionBio(FragmentActivity activity,
                                            String title,
                                            String subTitle,
                                            long walletId,
                                            String functionName,
                                            Map<String, Object> options,
                                            String secret,
                                            Callback<CallAbiFunctionResult> callback);

    /**
     * Sms variant of the named-form callAbiFunction.
     */
    public abstract void callAbiFunctionSms(String smsId,
                                            String smsCode,
                                            long walletId,
                                            String functionName,
                                            Map<String, Object> options,
                                            PinSecret secret,
                                            Callback<CallAbiFunctionResult> callback);

    /**
     * String-secret twin of callAbiFunctionSms.
     */
    public abstract void callAbiFunctionSms(String smsId,
                                            String smsCode,
                                            long walletId,
                                            String functionName,
                                            Map<String, Object> options,
                                            String secret,
                                            Callback<CallAbiFunctionResult> callback);

    /**
     * WalletConnect counterpart of sendSignedTx, with the same shape (walletId plus a signed
     * String) and the same SendSignedTxResult.
     */
    public abstract void walletConnectSendSignedTransaction(long walletId, String signedTx, Callback<SendSignedTxResult> callback);

    /**
     * The secret parameter is named pin here but is an ordinary String secret. The result type is
     * SignedRawTxResult, as with signRawTx.
     */
    public abstract void walletConnectSignTransaction(long walletId, String transactionPayload,
                                                      String pin, Callback<SignedRawTxResult> callback);

    /**
     * PinSecret twin. The parameter keeps the name pin even though its type is PinSecret.
     */
    public abstract void walletConnectSignTransaction(long walletId, String transactionPayload,
                                                      PinSecret pin, Callback<SignedRawTxResult> callback);

    /**
     * Bio form of walletConnectSignTransaction. The activity trio comes first, then walletId,
     * transactionPayload and the secret.
     */
    public abstract void walletConnectSignTransactionBio(FragmentActivity activity,
                                                         String title,
                                                         String subTitle,
                                                         long walletId,
                                                         String transactionPayload,
                                                         PinSecret secret,
                                                         Callback<SignedRawTxResult> callback);

    /**
     * String-secret twin of the Bio form above.
     */
    public abstract void walletConnectSignTransactionBio(FragmentActivity activity,
                                                         String title,
                                                         String subTitle,
                                                         long walletId,
                                                         String transactionPayload,
                                                         String secret,
                                                         Callback<SignedRawTxResult> callback);


    /**
     * Sms form of walletConnectSignTransaction. smsId and smsCode come first, then the plain
     * form's arguments.
     */
    public abstract void walletConnectSignTransactionSms(String smsId,
                                                         String smsCode,
                                                         long walletId,
                                                         String transactionPayload,
                                                         PinSecret secret,
                                                         Callback<SignedRawTxResult> callback);

    /**
     * String-secret twin of the Sms form above.
     */
    public abstract void walletConnectSignTransactionSms(String smsId,
                                                         String smsCode,
                                                         long walletId,
                                                         String transactionPayload,
                                                         String secret,
                                                         Callback<SignedRawTxResult> callback);

    /**
     * WalletConnect counterpart of signMessage. Its map is named options here instead of extras
     * but sits in the same place, after the secret and before the callback.
     */
    public abstract void walletConnectSignMessage(long walletId,
                                                  String message,
                                                  PinSecret pin,
                                                  Map<String, Object> options,
                                                  Callback<SignMessageResult> callback);

    /**
     * String-secret twin. As in the PinSecret form, the secret is named pin.
     */
    public abstract void walletConnectSignMessage(long walletId,
                                                  String message,
                                                  String pin,
                                                  Map<String, Object> options,
                                                  Callback<SignMessageResult> callback);

    /**
     * Bio form of walletConnectSignMessage. The secret comes before options, matching the plain
     * form's order after the activity trio.
     */
    public abstract void walletConnectSignMessageBio(FragmentActivity activity,
                                                     String title,
                                                     String subTitle,
                                                     long walletId,
                                                     String message,
                                                     PinSecret secret,
                                                     Map<String, Object> options,
                                                     Callback<SignMessageResult> callback);

    /**
     * String-secret twin of the Bio form above.
     */
    public abstract void walletConnectSignMessageBio(FragmentActivity activity,
                                                     String title,
                                                     String subTitle,
                                                     long walletId,
                                                     String message,
                                                     String secret,
                                                     Map<String, Object> options,
                                                     Callback<SignMessageResult> callback);

    /**
     * Sms form of walletConnectSignMessage. smsId and smsCode come first, then walletId, message,
     * secret and options.
     */
    public abstract void walletConnectSignMessageSms(String smsId,
                                                     String smsCode,
                                                     long walletId,
                                                     String message,
                                                     PinSecret secret,
                                                     Map<String, Object> options,
                                                     Callback<SignMessageResult> callback);

    /**
     * String-secret twin of the Sms form above.
     */
    public abstract void walletConnectSignMessageSms(String smsId,
                                                     String smsCode,
                                                     long walletId,
                                                     String message,
                                                     String secret,
                                                     Map<String, Object> options,
                                                     Callback<SignMessageResult> callback);

    /**
     * Signs a typedData String. Unlike the message-signing calls, it reports through
     * SignedRawTxResult and not SignMessageResult, so its handler is the same type used for raw
     * transaction signing.
     */
    public abstract void walletConnectSignTypedData(long walletId,
                                                    String typedData,
                                                    PinSecret secret,
                                                    Callback<SignedRawTxResult> callback);

    /**
     * String-secret twin of walletConnectSignTypedData.
     */
    public abstract void walletConnectSignTypedData(long walletId,
                                                    String typedData,
                                                    String secret,
                                                    Callback<SignedRawTxResult> callback);

    /**
     * Bio form of walletConnectSignTypedData, with the activity trio first.
     */
    public abstract void walletConnectSignTypedDataBio(FragmentActivity activity,
                                                       String title,
                                                       String subTitle,
                                                       long walletId,
                                                       String typedData,
                                                       PinSecret secret,
                                                       Callback<SignedRawTxResult> callback);

    /**
     * String-secret twin of the Bio form above.
     */
    public abstract void walletConnectSignTypedDataBio(FragmentActivity activity,
                                                       String title,
                                                       String subTitle,
                                                       long walletId,
                                                       String typedData,
                                                       String secret,
                                                       Callback<SignedRawTxResult> callback);

    /**
     * Sms form of walletConnectSignTypedData, with smsId and smsCode first.
     */
    public abstract void walletConnectSignTypedDataSms(String smsId,
                                                       String smsCode,
                                                       long walletId,
                                                       String typedData,
                                                       PinSecret secret,
                                                       Callback<SignedRawTxResult> callback);

    /**
     * String-secret twin of the Sms form above.
     */
    public abstract void walletConnectSignTypedDataSms(String smsId,
                                                       String smsCode,
                                                       long walletId,
                                                       String typedData,
                                                       String secret,
                                                       Callback<SignedRawTxResult> callback);

    /**
     * The WalletConnect cancel reports through CreateTransactionResult, not the
     * ReplaceTransactionResult that cancelTransaction uses. Handlers for the two cancel paths
     * therefore need different callback types even though their arguments line up.
     */
    public abstract void cancelWalletConnectTransaction(long walletId,
                                                        String txId,
                                                        String transactionData,
                                                        PinSecret secret,
                                                        Callback<CreateTransactionResult> callback);

    /**
     * String-secret twin of cancelWalletConnectTransaction.
     */
    public abstract void cancelWalletConnectTransaction(long walletId,
                                                        String txId,
                                                        String transactionData,
                                                        String secret,
                                                        Callback<CreateTransactionResult> callback);

    /**
     * Takes only a callback and carries no wallet id.
     */
    public abstract void walletConnectSync(Callback<WalletConnectSyncResult> callback);

    /**
     * Takes only a callback. Market data comes back solely in GetMarketInfosResult.
     */
    public abstract void getMarketInfos(Callback<GetMarketInfosResult> callback);
    /**
     * Bio forms of createTransaction. Two of the three overloads here take a secret, one
     * PinSecret and one String.
     */
    public abstract void createTransactionBio(FragmentActivity activity,
                                              String title,
                                              String subTitle,
                                              long walletId,
                                              String toAddress,
                                              String memo,
                                              String amount,
                                              String assetSymbol,
                                              PinSecret secret,
                                              Map<String, Object> options,
                                              Callback<CreateTransactionResult> callback);
    /**
     * String-secret twin of the Bio form above. A null literal in the secret position matches both
     * this overload and the PinSecret one, so it needs a cast.
     */
    public abstract void createTransactionBio(FragmentActivity activity,
                                              String title,
                                              String subTitle,
                                              long walletId,
                                              String toAddress,
                                              String memo,
                                              String amount,
                                              String assetSymbol,
                                              String secret,
                                              Map<String, Object> options,
                                              Callback<CreateTransactionResult> callback);
    /**
     * Third Bio form, with no secret parameter. It is one argument shorter than the other two, so
     * overload choice between it and them depends on argument count and not on types.
     */
    public abstract void createTransactionBio(FragmentActivity activity,
                                              String title,
                                              String subTitle,
                                              long walletId,
                                              String toAddress,
                                              String memo,
                                              String amount,
                                              String assetSymbol,
                                              Map<String, Object> options,
                                              Callback<CreateTransactionResult> callback);

    /**
     * Sms forms follow the Bio pattern: one with a PinSecret, one with a String secret, and a
     * third with no secret. Each keeps smsId and smsCode in the first two positions.
     */
    public abstract void createTransactionSms(String smsId,
                                              String smsCode,
                                              long walletId,
                                              String toAddress,
                                              String memo,
                                              String amount,
                                              String assetSymbol,
                                              PinSecret secret,
                                              Map<String, Object> options,
                                              Callback<CreateTransactionResult> callback);

    /**
     * String-secret Sms twin. A bare null in the secret slot matches both this and the PinSecret
     * form.
     */
    public abstract void createTransactionSms(String smsId,
                                              String smsCode,
                                              long walletId,
                                              String toAddress,
                                              String memo,
                                              String amount,
                                              String assetSymbol,
                                              String secret,
                                              Map<String, Object> options,
                                              Callback<CreateTransactionResult> callback);

    /**
     * Sms form with no secret, one argument shorter than its two siblings.
     */
    public abstract void createTransactionSms(String smsId,
                                              String smsCode,
                                              long walletId,
                                              String toAddress,
                                              String memo,
                                              String amount,
                                              String assetSymbol,
                                              Map<String, Object> options,
                                              Callback<CreateTransactionResult> callback);

    /**
     * Bio form of signRawTx. The activity trio comes first, then walletId, rawTx and the secret,
     * reporting through SignedRawTxResult.
     */
    public abstract void signRawTxBio(FragmentActivity activity,
                                      String title,
                                      String subTitle,
                                      long walletId,
                                      String rawTx,
                                      PinSecret secret,
                                      Callback<SignedRawTxResult> callback);

    /**
     * String-secret twin of signRawTxBio.
     */
    public abstract void signRawTxBio(FragmentActivity activity,
                                      String title,
                                      String subTitle,
                                      long walletId,
                                      String rawTx,
                                      String secret,
                                      Callback<SignedRawTxResult> callback);

    /**
     * Sms form of signRawTx, with smsId and smsCode ahead of the plain form's arguments.
     */
    public abstract void signRawTxSms(String smsId,
                                      String smsCode,
                                      long walletId,
                                      String rawTx,
                                      PinSecret secret,
                                      Callback<SignedRawTxResult> callback);

    /**
     * String-secret twin of signRawTxSms.
     */
    public abstract void signRawTxSms(String smsId,
                                      String smsCode,
                                      long walletId,
                                      String rawTx,
                                      String secret,
                                      Callback<SignedRawTxResult> callback);

    /**
     * Bio form of signMessage. extras stays after the secret, as in the plain form.
     */
    public abstract void signMessageBio(FragmentActivity activity,
                                        String title,
                                        String subTitle,
                                        long walletId,
                                        String message,
                                        PinSecret secret,
                                        Map<String, Object> extras,
                                        Callback<SignMessageResult> callback);

    /**
     * String-secret twin of signMessageBio.
     */
    public abstract void signMessageBio(FragmentActivity activity,
                                        String title,
                                        String subTitle,
                                        long walletId,
                                        String message,
                                        String secret,
                                        Map<String, Object> extras,
                                        Callback<SignMessageResult> callback);

    /**
     * Sms form of signMessage. smsId and smsCode come first and extras comes last before the
     * callback.
     */
    public abstract void signMessageSms(String smsId,
                                        String smsCode,
                                        long walletId,
                                        String message,
                                        PinSecret secret,
                                        Map<String, Object> extras,
                                        Callback<SignMessageResult> callback);

    /**
     * String-secret twin of signMessageSms.
     */
    public abstract void signMessageSms(String smsId,
                                        String smsCode,
                                        long walletId,
                                        String message,
                                        String secret,
                                        Map<String, Object> extras,
                                        Callback<SignMessageResult> callback);

    /**
     * Bio form of increaseTransactionFee. txId and transactionData follow walletId, as in the
     * plain form, and the result is ReplaceTransactionResult.
     */
    public abstract void increaseTransactionFeeBio(FragmentActivity activity,
                                                   String title,
                                                   String subTitle,
                                                   long walletId,
                                                   String txId,
                                                   String transactionData,
                                                   PinSecret secret,
                                                   Callback<ReplaceTransactionResult> callback);

    /**
     * String-secret twin of increaseTransactionFeeBio.
     */
    public abstract void increaseTransactionFeeBio(FragmentActivity activity,
                                                   String title,
                                                   String subTitle,
                                                   long walletId,
                                                   String txId,
                                                   String transactionData,
                                                   String secret,
                                                   Callback<ReplaceTransactionResult> callback);

    /**
     * Sms form of increaseTransactionFee, with smsId and smsCode first.
     */
    public abstract void increaseTransactionFeeSms(String smsId,
                                                   String smsCode,
                                                   long walletId,
                                                   String txId,
                                                   String transactionData,
                                                   PinSecret secret,
                                                   Callback<ReplaceTransactionResult> callback);

    /**
     * String-secret twin of increaseTransactionFeeSms.
     */
    public abstract void increaseTransactionFeeSms(String smsId,
                                                   String smsCode,
                                                   long walletId,
                                                   String txId,
                                                   String transactionData,
                                                   String secret,
                                                   Callback<ReplaceTransactionResult> callback);

    /**
     * Bio form of cancelTransaction. Its argument list matches increaseTransactionFeeBio exactly,
     * so only the method name tells the two apart.
     */
    public abstract void cancelTransactionBio(FragmentActivity activity,
                                              String title,
                                              String subTitle,
                                              long walletId,
                                              String txId,
                                              String transactionData,
                                              PinSecret secret,
                                              Callback<ReplaceTransactionResult> callback);

    /**
     * String-secret twin of cancelTransactionBio.
     */
    public abstract void cancelTransactionBio(FragmentActivity activity,
                                              String title,
                                              String subTitle,
                                              long walletId,
                                              String txId,
                                              String transactionData,
                                              String secret,
                                              Callback<ReplaceTransactionResult> callback);

    /**
     * Sms form of cancelTransaction, with the same arguments as increaseTransactionFeeSms.
     */
    public abstract void cancelTransactionSms(String smsId,
                                              String smsCode,
                                              long walletId,
                                              String txId,
                                              String transactionData,
                                              PinSecret secret,
                                              Callback<ReplaceTransactionResult> callback);

    /**
     * String-secret twin of cancelTransactionSms.
     */
    public abstract void cancelTransactionSms(String smsId,
                                              String smsCode,
                                              long walletId,
                                              String txId,
                                              String transactionData,
                                              String secret,
                                              Callback<ReplaceTransactionResult> callback);

    /**
     * Bio form of cancelWalletConnectTransaction. Like the plain form, it reports through
     * CreateTransactionResult.
     */
    public abstract void cancelWalletConnectTransactionBio(FragmentActivity activity,
                                                           String title,
                                                           String subTitle,
                                                           long walletId,
                                                           String txId,
                                                           String transactionData,
                                                           PinSecret secret,
                                                           Callback<CreateTransactionResult> callback);

    /**
     * String-secret twin of cancelWalletConnectTransactionBio.
     */
    public abstract void cancelWalletConnectTransactionBio(FragmentActivity activity,
                                                           String title,
                                                           String subTitle,
                                                           long walletId,
                                                           String txId,
                                                           String transactionData,
                                                           String secret,
                                                           Callback<CreateTransactionResult> callback);

    /**
     * Sms form of cancelWalletConnectTransaction, still reporting through CreateTransactionResult.
     */
    public abstract void cancelWalletConnectTransactionSms(String smsId,
                                                           String smsCode,
                                                           long walletId,
                                                           String txId,
                                                           String transactionData,
                                                           PinSecret secret,
                                                           Callback<CreateTransactionResult> callback);

    /**
     * String-secret twin of cancelWalletConnectTransactionSms.
     */
    public abstract void cancelWalletConnectTransactionSms(String smsId,
                                                           String smsCode,
                                                           long walletId,
                                                           String txId,
                                                           String transactionData,
                                                           String secret,
                                                           Callback<CreateTransactionResult> callback);

    /**
     * walletIds maps Integer keys to BalanceAddress values. This is the only method here whose
     * main input is a map keyed by Integer, and all balances come back together in one
     * GetBalancesResult.
     */
    public abstract void getBalances(Map<Integer, BalanceAddress> walletIds,
                                     Callback<GetBalancesResult> callback);
}
