/*
 * Builds Retrofit 1 clients for the endpoint resolved from the "lockstate_base2" reference key,
 * all from one shared Jackson-backed RestAdapter.Builder. A LocksService is built once at class
 * load with no auth header. createService builds any interface on demand and, when given a token,
 * first installs a bearer-token interceptor on the shared builder. That interceptor stays on the
 * builder, so every later createService build also sends it, including builds passed a null token.
 */
package com.telsarel.mscsecure.network;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telsarel.mscsecure.model.ReferenceURL;
import com.telsarel.mscsecure.network.model.LockstateLoginResponse;

import retrofit.Callback;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.JacksonConverter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public class LockstateApiManager {
    public interface LocksService {
        /**
         * Form-encoded POST to /locks/ with name, serial number and location id; the body is
         * parsed into LockstateLoginResponse and passed to the callback.
         */
        @FormUrlEncoded
        @POST("/locks/")
        void addLock(@Field("name") String name,
                   @Field("serial_number") String serialNumber,
                   @Field("location_id") String locationId,
                   Callback<LockstateLoginResponse> callback);
    }

    private static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * The endpoint string is read once, when the class loads, and stays fixed for every service
     * this builder produces.
     */
    private static RestAdapter.Builder REST_ADAPTER_BUILDER = new RestAdapter.Builder()
            .setEndpoint(ReferenceURL.resolve("lockstate_base2"))
            .setConverter(new JacksonConverter(objectMapper))
            .setClient(new OkClient())
            .setLogLevel(RestAdapter.LogLevel.NONE);

    /**
     * Built before any interceptor can be set, so calls through this instance carry no
     * Authorization header.
     */
    private static LocksService LOCKS_SERVICE = REST_ADAPTER_BUILDER.build().create(LocksService.class);

    public static <S> S createService(Class<S> serviceClass, final String token) {
        if (token != null) {
            REST_ADAPTER_BUILDER.setRequestInterceptor(new RequestInterceptor() {
                @Override
                public void intercept(RequestFacade request) {
                    // Example: token "abc" adds the header "Authorization: Bearer abc" to each
                    // request from services built after this point.
                    request.addHeader("Authorization", "Bearer " + token);
                }
            });
        }
        return REST_ADAPTER_BUILDER.build().create(serviceClass);
    }

    public static LocksService getLocksService() {
        // Returns the single instance built at class load rather than building a new one per call.
        return LOCKS_SERVICE;
    }
}
