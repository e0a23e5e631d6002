/*
 * Builds the one Retrofit instance for the wallet API in a static initialiser, which throws
 * IllegalStateException if WalletSdk has no configuration when the class loads. Requests pass
 * through the interceptors in the order added: device and API headers, X-USER-TOKEN, body
 * encryption, error handling, then response decryption. Responses come back in reverse, so
 * decryptResponse decrypts a body before handleErrors parses it. The SessionManager user token
 * serves as both the header value and the key material for body encryption and decryption.
 */
package com.syverio.wallet.service.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.syverio.wallet.service.WalletSdk;
import com.syverio.wallet.service.api.Error;
import com.syverio.wallet.service.impl.util.CryptoHelper;
import com.syverio.wallet.service.impl.util.Logger;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;
import okio.BufferedSource;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

class RetrofitProvider {

    private static final Retrofit retrofit;

    static {
        WalletSdk.Configuration config = WalletSdk.getConfiguration();
        if (config == null) {
            throw new IllegalStateException("Invoke Config.init() before creating instance");
        }

        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();

        final Context context = WalletSdk.getContext();
        okBuilder.addInterceptor(chain -> addHeaders(context, chain));
        okBuilder.addInterceptor(chain -> addUserToken(chain));

        okBuilder.addInterceptor(chain -> encryptRequest(chain));

        okBuilder.addInterceptor(chain -> handleErrors(chain));
        okBuilder.addInterceptor(chain -> decryptResponse(chain));
        // The body logger is added last, so it sits nearest the network and logs bodies as sent
        // and received, still encrypted.
        if (Logger.isDebug()) {
            HttpLoggingInterceptor logger = new HttpLoggingInterceptor(RetrofitProvider::logDebug);
            logger.setLevel(HttpLoggingInterceptor.Level.BODY);
            okBuilder.addInterceptor(logger);
        }

        // Only read and write waits are raised to two minutes. The connect timeout keeps OkHttp's
        // default.
        okBuilder.readTimeout(120L, TimeUnit.SECONDS);
        okBuilder.writeTimeout(120L, TimeUnit.SECONDS);

        retrofit = new Retrofit.Builder()
                .baseUrl(config.endPoint)
                .addConverterFactory(GsonConverterFactory.create())
                .client(okBuilder.build())
                .build();
    }

    private static String deviceUuid;

    /**
     * Caches the id in a static field after the first lookup. On first use on a device, a random
     * UUID is stored under "uuid" in the secure store, so later launches send the same
     * X-Custom-DeviceId.
     */
    private static String getOrCreateUuid(Context context) {
        if (deviceUuid == null) {
            Prefs prefs = SecureStoreImpl.getInstance(context);
            deviceUuid = prefs.getString("uuid", null);
            if (deviceUuid == null) {
                deviceUuid = UUID.randomUUID().toString();
                prefs.putString("uuid", deviceUuid);
            }
        }
        return deviceUuid;
    }

    private static final String API_VERSION = "1.1.0";

    /**
     * Every value goes through Uri.encode, so spaces or non-ASCII text cannot break a header. For
     * example, a model "Pixel 7" is sent as "Pixel%207".
     */
    private static Response addHeaders(Context context, Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        Request request = original.newBuilder()
                .header("User-Agent", "SYVERIO-WALLET-SDK")
                .header("X-Custom-Platform", Uri.encode(String.format("Android %s", Build.VERSION.RELEASE)))
                .header("X-Custom-DeviceName", Uri.encode(String.format("%s %s", Build.MANUFACTURER, Build.MODEL)))
                .header("X-Custom-Package", Uri.encode(context != null ? context.getPackageName() : "null"))
                .header("X-Custom-BuildType", Uri.encode("release"))
                .header("X-Custom-Version", Uri.encode("1.2.3163"))
                .header("X-Custom-SKU", Uri.encode("Generic"))
                .header("X-Custom-DeviceId", Uri.encode(getOrCreateUuid(context)))
                .header("X-API-VERSION", Uri.encode(API_VERSION))
                .header("X-API-CODE", Uri.encode(getApiCode(context)))
                .method(original.method(), original.body())
                .build();
        return chain.proceed(request);
    }

    /**
     * The body is replaced with decrypted JSON only when a user token exists, the body is non-null
     * and the Content-Type contains the encoded octet-stream marker. Otherwise the response passes
     * through unchanged and the skip reason is logged with the URL.
     */
    private static Response decryptResponse(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        String logInfoMessage;
        if (TextUtils.isEmpty(SessionManager.getInstance().getUserToken())) {
            logInfoMessage = "getUserToken empty: ";
        } else if (response.body() == null) {
            logInfoMessage = "null body: ";
        } else if (response.header("Content-Type") == null || !response.header("Content-Type").contains("application/octet-stream; type=encoded")) {
            logInfoMessage = "Content-Type not encrypted: ";
        } else {
            ResponseBody responseBody = decryptBody(response.body(), SessionManager.getInstance().getUserToken());
            return response.newBuilder().body(responseBody).build();
        }
        Logger.info("RetrofitProvider", logInfoMessage + chain.request().url());
        return response;
    }

    /**
     * Reads the whole body as UTF-8 text and decrypts it with the token bytes as key. The
     * plaintext is re-wrapped as application/json. On failure it logs and returns the original
     * body object.
     */
    private static ResponseBody decryptBody(ResponseBody originBody, String userToken) {
        try {
            BufferedSource source = originBody.source();
            source.request(Long.MAX_VALUE);
            Buffer buffer = source.buffer();
            String text = buffer.readUtf8();
            byte[] decrypted = CryptoHelper.decrypt(CryptoHelper.toBytes(userToken), text);
            Logger.info("RetrofitProvider", "Decrypted resp: " + new String(decrypted));
            return ResponseBody.create(MediaType.parse("application/json"), decrypted);
        } catch (Throwable th) {
            Logger.error("RetrofitProvider", "Decrypting failed", th);
        }
        return originBody;
    }

    /**
     * Serialises the body into a buffer, encrypts it with the token bytes, and labels the result
     * with the same encoded octet-stream type that decryptResponse checks for. It returns null on
     * any failure, which encryptRequest turns into an IOException.
     */
    private static RequestBody encryptBody(RequestBody originalBody, String userToken) {
        try {
            Buffer buffer = new Buffer();
            originalBody.writeTo(buffer);
            byte[] bytes = buffer.readByteArray();
            byte[] raw = CryptoHelper.toBytes(userToken);
            Logger.info("RetrofitProvider", "Decrypted req: " + new String(bytes));
            String encrypted = CryptoHelper.encryptBytes(raw, bytes);
            return RequestBody.create(MediaType.parse("application/octet-stream; type=encoded"), encrypted);
        } catch (Throwable th) {
            Logger.error("RetrofitProvider", "Encrypting failed", th);
        }
        return null;
    }

    public static Retrofit getRetrofit() {
        return retrofit;
    }

    private static void logDebug(String msg) {
        Log.d(Logger.tag("Http"), msg);
    }

    private static String apiCodeCache = null;

    @SuppressLint("PackageManagerGetSignatures")
    private static String getApiCode(Context context) {
        if (apiCodeCache == null) {
            String clientId = WalletSdk.getConfiguration().apiCode;

            String sign;
            String packageName = context.getPackageName();
            try {

                PackageInfo info = context.getPackageManager().getPackageInfo(
                        context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                Signature signature = info.signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                byte[] certDigest = md.digest(signature.toByteArray());

                // colon-separated uppercase hex of the signing certificate's SHA-1
                StringBuilder hexString = new StringBuilder();
                // Bytes 0x0A and 0xFF become "0A:FF". A 20-byte SHA-1 gives 59 characters.
                for (int i = 0; i < certDigest.length; i++) {
                    hexString.append(i > 0 ? ":" : "");
                    hexString.append(String.format("%02X", certDigest[i]));
                }
                sign = hexString.toString();
            } catch (Throwable th) {
                Logger.error("RetrofitProvider", "getPackageInfo failed", th);
                return "<ERROR>";
            }

            String plainText = String.format("cbo_%s%s%s", clientId, packageName, sign);
            apiCodeCache = Base64.encodeToString(CryptoHelper.toBytes(plainText), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }

        return apiCodeCache;
    }


    /**
     * Any non-200 body is read as a string to get its error code, then rebuilt with the same bytes
     * and content type, because string() consumes the original. On a 401, code 500 or 186
     * invalidates the session, 180 expires it, and any other code only clears the PIN token. For
     * example, a 401 with an unparsable body gets code -1 and only clears the PIN token. Other
     * statuses, including other 2xx, clear the PIN token only on code 10001.
     */
    private static Response handleErrors(Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        if (response.code() == 401) {
            // get error response
            ResponseBody errorBody = response.body();
            String bodyString = response.body().string();
            Logger.warn("RetrofitProvider", "Token Error");

            Error error = ErrorCodes.parseError(bodyString, response.code());
            if (error.getCode() == 500) {
                SessionManager.getInstance().invalidateSessionAsync();
            } else if(error.getCode() == 186) {
                SessionManager.getInstance().invalidateSessionAsync();
            } else if (error.getCode() == 180) {
                SessionManager.getInstance().expireSessionAsync();
            } else {
                SessionManager.getInstance().clearPinToken();
            }

            return response.newBuilder().body(ResponseBody.create(errorBody.contentType(), bodyString.getBytes())).build();
        } else if (response.code() == 200) {
            return response;
        } else {
            // check body error code, some error code without http code 401
            ResponseBody errorBody = response.body();
            String bodyString = response.body().string();
            Error error = ErrorCodes.parseError(bodyString, response.code());
            if (error.getCode() == 10001) {
                Logger.warn("RetrofitProvider", "PIN Token Error");
                SessionManager.getInstance().clearPinToken();
            }
            return response.newBuilder().body(ResponseBody.create(errorBody.contentType(), bodyString.getBytes())).build();
        }
    }

    /**
     * A request carrying X-OPTION: No-Encrypt is sent with that marker header removed and its body
     * untouched. Requests with no user token or no body also go out as they are. Otherwise the
     * body is swapped for its encrypted form under the same method, and an encryption failure
     * aborts the call with IOException instead of sending plaintext.
     */
    private static Response encryptRequest(Interceptor.Chain chain) throws IOException {
        Request original = chain.request();
        Request request;

        if ("No-Encrypt".equals(original.header("X-OPTION"))) {
            request = original.newBuilder().removeHeader("X-OPTION").build();
        } else if (TextUtils.isEmpty(SessionManager.getInstance().getUserToken())) {
            return chain.proceed(original);
        } else if (original.body() == null) {
            return chain.proceed(original);
        } else {
            RequestBody requestBody = encryptBody(original.body(), SessionManager.getInstance().getUserToken());
            if (requestBody == null) {
                throw new IOException("Encrypting request body failed");
            }
            request = original.newBuilder()
                    .method(original.method(), requestBody)
                    .build();
        }

        return chain.proceed(request);
    }

    /**
     * The token is read again on each request, so sign-in or sign-out takes effect on the next
     * call. header() replaces any earlier X-USER-TOKEN value.
     */
    private static Response addUserToken(Interceptor.Chain chain) throws IOException {
        Request request;
        if (TextUtils.isEmpty(SessionManager.getInstance().getUserToken())) {
            request = chain.request();
        } else {
            request = chain.request();
            request = request.newBuilder()
                    .header("X-USER-TOKEN", SessionManager.getInstance().getUserToken())
                    .method(request.method(), request.body())
                    .build();
        }

        return chain.proceed(request);
    }
}
