// The README's example: an app's use of the SDK, with Robolectric as the host and the wallet
// backend stand-in as the server. Not part of the suite; run it with
//   mvn -B test -Dtest=WalletExample -Dsurefire.failIfNoSpecifiedTests=false
package com.syverio.wallet.service.testhost;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syverio.wallet.service.WalletSdk;
import com.syverio.wallet.service.api.Callback;
import com.syverio.wallet.service.auth.Auth;
import com.syverio.wallet.service.auth.results.SetupPinCodeResult;
import com.syverio.wallet.service.auth.results.SignInResult;
import com.syverio.wallet.service.auth.results.SignUpResult;
import com.syverio.wallet.service.wallet.Transaction;
import com.syverio.wallet.service.wallet.Wallet;
import com.syverio.wallet.service.wallet.Wallets;
import com.syverio.wallet.service.wallet.results.CreateTransactionResult;
import com.syverio.wallet.service.wallet.results.CreateWalletResult;
import com.syverio.wallet.service.wallet.results.GetHistoryResult;
import com.syverio.wallet.service.wallet.results.GetWalletsResult;
import com.syverio.wallet.service.wallet.results.SignMessageResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class WalletExample {

    private static final String PIN = "135790";

    @Test
    public void runExample() {
        AndroidKeyStoreProvider.install();
        WalletBackend backend = WalletBackend.start();
        WalletSdk.init(RuntimeEnvironment.getApplication(), new WalletSdk.Configuration(backend.url(), "example-api-code"));
        Auth auth = Auth.getInstance();
        Wallets wallets = Wallets.getInstance();

        String idpToken = "example-idp-token";
        SignUpResult signedUp = call("sign up", cb -> auth.signUp(idpToken, "google", cb));
        SignInResult signedIn = call("sign in", cb -> auth.signIn(idpToken, "google", cb));
        System.out.println("state: " + auth.getSignInState());
        SetupPinCodeResult pinSet = call("set PIN", cb -> auth.setupPinCode(PIN, cb));

        // user id 0: the signed-in user; currency 60 (Ethereum), no parent, no token.
        CreateWalletResult first = call("create wallet", cb -> wallets.createWallet(0, "60", 0, "", PIN, new HashMap<>(), cb));
        CreateWalletResult second = call("create wallet", cb -> wallets.createWallet(0, "60", 0, "", PIN, new HashMap<>(), cb));
        GetWalletsResult list = call("list wallets", wallets::getWallets);
        Wallet to = null;
        for (Wallet w : list.wallets) {
            System.out.println("  " + describe(w));
            to = w.walletId == second.walletId ? w : to;
        }

        String address = to.address;
        CreateTransactionResult sent = call("send 0.25 ETH",
                cb -> wallets.createTransaction(first.walletId, address, "lunch", "0.25", "ETH", PIN, cb));
        GetHistoryResult history = call("history", cb -> wallets.getHistory(first.walletId, null, null, 0, 10, cb));
        for (Transaction t : history.transactions) {
            System.out.println("  " + describe(t));
        }
        SignMessageResult signed = call("sign message",
                cb -> wallets.signMessage(first.walletId, "hello from the example", PIN, new HashMap<>(), cb));

        auth.signOut();
        System.out.println("sign out: state " + auth.getSignInState());
        if (!history.transactions[0].txid.equals(sent.txid) || signed.signedMessage.isEmpty()) {
            throw new AssertionError("the history does not show the transaction sent");
        }
    }

    /** Runs one SDK call and waits for its callback, idling the paused main looper meanwhile. */
    private static <T> T call(String what, Consumer<Callback<T>> operation) {
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Object> outcome = new AtomicReference<>();
        operation.accept(new Callback<T>() {
            @Override
            public void onResult(T result) {
                outcome.set(result);
                done.countDown();
            }

            @Override
            public void onError(Throwable error) {
                outcome.set(error);
                done.countDown();
            }
        });
        long end = System.currentTimeMillis() + 20_000;
        try {
            while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (done.getCount() > 0) {
            throw new AssertionError(what + ": no answer within 20 s");
        }
        if (outcome.get() instanceof Throwable) {
            throw new AssertionError(what + " failed: " + outcome.get(), (Throwable) outcome.get());
        }
        System.out.println(what + ": " + describe(outcome.get()));
        @SuppressWarnings("unchecked")
        T result = (T) outcome.get();
        return result;
    }

    /** The public fields of a result, e.g. CreateWalletResult{walletId=1}. */
    private static String describe(Object value) {
        StringBuilder sb = new StringBuilder(value.getClass().getSimpleName()).append('{');
        for (Field f : value.getClass().getFields()) {
            if (!java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                try {
                    Object v = f.get(value);
                    sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(f.getName()).append('=')
                            .append(v instanceof Object[] ? ((Object[]) v).length + " items" : v);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return sb.append('}').toString();
    }
}
