// Part of the wallet backend stand-in (see WalletBackend): the wallets, their transactions, the
// WalletConnect and tender records, and the fixed server data (coins, prices, fee levels, EOS
// figures). Every answer is computed from the request and this state.
package com.syverio.wallet.service.testhost;

import static com.syverio.wallet.service.testhost.WalletBackend.empty;
import static com.syverio.wallet.service.testhost.WalletBackend.hmacHex;
import static com.syverio.wallet.service.testhost.WalletBackend.need;
import static com.syverio.wallet.service.testhost.WalletBackend.obj;
import static com.syverio.wallet.service.testhost.WalletBackend.sha256Hex;
import static com.syverio.wallet.service.testhost.WalletBackend.str;
import static com.syverio.wallet.service.testhost.WalletBackend.sub;
import static com.syverio.wallet.service.testhost.WalletBackend.texts;
import static com.syverio.wallet.service.testhost.WalletBackend.utf8;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syverio.wallet.service.testhost.WalletBackend.Call;
import com.syverio.wallet.service.testhost.WalletBackend.Fail;
import com.syverio.wallet.service.testhost.WalletBackend.User;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

final class WalletLedger {

    /** A coin or token the backend knows: names, price, start balance, daily quota, fee levels. */
    private record Coin(long currency, String token, String symbol, String name, String customSymbol, String customName,
                        String decimals, long version, Double usd, String start, String quota, String[] fees,
                        String trend, String cap) {
    }

    private static final String[] EVM_FEES = {"0.0021", "0.00105", "0.00042"};
    private static final List<Coin> COINS = List.of(
            new Coin(0, "", "BTC", "Bitcoin", "", "", "8", 0, 43000.5, "1", "0.8", new String[]{"0.0004", "0.0002", "0.0001"}, "+2.10", "842000000000"),
            new Coin(60, "", "ETH", "Ethereum", "", "", "18", 0, 2300.25, "10", "8", EVM_FEES, "-0.85", "276000000000"),
            new Coin(2, "", "LTC", "Litecoin", "", "", "8", 0, 70.1, "20", "16", new String[]{"0.002", "0.001", "0.0005"}, "+0.40", "5200000000"),
            new Coin(145, "", "BCH", "Bitcoin Cash", "", "", "8", 0, 240.0, "5", "4", new String[]{"0.0003", "0.0002", "0.0001"}, "+1.05", "4700000000"),
            new Coin(194, "", "EOS", "EOS", "", "", "4", 0, 0.8, "100", "80", new String[]{"0.0003", "0.0002", "0.0001"}, "-1.20", "900000000"),
            new Coin(60, "0xdac17f958d2ee523a2206206994597c13d831ec7", "USDT", "Tether USD", "USDT-ERC20", "Tether (ERC20)",
                    "6", 1, 1.0, "1000", "800", EVM_FEES, "0.00", "91000000000"));
    private static final String[] FEE_NAMES = {"Fast, about 1 minute", "Normal, about 5 minutes", "Slow, about 30 minutes"};
    private static final Map<String, Double> FIAT = Map.of("USD", 1.0, "TWD", 31.5);
    private static final Map<Long, Long> CHAINS = Map.of(1L, 60L);
    private static final String RAM_PRICE = "0.0185"; // EOS per KiB
    private static final long RAM_BASE = 8192, RAM_USAGE = 3050;
    private static final long[] EOS_NET = {120, 999880, 1000000, 10000, 4, 0, 4}; // used, available, max, amount, precision, refund, precision
    private static final long[] EOS_CPU = {450, 199550, 200000, 50000, 4, 0, 4};
    private static final int WAITING = 0, DONE = 2, DROPPED = 3;

    private static final class Wallet {
        long id;
        User owner;
        String name;
        Coin coin;
        long parent;
        int type;
        String address;
        byte[] secret = new byte[32];
        final Map<String, Integer> tokenIds = new LinkedHashMap<>();
        int nonce;
    }

    private static final class Tx {
        long txno;
        Wallet wallet;
        Tx mirror;
        String txid, from, to, amount, fee, tokenId, memo, description, abiMethod, abiArgs, data, replaceTxid;
        long time, block, blockTime, ramBytes;
        boolean out, pending = true, success, dropped, replaced;
        int nonce;
    }

    private record ApiRecord(Wallet wallet, String api, long time, Tx tx, String message, String accessId, long nonce,
                             String gasPrice, String gasLimit) {
    }

    private record Tender(String uuid, Wallet wallet, String in, String inQuantity, String out, String outQuantity,
                          int status, long time) {
    }

    private final WalletBackend backend;
    private final List<Wallet> wallets = new ArrayList<>();
    private final List<Tx> txs = new ArrayList<>();
    private final List<ApiRecord> apiRecords = new ArrayList<>();
    private final List<Tender> tenders = new ArrayList<>();
    private final Map<Long, List<Coin>> contracts = new LinkedHashMap<>();
    private long nextWalletId = 1, nextTxno = 1, height = 7_000_000;

    WalletLedger(WalletBackend backend) {
        this.backend = backend;
    }

    boolean usesWalletConnect(User u) {
        return apiRecords.stream().anyMatch(r -> r.wallet.owner == u);
    }

    JsonObject handle(Call c) {
        JsonObject b = c.body;
        return switch (c.route) {
            case "POST wallets" -> createWallet(c);
            case "GET wallets" -> {
                JsonArray list = new JsonArray();
                wallets.stream().filter(w -> w.owner == c.user()).forEach(w -> list.add(walletJson(w)));
                yield obj("wallets", list);
            }
            case "GET wallets/*" -> walletJson(wallet(c));
            case "PUT wallets/*" -> {
                wallet(c).name = need(b, "name");
                yield new JsonObject();
            }
            case "GET wallets/*/usage" -> obj("daily_transaction_amount_quota", wallet(c).coin.quota,
                    "daily_transaction_amount_usage", fmt(usedToday(wallet(c))));
            case "GET wallets/*/nonce" -> obj("nonce", wallet(c).nonce);
            case "GET wallets/*/fee" -> {
                String[] fees = wallet(c).coin.fees;
                yield obj("high_amount", fees[0], "high_description", FEE_NAMES[0], "medium_amount", fees[1],
                        "medium_description", FEE_NAMES[1], "low_amount", fees[2], "low_description", FEE_NAMES[2]);
            }
            case "POST wallets/*/tokenids" -> {
                Wallet w = wallet(c);
                String[] ids = texts(b, "token_ids");
                if (ids.length == 0 || List.of(ids).contains("")) {
                    throw new Fail(400, 10000, "token_ids must be non-empty");
                }
                for (String id : ids) {
                    w.tokenIds.putIfAbsent(id, 1);
                }
                yield new JsonObject();
            }
            case "GET balances" -> balances(c);
            case "GET currencies" -> {
                JsonArray list = new JsonArray();
                for (Coin coin : coinsOf(c.user())) {
                    list.add(obj("currency", coin.currency, "token_address", coin.token, "symbol", coin.symbol, "name", coin.name,
                            "custom_symbol", coin.customSymbol, "custom_name", coin.customName, "decimals", coin.decimals,
                            "token_version", coin.version));
                }
                yield obj("currencies", list);
            }
            case "POST currencies/contract" -> addContracts(c);
            case "POST currencies/prices" -> prices(c);
            case "GET marketinfos" -> {
                double total = COINS.stream().mapToDouble(coin -> Double.parseDouble(coin.cap)).sum();
                JsonArray list = new JsonArray();
                for (Coin coin : COINS) {
                    list.add(obj("currency", coin.name, "symbol", coin.symbol, "price", fmt(BigDecimal.valueOf(coin.usd)),
                            "trend", coin.trend, "capitalization", coin.cap,
                            "dominance", String.format(java.util.Locale.ROOT, "%.2f", 100 * Double.parseDouble(coin.cap) / total),
                            "query_date", System.currentTimeMillis() / 1000));
                }
                yield obj("market_infos", list);
            }
            case "GET wallets/*/transactions" -> history(c);
            case "POST wallets/*/eos/transactions" -> createTransaction(c);
            case "POST wallets/*/transactions" -> {
                // WalletConnect's cancel: replaces the pending transaction transaction_id.
                Wallet w = wallet(c);
                backend.authorize(c, sub(b, "pin"));
                Tx tx = replace(w, need(b, "transaction_id"), true, str(b, "transaction_data"));
                record(w, "cancelTransaction", tx, null, null);
                yield obj("request_id", UUID.randomUUID().toString(), "txno", tx.txno, "txid", tx.txid,
                        "signed_tx", sign(w, tx.txid.replaceFirst("^0x", "")), "real_fee", tx.fee);
            }
            case "POST wallets/*/transactions/*/replace" -> {
                Wallet w = wallet(c);
                backend.authorize(c, sub(b, "pin"));
                String fee = str(b, "fee");
                if (fee != null && dec(fee).signum() != 0) {
                    throw new Fail(400, 10000, "fee is \"0\" to cancel, or left out to raise the fee");
                }
                Tx tx = replace(w, c.seg[3], fee != null, str(b, "transaction_data"));
                yield obj("request_id", UUID.randomUUID().toString(), "txno", tx.txno, "txid", tx.txid);
            }
            case "POST wallets/*/signedtx" -> sendSigned(wallet(c), need(b, "signed_tx"), false);
            case "POST wallets/*/walletconnect/signedtx" -> sendSigned(wallet(c), need(b, "signed_tx"), true);
            case "POST wallets/*/signrawtx" -> {
                Wallet w = wallet(c);
                backend.authorize(c, sub(b, "pin"));
                String raw = need(b, "raw_tx").replaceFirst("^0x", "");
                if (!raw.matches("([0-9a-fA-F]{2})+")) {
                    throw new Fail(400, 10000, "raw_tx is not hex");
                }
                yield obj("signed_tx", sign(w, raw));
            }
            case "POST wallets/*/signmessage", "POST wallets/*/walletconnect/signmessage" -> {
                Wallet w = wallet(c);
                backend.authorize(c, sub(b, "pin"));
                String message = need(b, "message");
                boolean eip155 = b.has("eip155") && !b.get("eip155").isJsonNull() && b.get("eip155").getAsBoolean();
                // The prefix length here is message.length(), a count of UTF-16 chars, while the
                // Ethereum personal-message format counts the UTF-8 bytes of the message, so the
                // two agree only for ASCII text.
                String text = eip155 ? "\u0019Ethereum Signed Message:\n" + message.length() + message : message;
                String signed = "0x" + hmacHex(w.secret, utf8(text));
                if (c.route.contains("walletconnect")) {
                    record(w, "personal_sign", null, message, null);
                }
                yield obj("signed_message", signed);
            }
            case "POST wallets/*/walletconnect/signtransaction" -> {
                Wallet w = wallet(c);
                checkIds(c);
                backend.authorize(c, sub(b, "pin"));
                JsonObject params = json(need(b, "sign_params"));
                record(w, "eth_signTransaction", null, null, params);
                yield obj("signed_tx", sign(w, WalletBackend.hex(utf8(params.toString()))));
            }
            case "POST wallets/*/walletconnect/signtypeddata" -> {
                Wallet w = wallet(c);
                checkIds(c);
                backend.authorize(c, sub(b, "pin"));
                String typed = json(need(b, "typed_data")).toString();
                record(w, "eth_signTypedData", null, typed, null);
                yield obj("signed_tx", "0x" + hmacHex(w.secret, utf8(typed)));
            }
            case "POST wallets/*/walletconnect/history" -> apiHistory(c);
            case "GET walletconnect/sync" -> {
                JsonArray ids = new JsonArray();
                apiRecords.stream().filter(r -> r.wallet.owner == c.user()).map(r -> r.wallet.id).distinct().forEach(ids::add);
                yield obj("wallet_ids", ids);
            }
            case "POST transactions/estimate" -> {
                Wallet w = wallet(c, b.has("wallet_id") ? b.get("wallet_id").getAsLong() : 0);
                BigDecimal amount = dec(need(b, "amount"));
                long rate = b.has("fee_rate") ? b.get("fee_rate").getAsLong() : 0;
                BigDecimal fee = rate > 0 ? BigDecimal.valueOf(rate).multiply(new BigDecimal(w.coin.decimals.equals("18") ? "0.000021" : "0.0000025"))
                        : new BigDecimal(w.coin.fees[1]);
                yield obj("transaction_amount", fmt(amount), "blockchain_fee", fmt(fee),
                        "platform_fee", fmt(amount.multiply(new BigDecimal("0.001")).setScale(8, RoundingMode.HALF_UP)));
            }
            case "POST transactions/info" -> {
                Wallet w = wallet(c, b.has("wallet_id") ? b.get("wallet_id").getAsLong() : 0);
                Tx tx = find(w, need(b, "txid"));
                if (tx == null) {
                    throw new Fail(404, 10204, "Unknown transaction");
                }
                yield info(tx);
            }
            case "POST transactions/infos" -> {
                Wallet w = wallet(c, b.has("wallet_id") ? b.get("wallet_id").getAsLong() : 0);
                JsonObject map = new JsonObject();
                for (String id : texts(b, "txids")) {
                    Tx tx = find(w, id);
                    if (tx != null) {
                        map.add(tx.txid, info(tx));
                    }
                }
                yield obj("transactions_info", map);
            }
            case "POST transactions/cointype" -> {
                JsonObject tx = json(need(b, "transaction_data"));
                String chain = str(tx, "chainId");
                JsonArray types = new JsonArray();
                Long currency = chain == null ? null : CHAINS.get(chain.startsWith("0x") ? Long.parseLong(chain.substring(2), 16) : Long.parseLong(chain));
                if (currency != null) {
                    String to = str(tx, "to");
                    boolean token = to != null && coinsOf(c.user()).stream().anyMatch(coin -> coin.currency == currency && coin.token.equalsIgnoreCase(to));
                    types.add(obj("currency", currency, "token_address", token ? to.toLowerCase() : ""));
                }
                yield obj("coin_types", types);
            }
            case "POST wallets/*/abi/call" -> {
                Wallet w = wallet(c);
                checkIds(c);
                JsonObject d = abiDetail(b);
                String output = sha256Hex(utf8(str(d, "contract_address").toLowerCase() + str(d, "data").toLowerCase()));
                yield obj("txid", "", "signed_tx", "", "output", "0x" + output);
            }
            case "POST wallets/*/abi/transaction" -> {
                Wallet w = wallet(c);
                checkIds(c);
                backend.authorize(c, sub(b, "pin"));
                JsonObject d = abiDetail(b);
                Tx tx = send(w, str(d, "contract_address"), empty(str(d, "amount")) ? "0" : str(d, "amount"), null, "");
                tx.abiMethod = str(d, "function_name");
                tx.data = str(d, "data");
                yield obj("txid", tx.txid, "signed_tx", sign(w, tx.data.substring(2)), "output", "");
            }
            case "POST wallets/*/abi/function" -> {
                Wallet w = wallet(c);
                backend.authorize(c, sub(b, "pin"));
                JsonObject extra = sub(b, "extra_info");
                String contract = extra == null ? null : str(extra, "contract_address");
                Tx tx = send(w, empty(contract) ? "" : contract, "0", null, "");
                tx.abiMethod = need(b, "function_name");
                tx.abiArgs = extra == null ? "{}" : extra.toString();
                yield obj("txid", tx.txid);
            }
            case "POST wallets/*/tender" -> {
                Wallet w = wallet(c);
                String in = str(b, "in_currency"), quantity = str(b, "in_quantity");
                String outQuantity = null;
                if (!empty(in) || !empty(quantity)) {
                    Double inPrice = priceOf(need(b, "in_currency"), c.user());
                    BigDecimal q = dec(need(b, "in_quantity"));
                    outQuantity = inPrice == null || w.coin.usd == null ? null
                            : fmt(q.multiply(BigDecimal.valueOf(inPrice)).divide(BigDecimal.valueOf(w.coin.usd), 8, RoundingMode.HALF_UP));
                }
                Tender t = new Tender(UUID.randomUUID().toString(), w, in, quantity, w.coin.symbol, outQuantity,
                        empty(in) ? 0 : 1, System.currentTimeMillis());
                tenders.add(t);
                yield obj("uuid", t.uuid);
            }
            case "POST tender/transactions" -> tenders(c);
            case "GET eos/ramprice" -> obj("ram_price", RAM_PRICE);
            case "GET eos/accounts/*/resources" -> {
                String account = eosAccount(c.seg[2], true);
                long ram = RAM_BASE;
                for (Tx tx : txs) {
                    if (tx.out && account.equals(tx.wallet.address) && !tx.dropped) {
                        ram += tx.ramBytes;
                    }
                }
                yield obj("ram_quota", ram, "ram_usage", RAM_USAGE,
                        "net_used", EOS_NET[0], "net_available", EOS_NET[1], "net_max", EOS_NET[2], "net_amount", EOS_NET[3],
                        "net_amount_precision", EOS_NET[4], "net_refund", EOS_NET[5], "net_refund_precision", EOS_NET[6],
                        "cpu_used", EOS_CPU[0], "cpu_available", EOS_CPU[1], "cpu_max", EOS_CPU[2], "cpu_amount", EOS_CPU[3],
                        "cpu_amount_precision", EOS_CPU[4], "cpu_refund", EOS_CPU[5], "cpu_refund_precision", EOS_CPU[6]);
            }
            case "GET eos/accounts/*/validate" -> {
                String name = c.seg[2];
                boolean valid = validEos(name);
                yield obj("valid", valid, "exist", valid && eosExists(name));
            }
            default -> throw new Fail(404, 404, "No such endpoint: " + c.route);
        };
    }

    // ---- Wallets

    private JsonObject createWallet(Call c) {
        JsonObject b = c.body;
        checkUser(c, b);
        backend.authorize(c, sub(b, "pin"));
        String currency = need(b, "currency");
        String token = empty(str(b, "token_address")) ? "" : str(b, "token_address");
        Coin coin = coinsOf(c.user()).stream()
                .filter(k -> (String.valueOf(k.currency).equals(currency) || k.symbol.equalsIgnoreCase(currency)) && k.token.equalsIgnoreCase(token))
                .findFirst().orElseThrow(() -> new Fail(400, 10201, "Unknown currency " + currency + " " + token));
        int type = b.has("wallet_type") ? b.get("wallet_type").getAsInt() : 0;
        long parent = b.has("parent_wallet_id") ? b.get("parent_wallet_id").getAsLong() : 0;
        if (type != 0 && type != 2 && type != 3 || (type == 2) != (parent != 0)) {
            throw new Fail(400, 10000, "wallet_type " + type + " with parent_wallet_id " + parent);
        }
        if (parent != 0) {
            wallet(c, parent);
        }
        Wallet w = new Wallet();
        w.id = nextWalletId++;
        w.owner = c.user();
        w.coin = coin;
        w.parent = parent;
        w.type = type;
        w.name = coin.symbol + " wallet " + w.id;
        String account = str(b, "account_name");
        String seed = sha256Hex(utf8(w.owner.id + ":" + w.id));
        if (coin.currency == 194) {
            w.address = empty(account) ? eosName(seed) : eosAccount(account, false);
            if (eosExists(w.address)) {
                throw new Fail(400, 10208, "EOS account already taken");
            }
        } else {
            w.address = "0x" + seed.substring(0, 40);
        }
        WalletBackend.RANDOM.nextBytes(w.secret);
        wallets.add(w);
        return obj("request_id", UUID.randomUUID().toString(), "wallet_id", w.id);
    }

    private static JsonObject walletJson(Wallet w) {
        return obj("wallet_id", w.id, "name", w.name, "address", w.address, "currency", w.coin.currency,
                "token_address", w.coin.token, "currency_symbol", w.coin.symbol, "parent_wallet_id", w.parent, "type", w.type);
    }

    private Wallet wallet(Call c) {
        return wallet(c, Long.parseLong(c.seg[1]));
    }

    private Wallet wallet(Call c, long id) {
        return wallets.stream().filter(w -> w.id == id && w.owner == c.user()).findFirst()
                .orElseThrow(() -> new Fail(404, 10202, "Unknown wallet " + id));
    }

    /** user_id and wallet_id in a body, when not 0, must be the session's user and the path's wallet. */
    private static void checkUser(Call c, JsonObject b) {
        long user = b.has("user_id") ? b.get("user_id").getAsLong() : 0;
        if (user != 0 && user != c.user().id) {
            throw new Fail(403, 10000, "user_id " + user + " is not the signed-in user");
        }
    }

    private static void checkIds(Call c) {
        checkUser(c, c.body);
        long wallet = c.body.has("wallet_id") ? c.body.get("wallet_id").getAsLong() : 0;
        if (wallet != Long.parseLong(c.seg[1])) {
            throw new Fail(400, 10000, "wallet_id " + wallet + " is not the wallet of the path");
        }
    }

    private List<Coin> coinsOf(User u) {
        List<Coin> all = new ArrayList<>(COINS);
        all.addAll(contracts.getOrDefault(u.id, List.of()));
        return all;
    }

    private JsonObject addContracts(Call c) {
        backend.authorize(c, sub(c.body, "pin"));
        JsonArray successes = new JsonArray(), failures = new JsonArray();
        JsonElement items = c.body.get("currencies");
        for (JsonElement e : items != null && items.isJsonArray() ? items.getAsJsonArray() : new JsonArray()) {
            JsonObject item = e.getAsJsonObject();
            long currency = item.has("currency") ? item.get("currency").getAsLong() : -1;
            String token = str(item, "token_address");
            Wallet base = wallets.stream().filter(w -> w.owner == c.user() && w.coin.currency == currency && w.coin.token.isEmpty())
                    .findFirst().orElse(null);
            String problem = token == null || !token.matches("0x[0-9a-fA-F]{40}") ? "Invalid token address"
                    : currency != 60 ? "Currency " + currency + " has no contracts"
                    : base == null ? "No wallet of currency " + currency : null;
            if (problem != null) {
                failures.add(obj("currency_item", item, "error_message", problem));
                continue;
            }
            Coin coin = coinsOf(c.user()).stream().filter(k -> k.currency == currency && k.token.equalsIgnoreCase(token)).findFirst().orElse(null);
            if (coin == null) {
                String symbol = "T" + token.substring(2, 6).toUpperCase();
                coin = new Coin(currency, token.toLowerCase(), symbol, "Token " + token.substring(0, 10), "", "", "18", 1, null,
                        "1000", "800", EVM_FEES, "0.00", "0");
                contracts.computeIfAbsent(c.user().id, k -> new ArrayList<>()).add(coin);
            }
            Coin found = coin;
            Wallet existing = wallets.stream().filter(w -> w.owner == c.user() && w.coin == found).findFirst().orElse(null);
            if (existing == null) {
                Wallet w = new Wallet();
                w.id = nextWalletId++;
                w.owner = c.user();
                w.coin = coin;
                w.parent = base.id;
                w.name = coin.symbol + " wallet " + w.id;
                w.address = base.address;
                w.secret = base.secret;
                wallets.add(w);
            }
            successes.add(obj("wallet_id", existing == null ? nextWalletId - 1 : existing.id, "status", existing == null ? 0 : 1));
        }
        return obj("successes", successes, "failures", failures);
    }

    // ---- Balances and prices

    private JsonObject balances(Call c) {
        List<String> ids = c.url.queryParameterValues("wallet_ids"), currencies = c.url.queryParameterValues("currencies");
        List<String> tokens = c.url.queryParameterValues("token_addresses"), addresses = c.url.queryParameterValues("addresses");
        if (ids.size() != currencies.size() || ids.size() != tokens.size() || ids.size() != addresses.size()) {
            throw new Fail(400, 10000, "wallet_ids, currencies, token_addresses and addresses differ in length");
        }
        JsonObject map = new JsonObject();
        for (int i = 0; i < ids.size(); i++) {
            Wallet w = wallet(c, Long.parseLong(ids.get(i)));
            String token = tokens.get(i) == null ? "" : tokens.get(i);
            if (Long.parseLong(currencies.get(i)) != w.coin.currency || !token.equalsIgnoreCase(w.coin.token)
                    || !w.address.equalsIgnoreCase(addresses.get(i))) {
                throw new Fail(400, 10203, "Currency, token address or address does not match wallet " + w.id);
            }
            BigDecimal confirmed = new BigDecimal(w.coin.start), pending = BigDecimal.ZERO;
            for (Tx tx : txs) {
                if (tx.wallet == w && !tx.dropped) {
                    BigDecimal amount = tx.out ? dec(tx.amount).negate() : dec(tx.amount);
                    if (!tx.pending) {
                        confirmed = confirmed.add(amount);
                    } else {
                        pending = pending.add(amount);
                    }
                }
            }
            JsonArray held = new JsonArray(), tokenIds = new JsonArray();
            wallets.stream().filter(t -> t.owner == w.owner && t.address.equals(w.address) && !t.coin.token.isEmpty() && w.coin.token.isEmpty())
                    .forEach(t -> held.add(t.coin.token));
            w.tokenIds.forEach((id, n) -> tokenIds.add(obj("token_id", id, "amount", String.valueOf(n))));
            map.add(ids.get(i), obj("balance", fmt(confirmed), "token_balance", w.coin.token.isEmpty() ? "0" : fmt(confirmed),
                    "unconfirmed_balance", fmt(pending), "tokens", held,
                    "available_balance", fmt(available(w)), "token_id_amounts", tokenIds));
        }
        return obj("balances", map);
    }

    private BigDecimal available(Wallet w) {
        BigDecimal sum = new BigDecimal(w.coin.start);
        for (Tx tx : txs) {
            if (tx.wallet == w && !tx.dropped && (tx.out || !tx.pending)) {
                sum = tx.out ? sum.subtract(dec(tx.amount)) : sum.add(dec(tx.amount));
            }
        }
        return sum;
    }

    private BigDecimal usedToday(Wallet w) {
        long dayStart = LocalDate.now(ZoneOffset.UTC).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
        return txs.stream().filter(tx -> tx.wallet == w && tx.out && !tx.dropped && tx.time >= dayStart)
                .map(tx -> dec(tx.amount)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private JsonObject prices(Call c) {
        JsonArray out = new JsonArray();
        JsonElement infos = c.body.get("crypto_currency_infos");
        for (JsonElement e : infos != null && infos.isJsonArray() ? infos.getAsJsonArray() : new JsonArray()) {
            JsonObject item = e.getAsJsonObject();
            long currency = item.has("crypto_currency") ? item.get("crypto_currency").getAsLong() : -1;
            String token = str(item, "token_address");
            Double usd = coinsOf(c.user()).stream().filter(k -> k.currency == currency && k.token.equalsIgnoreCase(token == null ? "" : token))
                    .map(Coin::usd).findFirst().orElse(null);
            JsonArray prices = new JsonArray();
            JsonElement wanted = item.get("currency_infos");
            for (JsonElement f : wanted != null && wanted.isJsonArray() ? wanted.getAsJsonArray() : new JsonArray()) {
                String fiat = str(f.getAsJsonObject(), "exchange_currency");
                Double rate = fiat == null ? null : FIAT.get(fiat.toUpperCase());
                prices.add(obj("exchange_currency", fiat, "price", usd == null || rate == null ? null : Math.round(usd * rate * 1e4) / 1e4));
            }
            out.add(obj("crypto_currency", currency, "token_address", token, "currency_infos", prices));
        }
        return obj("crypto_currency_infos", out);
    }

    private Double priceOf(String symbol, User u) {
        if (FIAT.containsKey(symbol.toUpperCase())) {
            return 1 / FIAT.get(symbol.toUpperCase());
        }
        return coinsOf(u).stream().filter(k -> k.symbol.equalsIgnoreCase(symbol)).map(Coin::usd).findFirst().orElse(null);
    }

    // ---- Transactions

    private JsonObject createTransaction(Call c) {
        JsonObject b = c.body;
        Wallet w = wallet(c);
        backend.authorize(c, sub(b, "pin"));
        String symbol = str(b, "asset_symbol");
        if (!empty(symbol) && !symbol.equalsIgnoreCase(w.coin.symbol)) {
            throw new Fail(400, 10203, "asset_symbol " + symbol + " is not the wallet's " + w.coin.symbol);
        }
        int eosType = b.has("eos_transaction_type") ? b.get("eos_transaction_type").getAsInt() : 0;
        long bytes = b.has("num_bytes") ? b.get("num_bytes").getAsLong() : 0;
        String amount = str(b, "amount");
        String to = str(b, "to_address");
        if (eosType != 0) {
            if (w.coin.currency != 194 || eosType > 2) {
                throw new Fail(400, 10000, "eos_transaction_type " + eosType + " on a " + w.coin.symbol + " wallet");
            }
            if (bytes < 1024) {
                throw new Fail(400, 10301, "Min RAM operation amount is 1024 bytes");
            }
            // The RAM cost uses one fixed price per KiB, rounded to 4 decimals, so buying 2048
            // bytes always costs 0.0370 EOS. On the EOS chain, RAM is priced by an on-chain
            // market, and the price moves with each purchase or sale.
            BigDecimal cost = new BigDecimal(RAM_PRICE).multiply(BigDecimal.valueOf(bytes)).divide(BigDecimal.valueOf(1024), 4, RoundingMode.HALF_UP);
            amount = eosType == 1 ? fmt(cost) : "0";
            to = empty(to) ? w.address : to;
        } else if (empty(to) || dec(amount == null ? "" : amount).signum() <= 0) {
            throw new Fail(400, 10000, "A transfer needs to_address and a positive amount");
        }
        JsonObject tokenInfo = sub(b, "token_id_info");
        String tokenId = tokenInfo == null || empty(str(tokenInfo, "token_id")) ? null : str(tokenInfo, "token_id");
        if (tokenId != null && w.tokenIds.getOrDefault(tokenId, 0) < 1) {
            throw new Fail(400, 10203, "Token id " + tokenId + " is not held by wallet " + w.id);
        }
        Tx tx = send(w, to, amount, tokenId, empty(str(b, "extra_memo")) ? str(b, "memo") : str(b, "extra_memo"));
        if (eosType != 0) {
            tx.ramBytes = eosType == 1 ? bytes : -bytes;
            tx.description = (eosType == 1 ? "buyram " : "sellram ") + bytes + " bytes";
        }
        if (tokenId != null) {
            w.tokenIds.merge(tokenId, -1, Integer::sum);
        }
        return obj("request_id", UUID.randomUUID().toString(), "txno", tx.txno, "txid", tx.txid, "signed_tx", sign(w, tx.txid.substring(2)),
                "real_fee", tx.fee);
    }

    /**
     * Records an outgoing transaction, pending. Sending confirms the wallet's earlier pending ones
     * (a later nonce is mined after them); a transfer to another wallet of the same coin here
     * shows as incoming there.
     */
    private Tx send(Wallet w, String to, String amount, String tokenId, String memo) {
        BigDecimal value = dec(amount);
        if (value.compareTo(available(w)) > 0) {
            throw new Fail(400, -1, "insufficient fund");
        }
        if (usedToday(w).add(value).compareTo(new BigDecimal(w.coin.quota)) > 0) {
            throw new Fail(400, 10207, "Daily transaction amount quota exceeded");
        }
        for (Tx tx : txs) {
            if (tx.wallet == w && tx.out && tx.pending) {
                height++;
                for (Tx t : tx.mirror == null ? List.of(tx) : List.of(tx, tx.mirror)) {
                    t.pending = false;
                    t.success = true;
                    t.block = height;
                    t.blockTime = System.currentTimeMillis();
                }
            }
        }
        Tx tx = newTx(w, to, fmt(value), w.coin.fees[1], w.nonce++);
        tx.tokenId = tokenId;
        tx.memo = memo;
        Wallet target = wallets.stream().filter(t -> t != w && t.address.equalsIgnoreCase(to) && t.coin.currency == w.coin.currency
                && t.coin.token.equalsIgnoreCase(w.coin.token)).findFirst().orElse(null);
        if (target != null) {
            Tx in = newTx(target, to, tx.amount, tx.fee, tx.nonce);
            in.txid = tx.txid;
            in.from = w.address;
            in.out = false;
            in.tokenId = tokenId;
            in.memo = memo;
            in.mirror = tx;
            tx.mirror = in;
        }
        return tx;
    }

    private Tx newTx(Wallet w, String to, String amount, String fee, int nonce) {
        Tx tx = new Tx();
        tx.txno = nextTxno++;
        tx.wallet = w;
        tx.out = true;
        tx.from = w.address;
        tx.to = to;
        tx.amount = amount;
        tx.fee = fee;
        tx.nonce = nonce;
        tx.time = System.currentTimeMillis();
        tx.txid = "0x" + hmacHex(w.secret, utf8("tx:" + tx.txno));
        txs.add(tx);
        return tx;
    }

    /** Replaces the pending transaction id (a txid or a txno) by a cancel or by a higher fee. */
    private Tx replace(Wallet w, String id, boolean cancel, String data) {
        Tx old = find(w, id);
        if (old == null) {
            throw new Fail(404, 10204, "Unknown transaction " + id);
        }
        if (!old.out || !old.pending || old.dropped) {
            throw new Fail(400, 10205, "Transaction " + id + " is not pending");
        }
        String fee = fmt(dec(old.fee).multiply(new BigDecimal("1.5")));
        Tx tx = newTx(w, cancel ? w.address : old.to, cancel ? "0" : old.amount, fee, old.nonce);
        tx.tokenId = old.tokenId;
        tx.memo = old.memo;
        tx.data = data;
        tx.description = (cancel ? "cancel of " : "fee raise of ") + old.txid;
        for (Tx t : old.mirror == null ? List.of(old) : List.of(old, old.mirror)) {
            t.pending = false;
            t.dropped = true;
            t.replaced = true;
            t.replaceTxid = tx.txid;
        }
        if (!cancel && old.mirror != null) {
            Tx in = newTx(old.mirror.wallet, old.to, old.amount, fee, old.nonce);
            in.txid = tx.txid;
            in.from = w.address;
            in.out = false;
            in.mirror = tx;
            tx.mirror = in;
        }
        return tx;
    }

    private Tx find(Wallet w, String id) {
        for (Tx tx : txs) {
            if (tx.wallet == w && (tx.txid.equalsIgnoreCase(id) || String.valueOf(tx.txno).equals(id))) {
                return tx;
            }
        }
        return null;
    }

    /** A signed transaction: 0x, the payload hex, then the wallet's HMAC of that hex. */
    private static String sign(Wallet w, String payloadHex) {
        return "0x" + payloadHex + hmacHex(w.secret, utf8(payloadHex.toLowerCase()));
    }

    private JsonObject sendSigned(Wallet w, String signed, boolean walletConnect) {
        String hex = signed.replaceFirst("^0x", "").toLowerCase();
        if (!hex.matches("([0-9a-f]{2}){33,}") || !hmacHex(w.secret, utf8(hex.substring(0, hex.length() - 64))).equals(hex.substring(hex.length() - 64))) {
            throw new Fail(400, 10206, "Not a transaction signed by wallet " + w.id);
        }
        String txid = "0x" + sha256Hex(utf8(hex));
        if (txs.stream().anyMatch(t -> t.txid.equals(txid))) {
            throw new Fail(409, 10206, "Transaction already known");
        }
        JsonObject params = null;
        try {
            params = new JsonParser().parse(new String(WalletBackend.unhex(hex.substring(0, hex.length() - 64)), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException notJson) {
            // a raw transaction: amount and receiver are not readable here
        }
        String value = params == null ? null : str(params, "value");
        BigDecimal amount = value == null ? BigDecimal.ZERO : value.startsWith("0x")
                ? new BigDecimal(new java.math.BigInteger(value.substring(2), 16), 18) : dec(value);
        Tx tx = send(w, params == null || str(params, "to") == null ? "" : str(params, "to"), fmt(amount), null, null);
        tx.txid = txid;
        tx.data = params == null ? "0x" + hex : str(params, "data");
        if (walletConnect) {
            record(w, "eth_sendRawTransaction", tx, null, params);
        }
        return obj("state", 1, "txid", txid);
    }

    private JsonObject history(Call c) {
        Wallet w = wallet(c);
        String keywords = c.url.queryParameter("keywords"), txid = c.url.queryParameter("txid");
        Long from = longParam(c, "start_time"), to = longParam(c, "end_time");
        String direction = c.url.queryParameter("direction"), pending = c.url.queryParameter("pending");
        String success = c.url.queryParameter("success");
        Predicate<Tx> match = tx -> tx.wallet == w
                && (empty(keywords) || (tx.txid + " " + tx.from + " " + tx.to + " " + tx.memo + " " + tx.description)
                .toLowerCase().contains(keywords.toLowerCase()))
                && (empty(txid) || tx.txid.equalsIgnoreCase(txid))
                && (from == null || tx.time >= from) && (to == null || tx.time <= to)
                && (direction == null || tx.out == Boolean.parseBoolean(direction))
                && (pending == null || tx.pending == Boolean.parseBoolean(pending))
                && (success == null || tx.success == Boolean.parseBoolean(success));
        List<Tx> found = txs.stream().filter(match).sorted((x, y) -> Long.compare(y.txno, x.txno)).toList();
        JsonArray list = new JsonArray();
        for (Tx tx : page(found, intParam(c, "start"), intParam(c, "count"))) {
            list.add(obj("txid", tx.txid, "from_address", tx.from, "to_address", tx.to, "amount", tx.amount, "token_id", text(tx.tokenId),
                    "transaction_fee", tx.fee, "timestamp", tx.time, "out", tx.out, "pending", tx.pending, "success", tx.success,
                    "error", tx.dropped ? "replaced by " + tx.replaceTxid : "", "memo", text(tx.memo), "description", text(tx.description),
                    "platform_fee", false, "dropped", tx.dropped, "abi_method", text(tx.abiMethod), "abi_arguments", text(tx.abiArgs),
                    "replaceable", tx.out && tx.pending, "replaced", tx.replaced, "replace_txid", text(tx.replaceTxid),
                    "nonce", tx.nonce, "preparing_fee", false));
        }
        return obj("total", found.size(), "transactions", list);
    }

    private JsonObject info(Tx tx) {
        return obj("block_number", tx.block, "confirm_blocks", tx.block == 0 ? 0 : height - tx.block + 1, "block_timestamp", tx.blockTime,
                "fee", tx.fee, "result", tx.success ? 1 : tx.dropped ? 2 : 0, "success", tx.success, "amount", tx.amount,
                "from", tx.from, "to", tx.to, "contract_address", tx.wallet.coin.token, "data", text(tx.data), "abi_method", text(tx.abiMethod),
                "abi_arguments", text(tx.abiArgs), "replaceable", tx.out && tx.pending, "replaced", tx.replaced,
                "replace_txid", text(tx.replaceTxid), "nonce", tx.nonce, "preparing_fee", false);
    }

    // ---- WalletConnect, tender, contract calls, EOS

    private void record(Wallet w, String api, Tx tx, String message, JsonObject params) {
        apiRecords.add(new ApiRecord(w, api, System.currentTimeMillis(), tx, message,
                WalletBackend.random(16, "0123456789abcdef"), tx != null ? tx.nonce : w.nonce,
                params == null || str(params, "gasPrice") == null ? "" : str(params, "gasPrice"),
                params == null || str(params, params.has("gas") ? "gas" : "gasLimit") == null ? "" : str(params, params.has("gas") ? "gas" : "gasLimit")));
    }

    private JsonObject apiHistory(Call c) {
        Wallet w = wallet(c);
        JsonObject q = c.body;
        String api = str(q, "api_name");
        Long from = q.has("from_time") && !q.get("from_time").isJsonNull() ? q.get("from_time").getAsLong() : null;
        Long to = q.has("to_time") && !q.get("to_time").isJsonNull() ? q.get("to_time").getAsLong() : null;
        List<ApiRecord> found = apiRecords.stream().filter(r -> r.wallet == w && (empty(api) || r.api.equals(api))
                && (from == null || r.time >= from) && (to == null || r.time <= to)).toList();
        found = newestFirst(found);
        JsonArray list = new JsonArray();
        for (ApiRecord r : page(found, q.has("start") ? q.get("start").getAsInt() : 0, q.has("limit") ? q.get("limit").getAsInt() : 0)) {
            int status = r.tx == null ? DONE : r.tx.dropped ? DROPPED : r.tx.pending ? WAITING : DONE;
            list.add(obj("wallet_id", w.id, "wallet_name", w.name, "user_id", w.owner.id,
                    "user_name", w.owner.extras.getOrDefault("real_name", ""), "user_email", w.owner.extras.getOrDefault("email", ""),
                    "api_name", r.api, "create_time", Instant.ofEpochMilli(r.time).toString(), "txid", r.tx == null ? "" : r.tx.txid,
                    "message", r.message == null ? "" : r.message, "status", status, "access_id", r.accessId, "nonce", r.nonce,
                    "gas_price", r.gasPrice, "gas_limit", r.gasLimit));
        }
        return obj("total", found.size(), "records", list);
    }

    private JsonObject tenders(Call c) {
        JsonObject q = c.body;
        List<Long> ids = new ArrayList<>();
        JsonElement wanted = q.get("wallet_ids");
        for (JsonElement e : wanted != null && wanted.isJsonArray() ? wanted.getAsJsonArray() : new JsonArray()) {
            ids.add(wallet(c, e.getAsLong()).id);
        }
        String in = str(q, "in_method"), out = str(q, "out_method"), name = str(q, "tender_name");
        Long from = q.has("from_time") && !q.get("from_time").isJsonNull() ? q.get("from_time").getAsLong() : null;
        Long to = q.has("to_time") && !q.get("to_time").isJsonNull() ? q.get("to_time").getAsLong() : null;
        JsonArray list = new JsonArray();
        List<JsonObject> found = new ArrayList<>();
        for (Tender t : newestFirst(tenders)) {
            JsonObject raw = obj("uuid", t.uuid, "wallet_id", t.wallet.id, "in_currency", t.in, "in_quantity", t.inQuantity,
                    "out_currency", t.out, "out_quantity", t.outQuantity, "status", t.status, "create_time", Instant.ofEpochMilli(t.time).toString());
            if (t.wallet.owner == c.user() && (ids.isEmpty() || ids.contains(t.wallet.id)) && (empty(in) || in.equalsIgnoreCase(t.in))
                    && (empty(out) || out.equalsIgnoreCase(t.out)) && (from == null || t.time >= from) && (to == null || t.time <= to)
                    && (empty(name) || raw.toString().toLowerCase().contains(name.toLowerCase()))) {
                found.add(obj("transaction_id", t.uuid, "raw_json", raw.toString(), "create_time", str(raw, "create_time"),
                        "in_currency", t.in, "in_quantity", t.inQuantity, "out_currency", t.out, "out_quantity", t.outQuantity,
                        "status", t.status));
            }
        }
        page(found, q.has("start") ? q.get("start").getAsInt() : 0, q.has("limit") ? q.get("limit").getAsInt() : 0).forEach(list::add);
        return obj("total", found.size(), "items", list);
    }

    /** The detail of an ABI call: data must be call data (a 4-byte selector and 32-byte words). */
    private static JsonObject abiDetail(JsonObject b) {
        JsonObject d = sub(b, "detail");
        String data = d == null ? null : str(d, "data");
        if (d == null || empty(str(d, "contract_address")) || !str(d, "contract_address").matches("0x[0-9a-fA-F]{40}")) {
            throw new Fail(400, 10209, "detail.contract_address must be a contract address");
        }
        if (data == null || !data.matches("0x[0-9a-fA-F]{8}([0-9a-fA-F]{64})*")) {
            throw new Fail(400, 10209, "detail.data is not ABI call data");
        }
        boolean declared = false;
        try {
            for (JsonElement e : new JsonParser().parse(need(b, "abi_interface")).getAsJsonArray()) {
                declared |= need(d, "function_name").equals(str(e.getAsJsonObject(), "name"));
            }
        } catch (IllegalStateException | com.google.gson.JsonParseException e) {
            throw new Fail(400, 10209, "abi_interface is not a JSON ABI");
        }
        if (!declared) {
            throw new Fail(400, 10209, "The ABI has no function " + str(d, "function_name"));
        }
        return d;
    }

    private static boolean validEos(String name) {
        return name.matches("[a-z1-5.]{1,12}") && !name.endsWith(".");
    }

    private boolean eosExists(String name) {
        return name.equals("eosio") || wallets.stream().anyMatch(w -> w.coin.currency == 194 && w.address.equals(name));
    }

    private String eosAccount(String name, boolean mustExist) {
        if (!validEos(name)) {
            throw new Fail(400, 10208, "Invalid EOS account name " + name);
        }
        if (mustExist && !eosExists(name)) {
            throw new Fail(404, 10208, "No EOS account " + name);
        }
        return name;
    }

    /** A 12-character EOS name made from a hex seed. */
    private static String eosName(String seed) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            sb.append("abcdefghijklmnopqrstuvwxyz12345".charAt(Integer.parseInt(seed.substring(2 * i, 2 * i + 2), 16) % 31));
        }
        return sb.toString();
    }

    // ---- Helpers

    private static JsonObject json(String text) {
        try {
            return new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Fail(400, 10000, "Not a JSON object: " + text);
        }
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    private static BigDecimal dec(String s) {
        try {
            return new BigDecimal(s);
        } catch (RuntimeException e) {
            throw new Fail(400, 10000, "Not an amount: " + s);
        }
    }

    private static String fmt(BigDecimal d) {
        return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
    }

    private static Long longParam(Call c, String name) {
        String v = c.url.queryParameter(name);
        return v == null ? null : Long.parseLong(v);
    }

    private static int intParam(Call c, String name) {
        String v = c.url.queryParameter(name);
        return v == null ? 0 : Integer.parseInt(v);
    }

    private static <T> List<T> newestFirst(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        java.util.Collections.reverse(copy);
        return copy;
    }

    /** start, then count items; count 0 means all the rest. */
    private static <T> List<T> page(List<T> all, int start, int count) {
        int from = Math.min(Math.max(start, 0), all.size());
        return all.subList(from, count <= 0 ? all.size() : Math.min(all.size(), from + count));
    }
}
