/*
 * Exercises the wallet API end to end against the test backend: each test signs in a fresh user or
 * the shared equipped one, creates wallets, moves funds between them with send, and checks what
 * getWallet, getHistory and the other queries report back. The private helpers at the bottom wrap
 * the common reads, build option and filter maps from alternating key-value arguments, and pass
 * the biometric prompt for *Bio calls. Several tests walk every overload of a call in turn and
 * then match the results against history, which lists newest first, so the order of calls within a
 * test matters.
 */
package com.syverio.wallet.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.syverio.wallet.service.api.Callback;
import com.syverio.wallet.service.api.Error;
import com.syverio.wallet.service.auth.PinSecret;
import com.syverio.wallet.service.wallet.Balance;
import com.syverio.wallet.service.wallet.BalanceAddress;
import com.syverio.wallet.service.wallet.Currency;
import com.syverio.wallet.service.wallet.EosResourceTransactionType;
import com.syverio.wallet.service.wallet.MarketInfo;
import com.syverio.wallet.service.wallet.Transaction;
import com.syverio.wallet.service.wallet.Wallet;
import com.syverio.wallet.service.wallet.results.CreateTransactionResult;
import com.syverio.wallet.service.wallet.results.CreateWalletResult;
import com.syverio.wallet.service.wallet.results.EstimateTransactionResult;
import com.syverio.wallet.service.wallet.results.GetBalancesResult;
import com.syverio.wallet.service.wallet.results.GetCurrenciesResult;
import com.syverio.wallet.service.wallet.results.GetCurrencyPriceResult;
import com.syverio.wallet.service.wallet.results.GetHistoryResult;
import com.syverio.wallet.service.wallet.results.GetMarketInfosResult;
import com.syverio.wallet.service.wallet.results.GetNonceResult;
import com.syverio.wallet.service.wallet.results.GetTransactionFeeResult;
import com.syverio.wallet.service.wallet.results.GetTransactionInfoResult;
import com.syverio.wallet.service.wallet.results.GetTransactionsInfoResult;
import com.syverio.wallet.service.wallet.results.GetWalletResult;
import com.syverio.wallet.service.wallet.results.GetWalletUsageResult;
import com.syverio.wallet.service.wallet.results.GetWalletsResult;
import com.syverio.wallet.service.wallet.results.ReplaceTransactionResult;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

@SuppressWarnings({"unchecked", "rawtypes"})
public class WalletJobsTest extends SdkTestBase {
    // Token address used both to find the token's Currency entry and inside price keys of the form
    // "60#<address>#<fiat>".
    private static final String USDT = "0xdac17f958d2ee523a2206206994597c13d831ec7";

    @Test
    public void w1_createWalletWithParentAndRelayer() {
        signInNewUser(PIN);
        // answers, not await, so the error is only collected; the awaits that follow idle the
        // looper and deliver it before the check at the end.
        List<Object> nullPinAnswers = answers(cb -> wallets().createWallet(0, "60", 0, "", (PinSecret) null, null, cb));
        long eth = newWallet("60");
        CreateWalletResult btc = await(cb -> wallets().createWallet(0, "BTC", 0, "", secret(PIN), null, cb));
        // Passing the ETH wallet as parent yields a mapped wallet.
        CreateWalletResult mapped = await(cb -> wallets().createWallet(0, "60", eth, "", PIN, new HashMap<>(), cb));
        // The relayer option wins over the parent: the wallet comes back as RELAYER_WALLET with
        // parentWalletId 0.
        CreateWalletResult relayer = await(cb -> wallets().createWallet(0, "ETH", eth, "", PIN, Map.of("relayer", "True"), cb));
        // A PIN other than the one set up is refused with 10003.
        assertEquals(10003, awaitError(cb -> wallets().createWallet(0, "60", 0, "", "135799", new HashMap<>(), cb)).getCode());

        Map<Long, Wallet> byId = new HashMap<>();
        for (Wallet w : ((GetWalletsResult) await(cb -> wallets().getWallets(cb))).wallets) {
            byId.put(w.walletId, w);
        }
        // Exact set: the null-PIN and wrong-PIN calls created no wallets.
        assertEquals(Set.of(eth, btc.walletId, mapped.walletId, relayer.walletId), byId.keySet());
        assertEquals("ETH", byId.get(eth).currencySymbol);
        assertEquals(Wallet.Type.REGULAR, byId.get(eth).type);
        // Created by symbol "BTC", the wallet reports coin type 0.
        assertEquals(0, byId.get(btc.walletId).currency);
        assertEquals("BTC", byId.get(btc.walletId).currencySymbol);
        assertEquals(Wallet.Type.MAPPED_WALLET, byId.get(mapped.walletId).type);
        assertEquals(eth, byId.get(mapped.walletId).parentWalletId);
        assertEquals(Wallet.Type.RELAYER_WALLET, byId.get(relayer.walletId).type);
        assertEquals(0, byId.get(relayer.walletId).parentWalletId);
        // A null PIN secret is reported once and nothing is sent.
        assertEquals(1, nullPinAnswers.size());
        assertEquals(-5, ((Error) nullPinAnswers.get(0)).getCode());
    }

    @Test
    public void w2_listWallets() {
        signInNewUser(PIN);
        newWallet("60");
        // A second new user takes over the session, so the wallet made above is not listed.
        signInNewUser(PIN);
        assertEquals(0, ((GetWalletsResult) await(cb -> wallets().getWallets(cb))).wallets.length);
        long ltc = newWallet("LTC");
        long eth = newWallet("60");
        Wallet[] list = ((GetWalletsResult) await(cb -> wallets().getWallets(cb))).wallets;
        assertEquals(2, list.length);
        // Listed in creation order; the default name is the symbol, "wallet" and the id.
        assertEquals(ltc, list[0].walletId);
        assertEquals(2, list[0].currency);
        assertEquals("LTC wallet " + ltc, list[0].name);
        assertEquals(eth, list[1].walletId);
        assertEquals("ETH", list[1].currencySymbol);
        assertTrue(list[1].address.matches("0x[0-9a-f]{40}"));
    }

    @Test
    public void w3_getOneWallet() {
        signInNewUser(PIN);
        long parent = newWallet("60");
        CreateWalletResult child = await(cb -> wallets().createWallet(0, "60", parent, "", PIN, new HashMap<>(), cb));
        // Index 1 is the child, created after its parent.
        Wallet listed = ((GetWalletsResult) await(cb -> wallets().getWallets(cb))).wallets[1];
        Wallet w = wallet(child.walletId);
        assertEquals(child.walletId, w.walletId);
        assertEquals(60, w.currency);
        assertEquals("ETH", w.currencySymbol);
        assertEquals("", w.tokenAddress);
        assertEquals(parent, w.parentWalletId);
        assertEquals(Wallet.Type.MAPPED_WALLET, w.type);
        assertEquals("ETH wallet " + child.walletId, w.name);
        assertEquals(listed.address, w.address);
    }

    @Test
    public void w4_renameWallet() {
        signInNewUser(PIN);
        long id = newWallet("60");
        await(cb -> wallets().renameWallet(id, "Holiday fund", cb));
        assertEquals("Holiday fund", wallet(id).name);
    }

    @Test
    public void w5_walletUsage() {
        signInNewUser(PIN);
        long a = newWallet("60");
        long b = newWallet("60");
        GetWalletUsageResult before = await(cb -> wallets().getWalletUsage(a, cb));
        assertEquals("8", before.dailyTransactionAmountQuota);
        assertEquals("0", before.dailyTransactionAmountUsage);
        send(a, b, "rent", "1.5");
        GetWalletUsageResult after = await(cb -> wallets().getWalletUsage(a, cb));
        assertEquals("8", after.dailyTransactionAmountQuota);
        // The quota stays "8"; only usage moves, by the 1.5 sent.
        assertEquals("1.5", after.dailyTransactionAmountUsage);
    }

    @Test
    public void w6_currenciesPreferCustomSymbolAndName() {
        signInNewUser(PIN);
        List<Currency> all = Arrays.asList(((GetCurrenciesResult) await(cb -> wallets().getCurrencies(cb))).currencies);
        assertEquals(6, all.size());
        // The probe sets only coin type and token address, so the lookup depends on Currency
        // equality matching those; with no match indexOf gives -1 and get throws.
        Currency usdt = all.get(all.indexOf(new Currency(60, USDT, "", "", 0, "")));
        // The token's custom symbol and display name are reported instead of plain ones.
        assertEquals("USDT-ERC20", usdt.symbol);
        assertEquals("Tether (ERC20)", usdt.displayName);
        assertEquals("6", usdt.tokenDecimals);
        assertEquals(1, usdt.tokenVersion);
        Currency eth = all.get(all.indexOf(new Currency(60, "", "", "", 0, "")));
        assertEquals("ETH", eth.symbol);
        assertEquals("Ethereum", eth.displayName);
        assertEquals("18", eth.tokenDecimals);
    }

    @Test
    public void w7_currencyPricesBothFormsWithRateFallback() {
        signInNewUser(PIN);
        Wallet eth = wallet(newWallet("60"));
        // Rates are keyed by target fiat, then "USD", giving the factor applied to a USD price.
        Map<String, Map<String, Double>> rates = Map.of("EUR", Map.of("USD", 0.33333), "GBP", Map.of("USD", 0.78917));
        GetCurrencyPriceResult byWallet = await(cb -> wallets().getCurrencyPrice(new Wallet[]{eth},
                new String[]{"USD", "TWD", "EUR", "GBP", "JPY"}, rates, cb));
        // Worked: ETH is 2300.25 USD; EUR is 2300.25 × 0.33333 ≈ 766.7423 and GBP 2300.25 ×
        // 0.78917 ≈ 1815.2883, rounded to four places; TWD 72457.875 is 2300.25 × 31.5 with no
        // caller rate; JPY, with no rate, is 0.0. Keys are coin type, "#", token address (empty
        // for ETH), "#", fiat.
        assertEquals(Map.of("60##USD", 2300.25, "60##TWD", 72457.875, "60##EUR", 766.7423, "60##GBP", 1815.2883, "60##JPY", 0.0),
                byWallet.currencyPrice);

        Currency[] coins = {new Currency(0, "", "BTC", "Bitcoin", 0, "8"), new Currency(60, USDT, "USDT", "Tether", 1, "6")};
        // Currency values instead of wallets; with null rates, EUR falls to 0.0 for both coins.
        GetCurrencyPriceResult byCurrency = await(cb -> wallets().getCurrencyPrice(coins, new String[]{"USD", "EUR"}, null, cb));
        assertEquals(Map.of("0##USD", 43000.5, "0##EUR", 0.0, "60#" + USDT + "#USD", 1.0, "60#" + USDT + "#EUR", 0.0),
                byCurrency.currencyPrice);
    }

    @Test
    public void w8_marketInfos() {
        signInNewUser(PIN);
        MarketInfo[] infos = ((GetMarketInfosResult) await(cb -> wallets().getMarketInfos(cb))).marketInfos;
        assertEquals(6, infos.length);
        // Of the six, BTC comes first and USDT last, at index 5.
        MarketInfo btc = infos[0];
        assertEquals("Bitcoin", btc.currency);
        assertEquals("BTC", btc.symbol);
        assertEquals("43000.5", btc.price);
        assertEquals("+2.10", btc.trend);
        assertEquals("842000000000", btc.capitalization);
        assertEquals("69.03", btc.dominance);
        // queryDate is in seconds, so now is divided by 1000 and must be within a minute.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - btc.queryDate) < 60);
        assertEquals("USDT", infos[5].symbol);
    }

    @Test
    public void w9_balances() {
        signInNewUser(PIN);
        long a = newWallet("60");
        long b = newWallet("60");
        send(a, b, "", "1");
        Map<Integer, BalanceAddress> asked = new LinkedHashMap<>();
        for (long id : new long[]{a, b}) {
            Wallet w = wallet(id);
            BalanceAddress address = new BalanceAddress();
            address.currency = w.currency;
            address.tokenAddress = w.tokenAddress;
            address.address = w.address;
            // Keyed by the wallet id narrowed to int; the result map is read back with the same
            // keys.
            asked.put((int) id, address);
        }
        GetBalancesResult result = await(cb -> wallets().getBalances(asked, cb));
        Balance from = result.balances.get((int) a);
        Balance to = result.balances.get((int) b);
        // Worked: the sender's 10 with -1 unconfirmed leaves 9 available; the receiver's +1 is
        // unconfirmed, so its available stays 10.
        assertEquals("10", from.balance);
        assertEquals("-1", from.unconfirmedBalance);
        assertEquals("9", from.availableBalance);
        assertEquals("10", to.balance);
        assertEquals("1", to.unconfirmedBalance);
        assertEquals("10", to.availableBalance);
    }

    @Test
    public void w10_historyWithFilters() throws InterruptedException {
        signInNewUser(PIN);
        long a = newWallet("60");
        long b = newWallet("60");
        String t1 = send(a, b, "first", "0.1");
        // Gives t2 a later timestamp than t1, so end_time t2Time - 1 below can keep t1 and drop
        // t2.
        Thread.sleep(5);
        String t2 = send(a, b, "second", "0.2");
        String t3 = send(b, a, "back", "0.3");
        GetHistoryResult all = history(a);
        // Newest first, so the incoming t3 leads.
        assertEquals(List.of(t3, t2, t1), txids(all));
        assertEquals(Transaction.Direction.IN, all.transactions[0].direction);
        assertEquals("0.3", all.transactions[0].amount);
        assertEquals("second", all.transactions[1].memo);
        assertEquals(List.of(t2, t1), txids(history(a, "direction", Transaction.Direction.OUT)));
        assertEquals(List.of(t3), txids(history(a, "direction", Transaction.Direction.IN)));
        // Only t1 is mined; t2 and t3 are still pending, and success true selects t1 alone.
        assertEquals(List.of(t3, t2), txids(history(a, "pending", true)));
        assertEquals(List.of(t1), txids(history(a, "pending", false)));
        assertEquals(List.of(t1), txids(history(a, "success", true)));
        long t2Time = all.transactions[1].timestamp;
        // start_time is inclusive: t2's own time keeps t2 and the later t3.
        assertEquals(List.of(t3, t2), txids(history(a, "start_time", t2Time)));
        assertEquals(List.of(t1), txids(history(a, "end_time", t2Time - 1)));
        // With both paging arguments 1, the newest entry is skipped and only t2 returned, while
        // total still counts all 3.
        GetHistoryResult page = await(cb -> wallets().getHistory(a, null, null, 1, 1, cb));
        assertEquals(1, page.start);
        assertEquals(3, page.total);
        assertEquals(List.of(t2), txids(page));
    }

    @Test
    public void w11_transactionInfoOneAndMany() {
        signInNewUser(PIN);
        long a = newWallet("60");
        long b = newWallet("60");
        String t1 = send(a, b, "", "0.1");
        String t2 = send(a, b, "", "0.2");
        GetTransactionInfoResult mined = await(cb -> wallets().getTransactionInfo(a, t1, cb));
        assertTrue(mined.success);
        // The first send is mined: result 1 and at least one confirmation.
        assertEquals(1, mined.result);
        assertTrue(mined.blockNumber > 0 && mined.confirmBlocks >= 1);
        assertEquals("0.1", mined.amount);
        assertEquals(wallet(a).address, mined.from);
        assertEquals(wallet(b).address, mined.to);
        // Equals the medium fee level seen in w12_feeLevels.
        assertEquals("0.00105", mined.fee);
        // Nonces count the wallet's sends from 0, so t1 has 0 and t2 has 1.
        assertEquals(0, mined.nonce);

        // The unknown "0xfeed" is left out of the map instead of failing the call.
        GetTransactionsInfoResult many = await(cb -> wallets().getTransactionsInfo(a, new String[]{t1, t2, "0xfeed"}, cb));
        assertEquals(Set.of(t1, t2), many.transactionsInfo.keySet());
        GetTransactionInfoResult pending = many.transactionsInfo.get(t2);
        assertFalse(pending.success);
        assertEquals(0, pending.result);
        // Still pending, so it can be replaced by a cancel or a fee raise.
        assertTrue(pending.replaceable);
        assertEquals("0.2", pending.amount);
        assertEquals(1, pending.nonce);
        assertTrue(many.transactionsInfo.get(t1).success);
    }

    @Test
    public void w12_feeLevels() {
        signInNewUser(PIN);
        long eth = newWallet("60");
        long btc = newWallet("0");
        GetTransactionFeeResult fees = await(cb -> wallets().getTransactionFee(eth, cb));
        // High is twice medium (0.00105 × 2); low is 0.00042.
        assertEquals("0.0021", fees.high.amount);
        assertEquals("0.00105", fees.medium.amount);
        assertEquals("0.00042", fees.low.amount);
        assertEquals("Fast, about 1 minute", fees.high.description);
        assertEquals("Normal, about 5 minutes", fees.medium.description);
        assertEquals("Slow, about 30 minutes", fees.low.description);
        // ETH and BTC wallets get separate fee tables.
        assertEquals("0.0004", ((GetTransactionFeeResult) await(cb -> wallets().getTransactionFee(btc, cb))).high.amount);
    }

    @Test
    public void w13_estimateBothForms() {
        signInNewUser(PIN);
        long a = newWallet("60");
        String to = wallet(newWallet("60")).address;
        // With the extra 100, the blockchain fee matches the high level 0.0021; without it, below,
        // the medium 0.00105. The platform fee is 0.002, a tenth of a percent of 2, either way.
        EstimateTransactionResult withRate = await(cb -> wallets().estimateTransaction(a, to, "ETH", "2", 100, cb));
        assertEquals("2", withRate.tranasctionAmout);
        assertEquals("0.0021", withRate.blockchainFee);
        assertEquals("0.002", withRate.platformFee);
        EstimateTransactionResult plain = await(cb -> wallets().estimateTransaction(a, to, "ETH", "2", cb));
        assertEquals("2", plain.tranasctionAmout);
        assertEquals("0.00105", plain.blockchainFee);
        assertEquals("0.002", plain.platformFee);
    }

    @Test
    public void w14_nonce() {
        signInNewUser(PIN);
        long a = newWallet("60");
        long b = newWallet("60");
        assertEquals(0, ((GetNonceResult) await(cb -> wallets().getNonce(a, cb))).nonce);
        send(a, b, "", "0.1");
        send(a, b, "", "0.1");
        // Two sends move a's nonce to 2; receiving leaves b at 0.
        assertEquals(2, ((GetNonceResult) await(cb -> wallets().getNonce(a, cb))).nonce);
        assertEquals(0, ((GetNonceResult) await(cb -> wallets().getNonce(b, cb))).nonce);
    }

    @Test
    public void w15_createTransactionAllForms() {
        // The equipped user has the biometric key and verified phone that the *Bio and *Sms forms
        // need.
        signInEquippedUser();
        long a = newWallet("60");
        String to = wallet(newWallet("60")).address;
        // token_id below is accepted only for a token id registered to the wallet first.
        await(cb -> wallets().registerTokenIds(a, new String[]{"nft-7"}, cb));
        List<Object> sent = new ArrayList<>();
        sent.add(await(cb -> wallets().createTransaction(a, to, "pin", "0.1", "ETH", PIN, cb)));
        // The memo in the options map, "extra", replaces the memo argument.
        sent.add(await(cb -> wallets().createTransaction(a, to, "pin+map", "0.1", "ETH", PIN, options("memo", "extra"), cb)));
        sent.add(await(cb -> wallets().createTransaction(a, to, "secret", "0.1", "ETH", secret(PIN), options("token_id", "nft-7"), cb)));
        sent.add(awaitBio((act, cb) -> wallets().createTransactionBio(act, "Send", "Back", a, to, "bio only", "0.1", "ETH",
                new HashMap<>(), cb)));
        // Each *Sms call uses up a code, so a second smsCode is fetched below.
        String[] sms = smsCode();
        sent.add(await(cb -> wallets().createTransactionSms(sms[0], sms[1], a, to, "sms only", "0.1", "ETH", new HashMap<>(), cb)));
        // The forms that follow send without a PIN, relying on this secure token.
        await(cb -> wallets().requestSecureToken(PIN, cb));
        sent.add(await(cb -> wallets().createTransaction(a, to, "secure", "0.1", "ETH", cb)));
        sent.add(await(cb -> wallets().createTransaction(a, to, "secure+map", "0.1", "ETH", new HashMap<>(), cb)));
        sent.add(awaitBio((act, cb) -> wallets().createTransactionBio(act, "Send", "Back", a, to, "bio", "0.1", "ETH",
                secret(PIN), new HashMap<>(), cb)));
        String[] sms2 = smsCode();
        sent.add(await(cb -> wallets().createTransactionSms(sms2[0], sms2[1], a, to, "sms", "0.1", "ETH", PIN, new HashMap<>(), cb)));

        List<String> memos = List.of("pin", "extra", "secret", "bio only", "sms only", "secure", "secure+map", "bio", "sms");
        Transaction[] out = history(a, "direction", Transaction.Direction.OUT).transactions;
        assertEquals(memos.size(), out.length);
        for (int i = 0; i < out.length; i++) {
            // History is newest first, so walking back from the end matches the order of sent.
            Transaction t = out[out.length - 1 - i];
            assertEquals(((CreateTransactionResult) sent.get(i)).txid, t.txid);
            assertEquals(memos.get(i), t.memo);
            // Only the third send, index 2, carried token_id.
            assertEquals(i == 2 ? "nft-7" : "", t.tokenId);
        }

        long eos = newWallet("EOS");
        // Kept to prove the refused request below never reaches the backend.
        Object before = backend.lastRequest();
        // 1023 bytes is refused with 10301 before any request; lastRequest is unchanged and no
        // history entry appears.
        assertEquals(10301, awaitError(cb -> wallets().createTransaction(eos, "", "", "", "EOS", PIN,
                options("eos_transaction_type", EosResourceTransactionType.BUY_RAM, "num_bytes", 1023L), cb)).getCode());
        assertSame(before, backend.lastRequest());
        assertEquals(0, history(eos).total);
        // 2048 bytes is accepted and shows up as a buyram transaction costing 0.037.
        CreateTransactionResult ram = await(cb -> wallets().createTransaction(eos, "", "", "", "EOS", PIN,
                options("eos_transaction_type", EosResourceTransactionType.BUY_RAM, "num_bytes", 2048L), cb));
        Transaction bought = tx(eos, ram.txid);
        assertEquals("buyram 2048 bytes", bought.description);
        assertEquals("0.037", bought.amount);
    }

    @Test
    public void w16_cancelTransactionAllForms() {
        signInEquippedUser();
        long a = newWallet("60");
        long b = newWallet("60");
        // Each cancel below targets the txid returned by the one before, forming a chain from
        // first.
        String first = send(a, b, "to cancel", "0.5");
        ReplaceTransactionResult c1 = await(cb -> wallets().cancelTransaction(a, first, null, PIN, cb));
        ReplaceTransactionResult c2 = await(cb -> wallets().cancelTransaction(a, c1.txid, null, secret(PIN), cb));
        String[] sms = smsCode();
        ReplaceTransactionResult c3 = await(cb -> wallets().cancelTransactionSms(sms[0], sms[1], a, c2.txid, null, PIN, cb));
        ReplaceTransactionResult c4 = awaitBio((act, cb) -> wallets().cancelTransactionBio(act, "Cancel", "Back", a, c3.txid,
                null, secret(PIN), cb));
        String self = wallet(a).address;
        String previous = first;
        // Every cancel reuses the old nonce and sends 0 to the wallet's own address; the old one
        // is marked dropped and replaced by it.
        for (ReplaceTransactionResult c : List.of(c1, c2, c3, c4)) {
            Transaction old = tx(a, previous);
            assertTrue(old.dropped && old.replaced);
            assertEquals(c.txid, old.replaceTxid);
            Transaction cancel = tx(a, c.txid);
            assertEquals("0", cancel.amount);
            assertEquals(self, cancel.toAddress);
            assertEquals(old.nonce, cancel.nonce);
            previous = c.txid;
        }
        // Only the end of the chain is still pending; the receiver sees the original as dropped.
        assertTrue(tx(a, c4.txid).pending);
        assertTrue(tx(b, first).dropped);
    }

    @Test
    public void w17_increaseTransactionFeeAllForms() {
        signInEquippedUser();
        long a = newWallet("60");
        long b = newWallet("60");
        String first = send(a, b, "slow", "0.5");
        ReplaceTransactionResult r1 = await(cb -> wallets().increaseTransactionFee(a, first, null, PIN, cb));
        ReplaceTransactionResult r2 = await(cb -> wallets().increaseTransactionFee(a, r1.txid, null, secret(PIN), cb));
        String[] sms = smsCode();
        ReplaceTransactionResult r3 = await(cb -> wallets().increaseTransactionFeeSms(sms[0], sms[1], a, r2.txid, null, PIN, cb));
        ReplaceTransactionResult r4 = awaitBio((act, cb) -> wallets().increaseTransactionFeeBio(act, "Speed up", "Back", a,
                r3.txid, null, secret(PIN), cb));
        String receiver = wallet(b).address;
        // Worked: each raise multiplies the previous fee by 1.5, starting from the medium 0.00105:
        // 0.001575, 0.0023625, 0.00354375, 0.005315625.
        List<String> fees = List.of("0.001575", "0.0023625", "0.00354375", "0.005315625");
        List<ReplaceTransactionResult> raises = List.of(r1, r2, r3, r4);
        String previous = first;
        for (int i = 0; i < raises.size(); i++) {
            Transaction old = tx(a, previous);
            assertTrue(old.dropped && old.replaced);
            assertEquals(raises.get(i).txid, old.replaceTxid);
            Transaction raised = tx(a, raises.get(i).txid);
            assertEquals("0.5", raised.amount);
            assertEquals(receiver, raised.toAddress);
            assertEquals(fees.get(i), raised.transactionFee);
            previous = raises.get(i).txid;
        }
        // The receiver sees only the latest raise, as an incoming pending transfer of the same
        // 0.5.
        Transaction incoming = tx(b, r4.txid);
        assertEquals(Transaction.Direction.IN, incoming.direction);
        assertTrue(incoming.pending);
        assertEquals("0.5", incoming.amount);
    }

    @Test
    public void priceRule_callersOwnPriceStandsInForAMissingBasePrice() {
        signInNewUser(PIN);
        String token = "0x1111111111111111111111111111111111111111";
        Currency unpriced = new Currency(60, token, "TKN", "Token", 1, "18");
        String key = "60#" + token + "#";
        // The "USD" entry maps the token's key to the caller's own USD price, 0.123456, which is
        // used because the backend has none for it.
        Map<String, Map<String, Double>> rates = Map.of("TWD", Map.of("USD", 31.5), "USD", Map.of(key, 0.123456));
        GetCurrencyPriceResult result = await(cb -> wallets().getCurrencyPrice(new Currency[]{unpriced}, new String[]{"TWD"}, rates, cb));
        // Worked: 0.123456 × 31.5 = 3.888864, rounded to 3.8889; the USD price is returned too,
        // though only TWD was asked.
        assertEquals(Map.of(key + "TWD", 3.8889, key + "USD", 0.123456), result.currencyPrice);
    }

    @Test
    public void createTransactionRule_optionsOfTheWrongTypeAreIgnored() {
        signInNewUser(PIN);
        long a = newWallet("60");
        String to = wallet(newWallet("60")).address;
        await(cb -> wallets().registerTokenIds(a, new String[]{"7"}, cb));
        CreateTransactionResult sent = await(cb -> wallets().createTransaction(a, to, "plain", "0.1", "ETH", PIN,
                options("token_id", 7, "memo", 42), cb));
        Transaction t = tx(a, sent.txid);
        assertEquals("", t.tokenId);
        assertEquals("plain", t.memo);

        long eos = newWallet("EOS");
        String eosTo = wallet(newWallet("EOS")).address;
        // num_bytes as Integer rather than Long counts as missing, so buying RAM fails with 10301.
        assertEquals(10301, awaitError(cb -> wallets().createTransaction(eos, "", "", "", "EOS", PIN,
                options("eos_transaction_type", EosResourceTransactionType.BUY_RAM, "num_bytes", 2048), cb)).getCode());
        CreateTransactionResult transfer = await(cb -> wallets().createTransaction(eos, eosTo, "", "1", "EOS", PIN,
                options("eos_transaction_type", 1, "num_bytes", 2048L), cb));
        Transaction plain = tx(eos, transfer.txid);
        assertEquals("1", plain.amount);
        assertEquals(eosTo, plain.toAddress);
        assertEquals("", plain.description);
    }

    @Test
    public void historyRule_filtersOfTheWrongTypeAreIgnored() {
        signInNewUser(PIN);
        long a = newWallet("60");
        long b = newWallet("60");
        send(a, b, "", "0.1");
        send(a, b, "", "0.2");
        send(b, a, "", "0.3");
        // Each filter has the wrong type (String, String, Integer, Integer, Integer), so none
        // narrows the three results.
        GetHistoryResult all = history(a, "direction", "OUT", "pending", "true", "success", 1,
                "start_time", Integer.MAX_VALUE, "end_time", 0);
        assertEquals(3, all.total);
        // Query parameters of the last request: ignored filters are not sent at all.
        Set<String> sent = backend.lastRequest().getRequestUrl().queryParameterNames();
        for (String filter : List.of("direction", "pending", "success", "start_time", "end_time")) {
            assertFalse(filter, sent.contains(filter));
        }
    }

    private static Wallet wallet(long id) {
        return ((GetWalletResult) await(cb -> wallets().getWallet(id, cb))).wallet;
    }

    private static String send(long from, long to, String memo, String amount) {
        String address = wallet(to).address;
        CreateTransactionResult sent = await(cb -> wallets().createTransaction(from, address, memo, amount, "ETH", PIN, cb));
        return sent.txid;
    }

    private static GetHistoryResult history(long walletId, Object... filters) {
        // Filters go through options, so they must come in key-value pairs.
        return await(cb -> wallets().getHistory(walletId, null, null, 0, 0, options(filters), cb));
    }

    private static List<String> txids(GetHistoryResult history) {
        List<String> ids = new ArrayList<>();
        for (Transaction t : history.transactions) {
            ids.add(t.txid);
        }
        return ids;
    }

    private static Transaction tx(long walletId, String txid) {
        // Looks the transaction up by txid through getHistory and takes the first entry; no match
        // throws ArrayIndexOutOfBoundsException.
        return ((GetHistoryResult) await(cb -> wallets().getHistory(walletId, null, txid, 0, 0, cb))).transactions[0];
    }

    private static Map<String, Object> options(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        // Even positions are String keys and odd positions values; an odd count throws
        // ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    /** Runs a *Bio call and passes the fingerprint prompt it shows. */
    private static <T> T awaitBio(BiConsumer<FragmentActivity, Callback> call) {
        // A set-up FragmentActivity hosts the prompt.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        return await(cb -> {
            call.accept(activity, cb);
            // The prompt appears only once the looper runs, so this waits for it inside the call
            // step; if none shows within 30 seconds, nothing is authenticated and await reports
            // whatever answer came, or times out.
            idleUntil(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
            if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            }
        });
    }
}
