/*
 * Retrofit 1 clients for the endpoint under the "lockstate_base" reference key. It provides an
 * OAuth token service for password login and refresh, a JSON sign-in service, and a property
 * listing service. LoginService and SignInService are built once at class load with no auth
 * header. ConnectService has no prebuilt instance and comes from createService, which, when given
 * a token, installs a bearer interceptor on the shared builder before building. The interceptor
 * stays on that builder, so later builds send it too.
 */
package com.telsarel.mscsecure.network;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telsarel.mscsecure.model.ReferenceURL;
import com.telsarel.mscsecure.network.model.LockstateLoginResponse;
import com.telsarel.mscsecure.network.model.LockstatePropertiesResponse;
import com.telsarel.mscsecure.network.model.LockstateSignInRequest;
import com.telsarel.mscsecure.network.model.LockstateSignInResponse;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.JacksonConverter;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;

public class LockstateConnectApiManager {
    public interface LoginService {
        /**
         * Form POST of the user's email and password, plus client id, client secret and grant
         * type, to /oauth/token/; the token reply is parsed into LockstateLoginResponse.
         */
        @FormUrlEncoded
        @POST("/oauth/token/")
        void login(@Field("email") String email,
                   @Field("password") String password,
                   @Field("client_id") String clientId,
                   @Field("client_secret") String clientSecret,
                   @Field("grant_type") String grantType,
                   Callback<LockstateLoginResponse> callback);

        /**
         * Same path as login, but it sends a refresh token instead of credentials; the grant type
         * string comes from the caller, not from this interface.
         */
        @FormUrlEncoded
        @POST("/oauth/token/")
        void refreshToken(@Field("client_id") String clientId,
                           @Field("client_secret") String clientSecret,
                           @Field("refresh_token") String refreshToken,
                           @Field("grant_type") String grantType,
                           Callback<LockstateLoginResponse> callback);
    }

    public interface ConnectService {
        /**
         * GET returning the property list as LockstatePropertiesResponse; no instance is prebuilt
         * here, so callers obtain one through createService.
         */
        @GET("/properties.json")
        void properties(Callback<LockstatePropertiesResponse> callback);
    }

    public interface SignInService {
        /**
         * The body is serialized by the Jackson converter, so the request sends a nested "user"
         * object holding email and password.
         */
        @POST("/users/sign_in.json")
        void signIn(@Body LockstateSignInRequest request, Callback<LockstateSignInResponse> callback);
    }

    private static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The endpoint is read once at class load and stays fixed for every service built from this
     * builder.
     */
    private static RestAdapter.Builder REST_ADAPTER_BUILDER = new RestAdapter.Builder()
            .setEndpoint(ReferenceURL.resolve("lockstate_base"))
            .setConverter(new JacksonConverter(objectMapper))
            .setClient(new OkClient())
            .setLogLevel(RestAdapter.LogLevel.NONE);

    /**
     * Both prebuilt services come from separate build() calls made before any createService call,
     * so neither carries an interceptor.
     */
    private static LoginService LOGIN_SERVICE = REST_ADAPTER_BUILDER.build().create(LoginService.class);
    private static SignInService SIGN_IN_SERVICE = REST_ADAPTER_BUILDER.build().create(SignInService.class);

    public static <S> S createService(Class<S> serviceClass, final String token) {
        if (token != null) {
            REST_ADAPTER_BUILDER.setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    // Example: token "abc" yields "Authorization: Bearer abc" on every request
                    // from services built after this point.
                    request.addHeader("Authorization", "Bearer " + token);
                }
            });
        }
        return REST_ADAPTER_BUILDER.build().create(serviceClass);
    }

    public static LoginService getLoginService() {
        return LOGIN_SERVICE;
    }

    public static SignInService getSignInService() {
        return SIGN_IN_SERVICE;
    }
}
