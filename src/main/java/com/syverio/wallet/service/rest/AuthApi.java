/*
 * Declares the authentication and user-account calls as a Retrofit interface. Each method maps to
 * a path relative to the client's base URL, sends its request object as the JSON body and returns
 * a Call that the caller must execute or enqueue. The two third-party token calls add the
 * X-OPTION: No-Encrypt header. logout sends the user token in the X-USER-TOKEN header instead of a
 * body.
 */
package com.syverio.wallet.service.rest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface AuthApi {

    /**
     * Object lets Gson accept any JSON body without a dedicated response type.
     */
    @POST("logout")
    Call<Object> logout(@Header("X-USER-TOKEN") String token);

    // New user registration via third party provider
    @Headers("X-OPTION: No-Encrypt")
    @POST("register/token")
    Call<RegisterWithTokenResponse> registerWithToken(@Body RegisterWithTokenRequest request);

    /**
     * Shares the users/pin/restore path with restorePin; the two differ only in their request and
     * response types.
     */
    @POST("users/pin/restore")
    Call<PinQuestionsResponse> restorePinWithQuestions(@Body PinQuestionsRequest request);

    // Existing user login via third party provider
    @Headers("X-OPTION: No-Encrypt")
    @POST("login/token")
    Call<LoginTokenResponse> loginWithToken(@Body LoginTokenRequest request);

    @POST("users/pushtoken")
    Call<PushTokenResponse> registerPushToken(@Body PushTokenRequest request);

    @GET("users/me")
    Call<UserProfileResponse> getMe();

    @PUT("users/securityquestions")
    Call<UpdateSecurityQuestionsResponse> updateSecurityQuestions(@Body UpdateSecurityQuestionsRequest request);

    @POST("users/phone")
    Call<PhoneVerificationResponse> requestPhoneVerification(@Body PhoneVerificationRequest request);

    @POST("users/otp/verify")
    Call<VerifyOtpResponse> verifyOtp(@Body VerifyOtpRequest request);

    /**
     * Submit referral code.
     */
    @POST("users/referralcode")
    Call<SubmitReferralCodeResponse> submitReferralCode(@Body SubmitReferralCodeRequest request);

    @GET("users/pin/restore/questions")
    Call<RestoreQuestionsResponse> getRestoreQuestions();

    @POST("users/pin/restore")
    Call<RestorePinResponse> restorePin(@Body RestorePinRequest request);

    @POST("users/pin/forgot")
    Call<ForgotPinResponse> forgotPin(@Body ForgotPinRequest request);

    @POST("users/pin/recovery/verify")
    Call<VerifyPinRecoveryResponse> verifyPinRecovery(@Body VerifyPinRecoveryRequest request);

    @POST("users/pin/recovery")
    Call<StartPinRecoveryResponse> startPinRecovery(@Body StartPinRecoveryRequest request);

    @POST("users/pin/change")
    Call<ChangePinResponse> changePin(@Body ChangePinRequest request);

    @POST("users/pin")
    Call<SetPinResponse> setPin(@Body SetPinRequest request);
}
