/*
 * Exercises the wallet service's signing, secure-token, SMS-code, biometric, tender, EOS,
 * contract-call and WalletConnect calls against the test backend, each test signing a user in
 * before it calls wallets(). Most calls go through run(), which resets the prompted flag and
 * invokes the call. If act() was evaluated while building that call, the flag is set and run()
 * approves the biometric prompt that the call opens. out() pulls the signed string from a result,
 * and same() checks that every authorisation form (PIN, secret PIN, biometric, SMS) signs
 * identically. History and tender checks then read back what earlier calls in the same test
 * recorded.
 */
package com.syverio.wallet.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;

import androidx.fragment.app.FragmentActivity;

import com.syverio.wallet.service.api.Callback;
import com.syverio.wallet.service.api.Error;
import com.syverio.wallet.service.auth.results.BiometricsType;
import com.syverio.wallet.service.auth.results.GetActionTokenResult;
import com.syverio.wallet.service.auth.results.GetSignedActionTokenResult;
import com.syverio.wallet.service.auth.results.GetUserStateResult;
import com.syverio.wallet.service.auth.results.OtpType;
import com.syverio.wallet.service.wallet.ApiHistoryItem;
import com.syverio.wallet.service.wallet.Balance;
import com.syverio.wallet.service.wallet.BalanceAddress;
import com.syverio.wallet.service.wallet.CoinType;
import com.syverio.wallet.service.wallet.TenderTransactionItem;
import com.syverio.wallet.service.wallet.Wallet;
import com.syverio.wallet.service.wallet.results.AddContractCurrenciesResult;
import com.syverio.wallet.service.wallet.results.AddTenderTransactionResult;
import com.syverio.wallet.service.wallet.results.CallAbiFunctionResult;
import com.syverio.wallet.service.wallet.results.CreateTransactionResult;
import com.syverio.wallet.service.wallet.results.GetApiHistoryResult;
import com.syverio.wallet.service.wallet.results.GetBalancesResult;
import com.syverio.wallet.service.wallet.results.GetEosRamPriceResult;
import com.syverio.wallet.service.wallet.results.GetEosResourcesStateResult;
import com.syverio.wallet.service.wallet.results.GetTenderTransactionsResult;
import com.syverio.wallet.service.wallet.results.GetTransactionInfoResult;
import com.syverio.wallet.service.wallet.results.GetWalletResult;
import com.syverio.wallet.service.wallet.results.QueryCoinTypeResult;
import com.syverio.wallet.service.wallet.results.RequestSecureTokenResult;
import com.syverio.wallet.service.wallet.results.SendSignedTxResult;
import com.syverio.wallet.service.wallet.results.SignMessageResult;
import com.syverio.wallet.service.wallet.results.SignedRawTxResult;
import com.syverio.wallet.service.wallet.results.ValidateEosAccountResult;
import com.syverio.wallet.service.wallet.results.WalletConnectSyncResult;
import com.syverio.wallet.service.wallet.results.WalletIdStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Callback is used raw inside Consumer<Callback>, and await results are assigned to concrete
 * result types, so both warnings are silenced for the whole class.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class WalletSigningJobsTest extends SdkTestBase {
    // A 40-hex-digit recipient; tests strip the "0x" with substring(2) and pad the rest to a
    // 64-digit word.
    private static final String TO = "0x00000000000000000000000000000000000000aa";
    // Twenty repeats of "ab" give the 40 hex digits of a 20-byte address.
    private static final String CONTRACT = "0x" + "ab".repeat(20);
    // The ABI declares only balanceOf and transfer, so a call to "mint" must fail with a
    // missing-function error.
    private static final String ABI = "[{\"name\":\"balanceOf\",\"inputs\":[{\"name\":\"o\",\"type\":\"address\"}]},"
            + "{\"name\":\"transfer\",\"inputs\":[{\"name\":\"to\",\"type\":\"address\"},{\"name\":\"v\",\"type\":\"uint256\"}]}]";
    // Prompt title and cancel-button text; promptError also passes CANCEL as the error text to get
    // the cancel outcome.
    private static final String TITLE = "Confirm", CANCEL = "Cancel";
    // Shared empty options map passed wherever a call takes extra options; no test writes to it.
    private static final Map<String, Object> NONE = new HashMap<>();
    /** A user with a verified phone and a biometric key, made once: the key is slow to make. */
    private static boolean prompted;

    @Test
    public void w18_signMessageAllFormsAndEip155() {
        signInEquippedUser();
        long w = newWallet("60");
        // Each SMS form gets its own token and code pair, fetched before any signing starts.
        String[] a = smsCode(), b = smsCode();
        String plain = same(cb -> wallets().signMessage(w, "hello", PIN, NONE, cb),
                cb -> wallets().signMessage(w, "hello", secret(PIN), NONE, cb),
                cb -> wallets().signMessageBio(act(), TITLE, CANCEL, w, "hello", PIN, NONE, cb),
                cb -> wallets().signMessageBio(act(), TITLE, CANCEL, w, "hello", secret(PIN), NONE, cb),
                cb -> wallets().signMessageSms(a[0], a[1], w, "hello", PIN, NONE, cb),
                cb -> wallets().signMessageSms(b[0], b[1], w, "hello", secret(PIN), NONE, cb));
        // The plain signature is "0x" followed by exactly 64 lowercase hex digits.
        assertTrue(plain.matches("0x[0-9a-f]{64}"));
        String eip155 = out(cb -> wallets().signMessage(w, "hello", PIN, Map.<String, Object>of("eip155", true), cb));
        assertEquals(out(cb -> wallets().signMessage(w, "\u0019Ethereum Signed Message:\n5hello", PIN, NONE, cb)), eip155);
        assertNotEquals(plain, eip155);
    }

    @Test
    public void w19_signRawTxAllForms() {
        signInEquippedUser();
        long w = newWallet("60");
        // One code pair per SMS form, as in the message-signing test.
        String[] a = smsCode(), b = smsCode();
        String signed = same(cb -> wallets().signRawTx(w, "0xdeadbeef", PIN, cb),
                cb -> wallets().signRawTx(w, "0xdeadbeef", secret(PIN), cb),
                cb -> wallets().signRawTxBio(act(), TITLE, CANCEL, w, "0xdeadbeef", PIN, cb),
                cb -> wallets().signRawTxBio(act(), TITLE, CANCEL, w, "0xdeadbeef", secret(PIN), cb),
                cb -> wallets().signRawTxSms(a[0], a[1], w, "0xdeadbeef", PIN, cb),
                cb -> wallets().signRawTxSms(b[0], b[1], w, "0xdeadbeef", secret(PIN), cb));
        // The signed raw transaction echoes the input hex and appends 64 hex digits.
        assertTrue(signed.matches("0xdeadbeef[0-9a-f]{64}"));
    }

    @Test
    public void w20_sendSignedTx() throws Exception {
        signInNewUser(PIN);
        long w = newWallet("60");
        // The raw transaction is the hex of a UTF-8 JSON body, so the backend can later report its
        // amount and recipient through getTransactionInfo.
        String payload = HexFormat.of().formatHex(("{\"to\":\"" + TO + "\",\"value\":\"0.5\"}").getBytes(StandardCharsets.UTF_8));
        String signed = out(cb -> wallets().signRawTx(w, "0x" + payload, PIN, cb));
        SendSignedTxResult sent = await(cb -> wallets().sendSignedTx(w, signed, cb));
        // The txid is "0x" plus the SHA-256 of the signed hex text after its "0x", hashed as
        // characters rather than decoded bytes, and the send state is 1.
        assertEquals(List.of(1, "0x" + sha256(signed.substring(2))), List.of(sent.state, sent.txid));
        assertEquals(List.of("0.5", TO), List.of(info(w, sent.txid).amount, info(w, sent.txid).to));
    }

    @Test
    public void w21_requestSecureTokenAllFormsThenPinlessTransaction() {
        signInEquippedUser();
        long w = newWallet("60");
        String[] a = smsCode(), b = smsCode();
        // Every form must yield a valid token; the last one is still active when createTransaction
        // runs below.
        for (Consumer<Callback> form : List.<Consumer<Callback>>of(
                cb -> wallets().requestSecureToken(PIN, cb),
                cb -> wallets().requestSecureToken(secret(PIN), cb),
                cb -> wallets().requestSecureTokenBio(act(), TITLE, CANCEL, PIN, cb),
                cb -> wallets().requestSecureTokenBio(act(), TITLE, CANCEL, secret(PIN), cb),
                cb -> wallets().requestSecureTokenSms(a[0], a[1], PIN, cb),
                cb -> wallets().requestSecureTokenSms(b[0], b[1], secret(PIN), cb))) {
            // Taken before the call, so expireTime must lie within one hour of some moment during
            // the call; a 50 ms call leaves a 50 ms window.
            long earliest = System.currentTimeMillis() + 3_600_000L;
            RequestSecureTokenResult token = (RequestSecureTokenResult) run(form);
            assertTrue(token.unlockToken.matches("[A-Za-z0-9]{32}"));
            assertTrue(token.expireTime >= earliest && token.expireTime <= System.currentTimeMillis() + 3_600_000L);
        }
        // The PIN argument is not the PIN, so success relies on the secure token requested in the
        // loop above.
        CreateTransactionResult tx = await(cb -> wallets().createTransaction(w, TO, "no pin", "0.1", "ETH", NONE, cb));
        assertEquals("0.1", info(w, tx.txid).amount);
    }

    @Test
    public void w22_clearSecureTokenRefusesPinlessAgain() {
        signInNewUser(PIN);
        long w = newWallet("60");
        await(cb -> wallets().requestSecureToken(PIN, cb));
        // With a token held, an empty PIN is accepted.
        await(cb -> wallets().createTransaction(w, TO, "", "0.1", "ETH", NONE, cb));
        await(cb -> wallets().clearSecureToken(cb));
        // Once the token is cleared, the same empty-PIN transaction fails with 10002.
        assertEquals(10002, awaitError(cb -> wallets().createTransaction(w, TO, "", "0.1", "ETH", NONE, cb)).getCode());
    }

    @Test
    public void w23_registerPubkeyAndIsBioKeyExist() {
        signInNewUser(PIN);
        // A freshly signed-in user starts without a biometric key.
        assertFalse(wallets().isBioKeyExist());
        // Without a sensor, registerPubkey fails with -6; the finally restores the sensor even if
        // that assertion fails, so the registration below can succeed.
        sensor(false);
        try {
            assertEquals(-6, awaitError(cb -> wallets().registerPubkey(cb)).getCode());
        } finally {
            sensor(true);
        }
        await(cb -> wallets().registerPubkey(cb));
        assertTrue(wallets().isBioKeyExist());
        // Registering the key also turns on enableBiometrics in the server-side user state.
        assertTrue(((GetUserStateResult) await(cb -> auth().getUserState(cb))).userState.enableBiometrics);
    }

    @Test
    public void w24_getSignedActionTokenThroughThePrompt() throws Exception {
        signInEquippedUser();
        // act() is evaluated inside the lambda, so run() approves the prompt that this call opens.
        GetSignedActionTokenResult signed = (GetSignedActionTokenResult) run(cb -> wallets().getSignedActionToken(act(), TITLE, CANCEL, cb));
        assertTrue(signed.actionToken.matches("[A-Za-z0-9]{32}"));
        // Drops the first three characters of the referral code to get the id used in the keystore
        // alias built below.
        String userId = ((GetUserStateResult) await(cb -> auth().getUserState(cb))).userState.userReferralCode.substring(3);
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // Verifying the Base64 signature over the token's UTF-8 bytes with the certificate stored
        // under that alias shows the token was signed by the registered key.
        Signature check = Signature.getInstance("SHA1withRSA");
        check.initVerify(keys.getCertificate("SYVERIOWallet:" + RuntimeEnvironment.getApplication().getPackageName() + ":" + userId).getPublicKey());
        check.update(signed.actionToken.getBytes(StandardCharsets.UTF_8));
        assertTrue(check.verify(Base64.getDecoder().decode(signed.signature)));

        // A prompt error with the cancel text reports -7, any other -1 with its text.
        assertEquals(-7, promptError(13, CANCEL).getCode());
        // Error texts other than CANCEL pass through unchanged as the message.
        Error lockout = promptError(7, "Locked out");
        assertEquals(List.of(-1, "Locked out"), List.of(lockout.getCode(), lockout.getMessage()));
    }

    @Test
    public void w25_getActionToken() {
        // No PIN is needed to fetch an action token.
        signInNewUser(null);
        String first = ((GetActionTokenResult) await(cb -> wallets().getActionToken(cb))).actionToken;
        assertTrue(first.matches("[A-Za-z0-9]{32}"));
        // A second request returns a different token.
        assertNotEquals(first, ((GetActionTokenResult) await(cb -> wallets().getActionToken(cb))).actionToken);
    }

    @Test
    public void w26_smsCodesNeedAPhoneAndKeepTheirType() {
        signInNewUser(PIN);
        long w = newWallet("60");
        // Before a phone is verified, asking for a transaction SMS code fails with 10105.
        assertEquals(10105, awaitError(cb -> wallets().getTransactionSmsCode(0, cb)).getCode());
        verifyPhone();
        String login = ((GetActionTokenResult) await(cb -> wallets().getLoginSmsCode(0, cb))).actionToken;
        // Reads the latest SMS code the backend sent, which belongs to the login request just
        // made.
        String loginCode = backend.lastCode("sms");
        // A login code is refused for signing with 10107, so a code keeps the type it was
        // requested for.
        assertEquals(10107, awaitError(cb -> wallets().signRawTxSms(login, loginCode, w, "0x01", PIN, cb)).getCode());
        // Both transaction codes and generic SMS_VERIFY_OTP codes are accepted for signing, each
        // with a freshly read code.
        for (Consumer<Callback> request : List.<Consumer<Callback>>of(cb -> wallets().getTransactionSmsCode(0, cb),
                cb -> wallets().getSmsCode(OtpType.SMS_VERIFY_OTP.ordinal(), 0, cb))) {
            String token = ((GetActionTokenResult) await(request)).actionToken, code = backend.lastCode("sms");
            assertTrue(out(cb -> wallets().signRawTxSms(token, code, w, "0x01", PIN, cb)).startsWith("0x01"));
        }
    }

    @Test
    public void w27_biometricsTypeAndDeviceInfo() {
        signInNewUser(null);
        Context context = RuntimeEnvironment.getApplication();
        // With the shadow sensor able to authenticate, the type is FINGER.
        assertEquals(BiometricsType.FINGER, wallets().getBiometricsType(context));
        await(cb -> wallets().updateDeviceInfo(context, cb));
        sensor(false);
        try {
            // With the sensor disabled, the type drops to NONE; the finally re-enables it.
            assertEquals(BiometricsType.NONE, wallets().getBiometricsType(context));
        } finally {
            sensor(true);
        }
        // The int overload takes the enum ordinal directly.
        await(cb -> wallets().updateDeviceInfo(BiometricsType.FINGER.ordinal(), cb));
    }

    @Test
    public void w28_queryCoinType() {
        signInNewUser(null);
        // Maps a JSON transaction to the coin types the backend matches for it.
        Function<String, CoinType[]> query = tx -> ((QueryCoinTypeResult) await(cb -> wallets().queryCoinType(tx, cb))).coinItems;
        // A hex chainId with a mixed-case contract address matches a token on currency 60, and the
        // address comes back lowercased.
        CoinType token = query.apply("{\"chainId\":\"0x1\",\"to\":\"0xDAC17F958D2EE523A2206206994597C13D831EC7\"}")[0];
        // A numeric chainId 1 with a plain recipient matches currency 60 with an empty token
        // address.
        CoinType coin = query.apply("{\"chainId\":1,\"to\":\"" + TO + "\"}")[0];
        assertEquals(List.of(60L, "0xdac17f958d2ee523a2206206994597c13d831ec7", 60L, ""),
                List.of(token.currency, token.tokenAddress, coin.currency, coin.tokenAddress));
        // chainId 56 with no recipient matches nothing, giving an empty array rather than an
        // error.
        assertEquals(0, query.apply("{\"chainId\":56}").length);
    }

    @Test
    public void w29_addContractCurrenciesReportsSuccessesAndFailures() {
        signInNewUser(PIN);
        long base = newWallet("60");
        // Three distinct 40-hex-digit token addresses.
        String tokenA = "0x" + "1a".repeat(20), tokenB = "0x" + "2b".repeat(20), tokenC = "0x" + "3c".repeat(20);
        WalletIdStatus added = ((AddContractCurrenciesResult) await(cb -> wallets().addContractCurrency(60, tokenA, PIN, cb))).successResults[0];
        Wallet token = ((GetWalletResult) await(cb -> wallets().getWallet(added.walletId, cb))).wallet;
        // First add reports status 0 and creates a token wallet whose parent is the base wallet.
        assertEquals(List.of(0, tokenA, base), List.of(added.status, token.tokenAddress, token.parentWalletId));
        WalletIdStatus again = ((AddContractCurrenciesResult) await(cb -> wallets().addContractCurrency(60, tokenA, secret(PIN), cb))).successResults[0];
        // Adding the same token again reports status 1 and the existing wallet id instead of a new
        // wallet.
        assertEquals(List.of(1, added.walletId), List.of(again.status, again.walletId));

        // Currencies and addresses pair up by index: (60, tokenB) succeeds, (0, tokenC) has no
        // contracts, and (60, "0x12") is too short.
        AddContractCurrenciesResult mixed = await(cb -> wallets().addContractCurrencies(new long[]{60, 0, 60},
                new String[]{tokenB, tokenC, "0x12"}, PIN, cb));
        // One success with status 0 and two failures.
        assertEquals(List.of(1, 0, 2), List.of(mixed.successResults.length, mixed.successResults[0].status, mixed.failResults.length));
        // Failures keep the input order, and each carries its currency, address and message.
        assertEquals(List.of(0L, tokenC, "Currency 0 has no contracts"),
                List.of(mixed.failResults[0].currency, mixed.failResults[0].contractAddress, mixed.failResults[0].errorMessage));
        assertEquals(List.of(60L, "0x12", "Invalid token address"),
                List.of(mixed.failResults[1].currency, mixed.failResults[1].contractAddress, mixed.failResults[1].errorMessage));
        // Two currencies with only one address fails the whole call with 112.
        assertEquals(112, awaitError(cb -> wallets().addContractCurrencies(new long[]{60, 60}, new String[]{tokenC}, PIN, cb)).getCode());
    }

    @Test
    public void w30_registerTokenIds() {
        signInNewUser(PIN);
        long w = newWallet("60");
        // Each registered token id then appears in the balance with amount "1", in registration
        // order.
        await(cb -> wallets().registerTokenIds(w, new String[]{"7", "9"}, cb));
        BalanceAddress where = new BalanceAddress();
        where.currency = 60;
        where.address = ((GetWalletResult) await(cb -> wallets().getWallet(w, cb))).wallet.address;
        // getBalances keys its map by int, so the wallet id is narrowed with a cast.
        Balance balance = ((GetBalancesResult) await(cb -> wallets().getBalances(Map.of((int) w, where), cb))).balances.get((int) w);
        assertEquals(List.of("7", "1", "9", "1"), List.of(balance.tokenIdAmounts[0].tokenId, balance.tokenIdAmounts[0].amount,
                balance.tokenIdAmounts[1].tokenId, balance.tokenIdAmounts[1].amount));
    }

    @Test
    public void w31_tenderUuidAddAndFilteredList() {
        signInNewUser(PIN);
        long w = newWallet("60");
        // Creates a tender with status 0; the USD tender added next gets status 1 and an ETH out
        // quantity of "1".
        String first = ((AddTenderTransactionResult) await(cb -> wallets().getTenderTransactionUuid(w, cb))).uuid;
        String second = ((AddTenderTransactionResult) await(cb -> wallets().addTenderTransaction("USD", w, "2300.25", cb))).uuid;
        // The unfiltered list returns the newest first, so items[0] is the second tender.
        GetTenderTransactionsResult all = tenders(null, 0, 10, null);
        TenderTransactionItem item = all.items[0];
        assertEquals(List.of(2L, second, "USD", "2300.25", "ETH", "1", 1),
                List.of(all.total, item.transactionId, item.inCurrecny, item.inQuantity, item.outCurrecny, item.outQuantity, item.status));
        assertEquals(List.of(first, 0), List.of(all.items[1].transactionId, all.items[1].status));

        // Filters combine: USD in-currency, this wallet, ETH out-method, the first 8 characters of
        // the uuid as the name, and a time range up to one second ahead; only the second tender
        // matches.
        GetTenderTransactionsResult found = tenders("USD", 0, 10, Map.of("wallet_ids", new Long[]{w}, "out_method", "ETH",
                "tender_name", second.substring(0, 8), "start_time", 0L, "end_time", System.currentTimeMillis() + 1000));
        assertEquals(List.of(1L, second), List.of(found.total, found.items[0].transactionId));
        // start 1 and count 1 returns one item, the older tender, while total still counts both.
        GetTenderTransactionsResult page = tenders(null, 1, 1, null);
        assertEquals(List.of(1, 2L, 1, first), List.of(page.start, page.total, page.items.length, page.items[0].transactionId));
    }

    @Test
    public void w32_eosRamPriceResourcesAndAccountCheck() {
        signInNewUser(null);
        // Fixed values supplied by the backend.
        assertEquals("0.0185", ((GetEosRamPriceResult) await(cb -> wallets().getEosRamPrice(cb))).ramPrice);
        GetEosResourcesStateResult state = await(cb -> wallets().getEosResourceState("eosio", cb));
        assertEquals(List.of(8192L, 3050L, 120L, 1000000L, 50000L, 4),
                List.of(state.ramQuota, state.ramUsage, state.netUsed, state.netMax, state.cpuAmount, state.cpuAmountPrecision));
        ValidateEosAccountResult known = await(cb -> wallets().validateEosAccount("eosio", cb)),
                unknown = await(cb -> wallets().validateEosAccount("zzzz5555zzzz", cb)),
                invalid = await(cb -> wallets().validateEosAccount("Not_An_Account", cb));
        // "zzzz5555zzzz" is a well-formed name that does not exist; "Not_An_Account" uses
        // uppercase letters and an underscore, so it is not valid.
        assertEquals(List.of(true, true, true, false, false), List.of(known.valid, known.exist, unknown.valid, unknown.exist, invalid.valid));
    }

    @Test
    public void w33_contractCallsReadTransactionAndFunction() throws Exception {
        signInEquippedUser();
        long w = newWallet("60");
        // The read result is "0x" plus SHA-256 of the contract text followed by the call data: the
        // 0x70a08231 prefix and the padded address word.
        CallAbiFunctionResult read = await(cb -> wallets().callAbiFunctionRead(w, ABI, CONTRACT, "balanceOf", new Object[]{TO}, cb));
        assertEquals("0x" + sha256(CONTRACT + "0x70a08231" + word(TO.substring(2))), read.output);

        // Expected transfer call data: the four-byte prefix, then TO padded to a word, then 5
        // padded to 63 zeros plus "5".
        String transfer = "0xa9059cbb" + word(TO.substring(2)) + word("5");
        Object[] args = {TO, BigInteger.valueOf(5)};
        // Pairs a and b serve the transfer loop, c and d the approve loop.
        String[] a = smsCode(), b = smsCode(), c = smsCode(), d = smsCode();
        for (Consumer<Callback> form : List.<Consumer<Callback>>of(
                cb -> wallets().callAbiFunctionTransaction(w, ABI, CONTRACT, "transfer", args, "0", PIN, cb),
                cb -> wallets().callAbiFunctionTransaction(w, ABI, CONTRACT, "transfer", args, "0", secret(PIN), cb),
                cb -> wallets().callAbiFunctionTransactionBio(act(), TITLE, CANCEL, w, ABI, CONTRACT, "transfer", args, "0", PIN, cb),
                cb -> wallets().callAbiFunctionTransactionBio(act(), TITLE, CANCEL, w, ABI, CONTRACT, "transfer", args, "0", secret(PIN), cb),
                cb -> wallets().callAbiFunctionTransactionSms(a[0], a[1], w, ABI, CONTRACT, "transfer", args, "0", PIN, cb),
                cb -> wallets().callAbiFunctionTransactionSms(b[0], b[1], w, ABI, CONTRACT, "transfer", args, "0", secret(PIN), cb))) {
            CallAbiFunctionResult sent = (CallAbiFunctionResult) run(form);
            // Each signed transaction is the call data followed by 64 hex digits and is recorded
            // with abiMethod "transfer".
            assertTrue(sent.signedTx.matches(transfer + "[0-9a-f]{64}"));
            assertEquals("transfer", info(w, sent.txid).abiMethod);
        }
        // callAbiFunction takes the contract through the options map, and the recorded recipient
        // is that contract.
        Map<String, Object> call = Map.of("contract_address", CONTRACT);
        for (Consumer<Callback> form : List.<Consumer<Callback>>of(
                cb -> wallets().callAbiFunction(w, "approve", call, PIN, cb),
                cb -> wallets().callAbiFunction(w, "approve", call, secret(PIN), cb),
                cb -> wallets().callAbiFunctionBio(act(), TITLE, CANCEL, w, "approve", call, PIN, cb),
                cb -> wallets().callAbiFunctionBio(act(), TITLE, CANCEL, w, "approve", call, secret(PIN), cb),
                cb -> wallets().callAbiFunctionSms(c[0], c[1], w, "approve", call, PIN, cb),
                cb -> wallets().callAbiFunctionSms(d[0], d[1], w, "approve", call, secret(PIN), cb))) {
            GetTransactionInfoResult info = info(w, ((CallAbiFunctionResult) run(form)).txid);
            assertEquals(List.of("approve", CONTRACT), List.of(info.abiMethod, info.to));
        }

        Error missing = awaitError(cb -> wallets().callAbiFunctionRead(w, ABI, CONTRACT, "mint", new Object[0], cb));
        // The error message is also the assertion message, so a failure shows what came back.
        assertTrue(missing.getMessage(), missing.getMessage().contains("No function mint"));
    }

    @Test
    public void w34_walletConnectSignSendCancelSyncAndHistory() throws Exception {
        signInEquippedUser();
        long w = newWallet("60");
        // Value, gas and gasPrice are hex quantities; gas and gasPrice are later read back from
        // history.
        String tx = "{\"to\":\"" + TO + "\",\"value\":\"0x16345785d8a0000\",\"gas\":\"0x5208\",\"gasPrice\":\"0x3b9aca00\"}";
        String typed = "{\"message\":{\"text\":\"hi\"}}";
        String plain = out(cb -> wallets().signMessage(w, "wc", PIN, NONE, cb));
        // Eight code pairs: 0–1 for message signing, 2–3 for transactions, 4–5 for typed data, 6–7
        // for cancels.
        String[][] s = {smsCode(), smsCode(), smsCode(), smsCode(), smsCode(), smsCode(), smsCode(), smsCode()};
        // WalletConnect message signing must match the plain signMessage result for the same text.
        assertEquals(plain, same(cb -> wallets().walletConnectSignMessage(w, "wc", PIN, NONE, cb),
                cb -> wallets().walletConnectSignMessage(w, "wc", secret(PIN), NONE, cb),
                cb -> wallets().walletConnectSignMessageBio(act(), TITLE, CANCEL, w, "wc", PIN, NONE, cb),
                cb -> wallets().walletConnectSignMessageBio(act(), TITLE, CANCEL, w, "wc", secret(PIN), NONE, cb),
                cb -> wallets().walletConnectSignMessageSms(s[0][0], s[0][1], w, "wc", PIN, NONE, cb),
                cb -> wallets().walletConnectSignMessageSms(s[1][0], s[1][1], w, "wc", secret(PIN), NONE, cb)));
        String signedTx = same(cb -> wallets().walletConnectSignTransaction(w, tx, PIN, cb),
                cb -> wallets().walletConnectSignTransaction(w, tx, secret(PIN), cb),
                cb -> wallets().walletConnectSignTransactionBio(act(), TITLE, CANCEL, w, tx, PIN, cb),
                cb -> wallets().walletConnectSignTransactionBio(act(), TITLE, CANCEL, w, tx, secret(PIN), cb),
                cb -> wallets().walletConnectSignTransactionSms(s[2][0], s[2][1], w, tx, PIN, cb),
                cb -> wallets().walletConnectSignTransactionSms(s[3][0], s[3][1], w, tx, secret(PIN), cb));
        // The signed transaction is the hex of the JSON's UTF-8 bytes followed by 64 hex digits.
        assertTrue(signedTx.matches("0x" + HexFormat.of().formatHex(tx.getBytes(StandardCharsets.UTF_8)) + "[0-9a-f]{64}"));
        String signedTyped = same(cb -> wallets().walletConnectSignTypedData(w, typed, PIN, cb),
                cb -> wallets().walletConnectSignTypedData(w, typed, secret(PIN), cb),
                cb -> wallets().walletConnectSignTypedDataBio(act(), TITLE, CANCEL, w, typed, PIN, cb),
                cb -> wallets().walletConnectSignTypedDataBio(act(), TITLE, CANCEL, w, typed, secret(PIN), cb),
                cb -> wallets().walletConnectSignTypedDataSms(s[4][0], s[4][1], w, typed, PIN, cb),
                cb -> wallets().walletConnectSignTypedDataSms(s[5][0], s[5][1], w, typed, secret(PIN), cb));
        assertTrue(signedTyped.matches("0x[0-9a-f]{64}"));
        // The 2 ms sleeps on both sides of mid keep the 18 signing entries strictly before it and
        // the later send and cancels strictly after, even on a coarse clock.
        Thread.sleep(2);
        long mid = System.currentTimeMillis();
        Thread.sleep(2);

        SendSignedTxResult sent = await(cb -> wallets().walletConnectSendSignedTransaction(w, signedTx, cb));
        assertEquals("0x" + sha256(signedTx.substring(2)), sent.txid);
        // Each cancel replaces the one before, at 1.5 times its fee.
        String pending = sent.txid;
        // Starting fee; after each cancel it is multiplied by 1.5: 0.00105 gives 0.001575, then
        // 0.0023625, and so on.
        BigDecimal fee = new BigDecimal("0.00105");
        for (Function<String, Consumer<Callback>> form : List.<Function<String, Consumer<Callback>>>of(
                id -> cb -> wallets().cancelWalletConnectTransaction(w, id, "0x", PIN, cb),
                id -> cb -> wallets().cancelWalletConnectTransaction(w, id, "0x", secret(PIN), cb),
                id -> cb -> wallets().cancelWalletConnectTransactionBio(act(), TITLE, CANCEL, w, id, "0x", PIN, cb),
                id -> cb -> wallets().cancelWalletConnectTransactionBio(act(), TITLE, CANCEL, w, id, "0x", secret(PIN), cb),
                id -> cb -> wallets().cancelWalletConnectTransactionSms(s[6][0], s[6][1], w, id, "0x", PIN, cb),
                id -> cb -> wallets().cancelWalletConnectTransactionSms(s[7][0], s[7][1], w, id, "0x", secret(PIN), cb))) {
            CreateTransactionResult cancel = (CreateTransactionResult) run(form.apply(pending));
            fee = fee.multiply(new BigDecimal("1.5"));
            // stripTrailingZeros and toPlainString make the expected text match the fee string
            // without exponent or padding zeros.
            assertEquals(fee.stripTrailingZeros().toPlainString(), cancel.realFee);
            assertTrue(info(w, pending).replaced);
            // The next cancel targets the transaction just created, so the six cancels form a
            // chain of replacements.
            pending = cancel.txid;
        }

        // Only the wallet used with WalletConnect is listed by the sync.
        assertArrayEquals(new long[]{w}, ((WalletConnectSyncResult) await(cb -> wallets().walletConnectSync(cb))).walletIds);
        GetApiHistoryResult all = await(cb -> wallets().getWalletConnectApiHistory(w, 0, 100, cb));
        ApiHistoryItem newest = all.apiHistoryItems[0];
        // 25 = 18 signings + 1 send + 6 cancels; newest first, the last cancel is still WAITING.
        assertEquals(List.of(25L, "cancelTransaction", pending, ApiHistoryItem.Status.WAITING.ordinal()),
                List.of(all.total, newest.apiName, newest.txid, newest.status));
        ApiHistoryItem send = history(w, 0, 10, Map.of("api_name", "eth_sendRawTransaction")).apiHistoryItems[0];
        // The replaced send is DROPPED and keeps the gas values from the transaction JSON.
        assertEquals(List.of(sent.txid, ApiHistoryItem.Status.DROPPED.ordinal(), "0x3b9aca00", "0x5208"),
                List.of(send.txid, send.status, send.gasPrice, send.gasLimit));
        // Entries before mid are the 18 signings; start 2 and count 3 returns a three-item page.
        GetApiHistoryResult signs = history(w, 2, 3, Map.of("end_time", mid));
        assertEquals(List.of(18L, 2, 3), List.of(signs.total, signs.start, signs.apiHistoryItems.length));
        // From mid on there are 7 entries: the send and six cancels.
        assertEquals(7, history(w, 0, 100, Map.of("start_time", mid)).total);
    }

    @Test
    public void tenderAndApiHistoryOptionsOfTheWrongTypeAreIgnored() {
        signInNewUser(PIN);
        // far is about 9×10^15 ms, far beyond any recorded time, so a correctly typed start_time
        // filters out everything.
        long w = newWallet("60"), other = newWallet("60"), far = 9_000_000_000_000_000L;
        await(cb -> wallets().addTenderTransaction("USD", w, "10", cb));
        await(cb -> wallets().getTenderTransactionUuid(w, cb));
        await(cb -> wallets().walletConnectSignMessage(w, "wc", PIN, NONE, cb));
        await(cb -> wallets().walletConnectSignTypedData(w, "{\"message\":{}}", PIN, cb));

        // Every option here has the wrong Java type (primitive long[], double, int), so none
        // filters, and both tenders count.
        assertEquals(2, tenders(null, 0, 10, Map.of("wallet_ids", new long[]{other}, "start_time", 9e15, "end_time", 0,
                "out_method", 60, "tender_name", 7)).total);
        // Each option with the right type, applied alone, filters to zero; the key names the
        // failing option.
        Map.<String, Object>of("wallet_ids", new Long[]{other}, "start_time", far, "end_time", 0L, "out_method", "BTC", "tender_name", "none")
                .forEach((key, value) -> assertEquals(key, 0, tenders(null, 0, 10, Map.of(key, value)).total));

        // A StringBuilder name, a double and an int are ignored, leaving both WalletConnect
        // signings.
        assertEquals(2, history(w, 0, 10, Map.of("api_name", new StringBuilder("personal_sign"), "start_time", 9e15, "end_time", 0)).total);
        // "eth_sign" matches neither recorded call, and the correctly typed times exclude both.
        Map.<String, Object>of("api_name", "eth_sign", "start_time", far, "end_time", 0L)
                .forEach((key, value) -> assertEquals(key, 0, history(w, 0, 10, Map.of(key, value)).total));
    }

    // Sets prompted as a side effect; callers pass act() inside their lambdas, so the flag is set
    // only when run() invokes the call.
    private static FragmentActivity act() {
        prompted = true;
        // setup() takes the activity through create, start and resume, so it can host the prompt.
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private static void sensor(boolean present) {
        // Switches the shadow BiometricManager's canAuthenticate answer, which the biometrics-type
        // and key-registration calls then see.
        BiometricManager manager = RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class);
        ((ShadowBiometricManager) Shadow.extract(manager)).setCanAuthenticate(present);
    }

    /** Runs a call to its result; a call given act() gets its biometric prompt passed. */
    private static Object run(Consumer<Callback> call) {
        // Cleared first so a flag left by an earlier call does not make run() wait for a prompt
        // that never opens.
        prompted = false;
        return await(cb -> {
            call.accept(cb);
            if (prompted) {
                // The prompt opens asynchronously, so the looper runs until the shadow reports a
                // current prompt, which is then approved.
                idleUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            }
        });
    }

    private static String out(Consumer<Callback> call) {
        Object result = run(call);
        // Other result types fail with ClassCastException.
        return result instanceof SignMessageResult m ? m.signedMessage : ((SignedRawTxResult) result).signedTx;
    }

    @SafeVarargs
    private static String same(Consumer<Callback>... forms) {
        String first = out(forms[0]);
        for (int i = 1; i < forms.length; i++) {
            assertEquals(first, out(forms[i]));
        }
        return first;
    }

    private static Error promptError(int code, String text) {
        // Same flow as run(), but the prompt is failed with the given error code and text, and the
        // resulting Error is returned.
        return awaitError(cb -> {
            wallets().getSignedActionToken(act(), TITLE, CANCEL, cb);
            idleUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(code, text);
        });
    }

    private static GetTransactionInfoResult info(long w, String txid) {
        return await(cb -> wallets().getTransactionInfo(w, txid, cb));
    }

    private static GetTenderTransactionsResult tenders(String in, int start, int count, Map<String, Object> options) {
        return await(cb -> wallets().getTenderTransactions(in, start, count, options, cb));
    }

    private static GetApiHistoryResult history(long w, int start, int count, Map<String, Object> options) {
        return await(cb -> wallets().getWalletConnectApiHistory(w, start, count, options, cb));
    }

    private static String word(String hex) {
        // Left-pads with zeros to a 64-digit word: 40 address digits get 24 zeros. Input longer
        // than 64 gives a negative repeat count, which throws.
        return "0".repeat(64 - hex.length()) + hex;
    }

    private static String sha256(String text) throws Exception {
        // Hashes the string's UTF-8 bytes and returns lowercase hex, matching the txids and read
        // outputs checked above.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
}
