/*
 * Builds Retrofit 1 REST adapters and keeps one proxy per endpoint interface in static fields,
 * handed out by static getters. Most proxies come from REST_ADAPTER, whose endpoint is the service
 * URL in AppState.settings. The base-URL lookup, the two device-local Wi-Fi interfaces and the APX
 * camera interface each have their own final adapter. Each of those reads its endpoint once from a
 * system property, falling back to a built-in default when the property is unset. After the
 * service URL changes, updateServiceAdapterUrl rebuilds REST_ADAPTER and every proxy made from it,
 * so callers should fetch services through the getters rather than keep them. Nearly every call is
 * asynchronous and reports through a Callback; the connection-string call returns its result
 * directly.
 */
package com.telsarel.mscsecure.network;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telsarel.mscsecure.AppState;
import com.telsarel.mscsecure.network.model.AlertNativeEventResponse;
import com.telsarel.mscsecure.network.model.BaseResponse;
import com.telsarel.mscsecure.network.model.BaseUrlResponse;
import com.telsarel.mscsecure.network.model.CGIRemoteGatewayResponse;
import com.telsarel.mscsecure.network.model.CameraH210ClientNetworkResponse;
import com.telsarel.mscsecure.network.model.ConnectResponse;
import com.telsarel.mscsecure.network.model.CreateDeviceResponse;
import com.telsarel.mscsecure.network.model.DeleteDeviceResponse;
import com.telsarel.mscsecure.network.model.DeviceOnlineResponse;
import com.telsarel.mscsecure.network.model.Lock6iClientNetworkResponse;
import com.telsarel.mscsecure.network.model.LoginResponse;
import com.telsarel.mscsecure.network.model.MessagesUpdateResponse;
import com.telsarel.mscsecure.network.model.NoiseAndMotionResponse;
import com.telsarel.mscsecure.network.model.NotificationTypeResponse;
import com.telsarel.mscsecure.network.model.PrivacyModeResponse;
import com.telsarel.mscsecure.network.model.ProfileResponse;
import com.telsarel.mscsecure.network.model.RegisterDeviceResponse;
import com.telsarel.mscsecure.network.model.RegisterUserResponse;
import com.telsarel.mscsecure.network.model.TimeZoneResponse;
import com.telsarel.mscsecure.network.model.UpdateCameraResponse;
import com.telsarel.mscsecure.network.model.UrlUpdateResponse;
import com.telsarel.mscsecure.network.model.WhosWatchingResponse;
import com.telsarel.mscsecure.network.model.WifiNetwork;
import com.telsarel.mscsecure.util.JsonConverter;

import java.util.List;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.converter.JacksonConverter;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Header;
import retrofit.http.POST;
import retrofit.http.Query;

/**
 * All members are static and no instance is ever needed. Static fields are initialised in source
 * order on first use of the class, and the REST_ADAPTER initialiser calls
 * AppState.settings.getServiceURL(). AppState.settings must therefore be assigned before anything
 * touches ApiManager, or class initialisation fails.
 */
public class ApiManager {
    /**
     * Replaces REST_ADAPTER with one built from the current service URL, using the same converter,
     * client type and log level as the field initialiser, then recreates every proxy that depends
     * on it. BASE_URL_SERVICE and the camera, lock and APX proxies are left alone because their
     * adapters are final and point elsewhere. A proxy reference obtained before this call still
     * holds the old adapter and keeps sending to the old URL.
     */
    public static void updateServiceAdapterUrl() {
        REST_ADAPTER = new RestAdapter.Builder()
                .setEndpoint(AppState.settings.getServiceURL())
                .setConverter(new JacksonConverter(objectMapper))
                .setClient(new OkClient())
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();
        // This list must name every proxy field that is initialised from REST_ADAPTER; a field
        // left out would silently keep the adapter built at class initialisation.
        LOGIN_SERVICE = REST_ADAPTER.create(LoginService.class);
        REGISTER_DEVICE_SERVICE = REST_ADAPTER.create(RegisterDeviceService.class);
        CREATE_DEVICE_SERVICE = REST_ADAPTER.create(CreateDeviceService.class);
        DEVICE_ONLINE_SERVICE = REST_ADAPTER.create(DeviceOnlineService.class);
        DELETE_DEVICE_SERVICE = REST_ADAPTER.create(DeleteDeviceService.class);
        CONNECT_SERVICE = REST_ADAPTER.create(ConnectService.class);
        REGISTER_USER_SERVICE = REST_ADAPTER.create(RegisterUserService.class);
        APP_MESSAGES_SERVICE = REST_ADAPTER.create(AppMessagesService.class);
        MESSAGES_UPDATE_SERVICE = REST_ADAPTER.create(MessagesUpdateService.class);
        NOISE_AND_MOTION_SERVICE = REST_ADAPTER.create(NoiseAndMotionService.class);
        NOTIFICATION_TYPE_SERVICE = REST_ADAPTER.create(NotificationTypeService.class);
        WHOS_WATCHING_SERVICE = REST_ADAPTER.create(WhosWatchingService.class);
        PRIVACY_MODE_SERVICE = REST_ADAPTER.create(PrivacyModeService.class);
        PROFILE_SERVICE = REST_ADAPTER.create(ProfileService.class);
        CGI_REMOTE_GATEWAY_SERVICE = REST_ADAPTER.create(CgiRemoteGatewayService.class);
        RESET_PASSWORD_SERVICE = REST_ADAPTER.create(ResetPasswordService.class);
        ADD_USER_SERVICE = REST_ADAPTER.create(AddUserService.class);
        CONTACT_SERVICE = REST_ADAPTER.create(ContactService.class);
        TIME_ZONE_SERVICE = REST_ADAPTER.create(TimeZoneService.class);
        NATIVE_EVENT_SERVICE = REST_ADAPTER.create(NativeEventService.class);
    }

    /**
     * One Jackson mapper is shared by every JacksonConverter. It is declared before the adapters
     * so it is already assigned when their initialisers run; declared after them, the converters
     * would receive null.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Not final, because updateServiceAdapterUrl reassigns it. Each adapter gets its own OkClient
     * instance, and logging is NONE, so requests and responses are not written to the log.
     */
    private static RestAdapter REST_ADAPTER = new RestAdapter.Builder()
            .setEndpoint(AppState.settings.getServiceURL())
            .setConverter(new JacksonConverter(objectMapper))
            .setClient(new OkClient())
            .setLogLevel(RestAdapter.LogLevel.NONE)
            .build();

    /**
     * Kept apart from REST_ADAPTER so that BaseUrlService keeps the endpoint read from the
     * openhapp.api.url system property, regardless of what the service URL in settings is or later
     * becomes.
     */
    private static final RestAdapter BASE_URL_SERVICE_REST_ADAPTER = new RestAdapter.Builder()
            .setEndpoint(System.getProperty("openhapp.api.url", "https://api.example"))
            .setConverter(new JacksonConverter(objectMapper))
            .setClient(new OkClient())
            .setLogLevel(RestAdapter.LogLevel.NONE)
            .build();

    /**
     * The camera H210 and lock 6i adapters read the same openhapp.device.url property with the
     * same default, so both address the same device-local host; they are two adapters with
     * identical settings.
     */
    private static final RestAdapter CAMERA_H210_CLIENT_NETWORK_SERVICE_REST_ADAPTER = new RestAdapter.Builder()
            .setEndpoint(System.getProperty("openhapp.device.url", "http://10.10.0.1"))
            .setConverter(new JacksonConverter(objectMapper))
            .setClient(new OkClient())
            .setLogLevel(RestAdapter.LogLevel.NONE)
            .build();

    private static final RestAdapter LOCK_6I_CLIENT_NETWORK_SERVICE_REST_ADAPTER = new RestAdapter.Builder()
            .setEndpoint(System.getProperty("openhapp.device.url", "http://10.10.0.1"))
            .setConverter(new JacksonConverter(objectMapper))
            .setClient(new OkClient())
            .setLogLevel(RestAdapter.LogLevel.NONE)
            .build();

    /**
     * Uses the project's JsonConverter instead of the shared Jackson converter, and every method
     * on the interface it serves takes a Callback<String>; its endpoint comes from
     * openhapp.apx.url.
     */
    private static final RestAdapter CAMERA_CLIENT_NETWORK_SERVICE_REST_ADAPTER_APX = new RestAdapter.Builder()
            .setEndpoint(System.getProperty("openhapp.apx.url", "http://192.168.0.1"))
            .setConverter(new JsonConverter())
            .setClient(new OkClient())
            .setLogLevel(RestAdapter.LogLevel.NONE)
            .build();

    /**
     * Each getter returns the field's current value, so a caller that fetches the service per
     * request picks up the proxy rebuilt by the latest updateServiceAdapterUrl.
     */
    public static LoginService getLoginService() { return LOGIN_SERVICE; }
    /**
     * Every proxy field is declared after REST_ADAPTER. Moving one of these declarations above it
     * would make create run on a null adapter and fail class initialisation.
     */
    private static LoginService LOGIN_SERVICE = REST_ADAPTER.create(LoginService.class);

    public interface LoginService {
        @FormUrlEncoded
        @POST("/mauth2/")
        void login(@Field("email") String email,
                   @Field("password") String password,
                   @Field("partnerUserID") String partnerUserID, Callback<LoginResponse> callback);
    }

    public static RegisterDeviceService getRegisterDeviceService() { return REGISTER_DEVICE_SERVICE; }
    private static RegisterDeviceService REGISTER_DEVICE_SERVICE = REST_ADAPTER.create(RegisterDeviceService.class);

    /**
     * Declared ahead of its interface, which is fine for Java. What matters is only that the field
     * stays below REST_ADAPTER, so the adapter exists when create runs.
     */
    public static NativeEventService getNativeEventService() { return NATIVE_EVENT_SERVICE; }
    private static NativeEventService NATIVE_EVENT_SERVICE = REST_ADAPTER.create(NativeEventService.class);

    public interface RegisterDeviceService {
        /**
         * registerDevice and renameDevice send GET requests to the same path and differ in the
         * response type and in the Authorization header. Only registerDevice sends that header;
         * renameDevice sends none.
         */
        @GET("/registerdevice2/")
        void registerDevice(@Header("Authorization") String authToken, @Query("userGroup") String userGroup,
                            @Query("macAddress") String mac, @Query("key") String key,
                            @Query("name") String name, @Query("action") String action, Callback<RegisterDeviceResponse> callback);

        @GET("/registerdevice2/")
        void renameDevice(@Query("userGroup") String userGroup,
                          @Query("macAddress") String mac, @Query("key") String key,
                          @Query("name") String name, @Query("action") String action, Callback<UpdateCameraResponse> callback);
    }

    public static CreateDeviceService getCreateDeviceService() { return CREATE_DEVICE_SERVICE; }
    private static CreateDeviceService CREATE_DEVICE_SERVICE = REST_ADAPTER.create(CreateDeviceService.class);

    public interface CreateDeviceService {
        /**
         * The auth token travels in the Authorization header, while the device details go in the
         * form body.
         */
        @FormUrlEncoded
        @POST("/createDevice/")
        void createDevice(@Header("Authorization") String authToken, @Field("mac") String mac,
                          @Field("key") String key, @Field("app") String app, @Field("deviceType") String deviceType,
                          @Field("unitType") String unitType, Callback<CreateDeviceResponse> callback);
    }

    public static DeviceOnlineService getDeviceOnlineService() { return DEVICE_ONLINE_SERVICE; }
    private static DeviceOnlineService DEVICE_ONLINE_SERVICE = REST_ADAPTER.create(DeviceOnlineService.class);

    public interface DeviceOnlineService {
        @GET("/deviceOnline/")
        void deviceOnline(@Header("Authorization") String authToken, @Query("mac") String mac,
                          @Query("key") String key, Callback<DeviceOnlineResponse> callback);
    }

    public static DeleteDeviceService getDeleteDeviceService() { return DELETE_DEVICE_SERVICE; }
    private static DeleteDeviceService DELETE_DEVICE_SERVICE = REST_ADAPTER.create(DeleteDeviceService.class);

    public interface DeleteDeviceService {
        /**
         * Uses the same path as the RegisterDeviceService calls but as a form POST. It carries the
         * owner's email and password as body fields instead of an Authorization header.
         */
        @FormUrlEncoded
        @POST("/registerdevice2/")
        void deleteDevice(@Field("userGroup") String userGroup, @Field("macAddress") String mac,
                          @Field("key") String key, @Field("action") String action,
                          @Field("ownerEmail") String ownerEmail, @Field("ownerPassword") String ownerPassword, Callback<DeleteDeviceResponse> callback);
    }

    public static ConnectService getConnectService() { return CONNECT_SERVICE; }
    private static ConnectService CONNECT_SERVICE = REST_ADAPTER.create(ConnectService.class);

    public interface ConnectService {
        @FormUrlEncoded
        @POST("/connect2/")
        void connect(@Field("deviceID") String deviceId, @Field("email") String email,
                     @Field("password") String password, Callback<ConnectResponse> callback);
    }

    public static RegisterUserService getRegisterUserService() { return REGISTER_USER_SERVICE; }
    private static RegisterUserService REGISTER_USER_SERVICE = REST_ADAPTER.create(RegisterUserService.class);

    public interface RegisterUserService {
        @FormUrlEncoded
        @POST("/register/")
        void registerUser(@Field("fn") String fn, @Field("ln") String ln, @Field("email") String email,
                          @Field("pass") String pass, @Field("partnerUserID") String partnerUserId,
                          @Field("news") String news, @Field("userType") String userType, @Field("userGroup") String userGroup,
                          @Field("lang") String lang, Callback<RegisterUserResponse> callback);
    }

    public static BaseUrlService getBaseUrlService() { return BASE_URL_SERVICE; }
    /**
     * Created from BASE_URL_SERVICE_REST_ADAPTER, so this proxy keeps its property-derived
     * endpoint and is not rebuilt by updateServiceAdapterUrl.
     */
    private static BaseUrlService BASE_URL_SERVICE = BASE_URL_SERVICE_REST_ADAPTER.create(BaseUrlService.class);

    public interface BaseUrlService {
        @GET("/phones/")
        void baseUrl(@Query("app") String app, @Query("version") String version,
                     @Query("platform") String platform, @Query("type") String type, Callback<BaseUrlResponse> callback);
    }

    public static AppMessagesService getAppMessagesService() { return APP_MESSAGES_SERVICE; }
    private static AppMessagesService APP_MESSAGES_SERVICE = REST_ADAPTER.create(AppMessagesService.class);

    public interface AppMessagesService {
        /**
         * AppMessagesService and MessagesUpdateService send the same three query values to the
         * same path. They differ only in the response type that Jackson maps the body into.
         */
        @GET("/appmessages")
        void appMessages(@Query("action") String action, @Query("lastSyncDate") String lastSyncDate,
                         @Query("app") String app, Callback<UrlUpdateResponse> callback);
    }

    public static MessagesUpdateService getMessagesUpdateService() { return MESSAGES_UPDATE_SERVICE; }
    private static MessagesUpdateService MESSAGES_UPDATE_SERVICE = REST_ADAPTER.create(MessagesUpdateService.class);

    public interface MessagesUpdateService {
        @GET("/appmessages")
        void messagesUpdate(@Query("action") String action, @Query("lastSyncDate") String lastSyncDate,
                         @Query("app") String app, Callback<MessagesUpdateResponse> callback);
    }

    public static NoiseAndMotionService getNoiseAndMotionService() { return NOISE_AND_MOTION_SERVICE; }
    private static NoiseAndMotionService NOISE_AND_MOTION_SERVICE = REST_ADAPTER.create(NoiseAndMotionService.class);

    public interface NoiseAndMotionService {
        /**
         * The /useralert path is shared by NoiseAndMotionService, NotificationTypeService and
         * WhosWatchingService. Their calls differ in the action value and in the extra parameters
         * each sends.
         */
        @GET("/useralert")
        void getNoiseAndMotion(@Query("action") String action, @Query("userGroup") String userGroup,
                    @Query("deviceID") String deviceIds, Callback<NoiseAndMotionResponse> callback);

        /**
         * The int parameters are written as decimal text, so each flag and level is always present
         * in the query string; passing 1 for enabledNoise sends enableNoise=1.
         */
        @GET("/useralert")
        void setNoiseAndMotion(@Query("action") String action, @Query("userGroup") String userGroup,
                               @Query("deviceID") String deviceIds, @Query("enableNoise") int enabledNoise,
                               @Query("noiseLevel") int noiseLevel, @Query("enableMotion") int enabledMotion,
                               @Query("motionLevel") int motionLevel, Callback<NoiseAndMotionResponse> callback);
    }

    public static NotificationTypeService getNotificationTypeService() { return NOTIFICATION_TYPE_SERVICE; }
    private static NotificationTypeService NOTIFICATION_TYPE_SERVICE = REST_ADAPTER.create(NotificationTypeService.class);

    public interface NotificationTypeService {
        @GET("/useralert")
        void notificationType(@Query("action") String action, @Query("userID") int userId,
                              @Query("userGroup") String userGroup, @Query("deliveryType") String deliveryType,
                              @Query("deliveryID") String deliveryId, Callback<NotificationTypeResponse> callback);
    }

    public static WhosWatchingService getWhosWatchingService() { return WHOS_WATCHING_SERVICE; }
    private static WhosWatchingService WHOS_WATCHING_SERVICE = REST_ADAPTER.create(WhosWatchingService.class);

    public interface WhosWatchingService {
        @GET("/useralert")
        void getWhosWatching(@Query("action") String action, @Query("userGroup") String userGroup,
                             Callback<WhosWatchingResponse> callback);

        /**
         * enable is a primitive int, so it is always sent, whereas getWhosWatching sends only
         * action and userGroup.
         */
        @GET("/useralert")
        void setWhosWatching(@Query("action") String action, @Query("userGroup") String userGroup,
                          @Query("enable") int enable, Callback<WhosWatchingResponse> callback);
    }

    public static PrivacyModeService getPrivacyModeService() { return PRIVACY_MODE_SERVICE; }
    private static PrivacyModeService PRIVACY_MODE_SERVICE = REST_ADAPTER.create(PrivacyModeService.class);

    public interface PrivacyModeService {
        @GET("/privacy")
        void privacy(@Query("action") String action, @Query("userGroup") String userGroup,
                     Callback<PrivacyModeResponse> callback);
    }

    public static TimeZoneService getTimeZoneService() { return TIME_ZONE_SERVICE; }
    private static TimeZoneService TIME_ZONE_SERVICE = REST_ADAPTER.create(TimeZoneService.class);

    public interface TimeZoneService {
        @GET("/timezone")
        void getTimeZone(@Query("action") String action, @Query("userGroup") String userGroup,
                     Callback<TimeZoneResponse> callback);

        @GET("/timezone")
        void setTimeZone(@Query("action") String action, @Query("userGroup") String userGroup,
                         @Query("timezone") String timezone, Callback<TimeZoneResponse> callback);
    }

    public static ProfileService getProfileService() { return PROFILE_SERVICE; }
    private static ProfileService PROFILE_SERVICE = REST_ADAPTER.create(ProfileService.class);

    public interface ProfileService {
        @GET("/profile")
        void updateName(@Query("action") String action, @Query("userID") int userId,
                        @Query("userFirstName") String userFirstName, @Query("userLastName") String userLastName,
                        Callback<ProfileResponse> callback);

        /**
         * updatePassword is the only ProfileService call sent as a form POST, so the old and new
         * passwords go in the request body; updateName and updateEmail put every value in the
         * query string.
         */
        @FormUrlEncoded
        @POST("/profile")
        void updatePassword(@Field("action") String action, @Field("userID") int userId,
                        @Field("oldPassword") String oldPassword, @Field("newPassword") String newPassword,
                        Callback<ProfileResponse> callback);

        @GET("/profile")
        void updateEmail(@Query("action") String action, @Query("userID") int userId,
                        @Query("newEmail") String newEmail, @Query("mac") String mac,
                        Callback<ProfileResponse> callback);
    }

    public static CgiRemoteGatewayService getCgiRemoteGatewayService() { return CGI_REMOTE_GATEWAY_SERVICE; }
    /**
     * Built from REST_ADAPTER like the asynchronous services, so it is also recreated by
     * updateServiceAdapterUrl.
     */
    private static CgiRemoteGatewayService CGI_REMOTE_GATEWAY_SERVICE = REST_ADAPTER.create(CgiRemoteGatewayService.class);

    public interface CgiRemoteGatewayService {
        /**
         * This is the only method here with a return type and no Callback, so Retrofit runs it
         * synchronously on the calling thread and throws RetrofitError on failure. On Android it
         * has to be called off the main thread.
         */
        @GET("/connectionstring")
        CGIRemoteGatewayResponse cgiRemoteGateway(@Query("mac") String mac, @Query("key") String key,
                                               @Query("userID") int userId, @Query("token") String token,
                                               @Query("userGroup") String userGroup, @Query("planType") int planType,
                                               @Query("string1") String string1, @Query("sessionID") String sessionId,
                                               @Query("encode") int encode);
    }

    public interface SimulatedRemoteGatewayService {
        @GET("/connectionstring")
        CGIRemoteGatewayResponse simulatedRemoteGateway(@Query("mac") String mac, @Query("key") String key,
                                                   @Query("userID") int userId, @Query("token") String token,
                                                   @Query("userGroup") String userGroup, @Query("planType") int planType,
                                                   @Query("string1") String string1, @Query("sessionID") String sessionId,
                                                   @Query("encode") int encode);
    }

    public static CameraH210ClientNetworkService getCameraH210ClientNetworkService() { return CAMERA_H210_CLIENT_NETWORK_SERVICE; }
    /**
     * Made from its own final adapter, so it keeps the device-local endpoint whatever
     * updateServiceAdapterUrl does.
     */
    private static CameraH210ClientNetworkService CAMERA_H210_CLIENT_NETWORK_SERVICE = CAMERA_H210_CLIENT_NETWORK_SERVICE_REST_ADAPTER.create(CameraH210ClientNetworkService.class);

    public interface CameraH210ClientNetworkService {
        /**
         * Both calls use the same CGI path and pass the device login as query values; they differ
         * in the cmd and action values and in the extra param string. Jackson parses the survey
         * response into a List of WifiNetwork.
         */
        @GET("/cgi-bin/jvsweb.cgi")
        void cameraH210WifiSurvey(@Query("cmd") String cmd, @Query("action") String action,
                                  @Query("username") String username, @Query("password") String password,
                                  Callback<List<WifiNetwork>> callback);

        @GET("/cgi-bin/jvsweb.cgi")
        void setCameraH210ClientNetwork(@Query("cmd") String cmd, @Query("action") String action,
                                        @Query("username") String username, @Query("password") String password,
                                        @Query("param") String param ,Callback<CameraH210ClientNetworkResponse> callback);
    }

    public static Lock6iClientNetworkService getLock6iClientNetworkService() { return LOCK_6I_CLIENT_NETWORK_SERVICE; }
    private static Lock6iClientNetworkService LOCK_6I_CLIENT_NETWORK_SERVICE = LOCK_6I_CLIENT_NETWORK_SERVICE_REST_ADAPTER.create(Lock6iClientNetworkService.class);

    public interface Lock6iClientNetworkService {
        /**
         * The request shape matches CameraH210ClientNetworkService and, by default, the same
         * address; only the response type of the set call differs.
         */
        @GET("/cgi-bin/jvsweb.cgi")
        void lock6iWifiSurvey(@Query("cmd") String cmd, @Query("action") String action,
                                  @Query("username") String username, @Query("password") String password,
                                  Callback<List<WifiNetwork>> callback);

        @GET("/cgi-bin/jvsweb.cgi")
        void setLock6iClientNetwork(@Query("cmd") String cmd, @Query("action") String action,
                                        @Query("username") String username, @Query("password") String password,
                                        @Query("param") String param ,Callback<Lock6iClientNetworkResponse> callback);
    }

    public static CameraClientNetworkServiceApx getCameraClientNetworkServiceApx() { return CAMERA_CLIENT_NETWORK_SERVICE_APX; }
    private static CameraClientNetworkServiceApx CAMERA_CLIENT_NETWORK_SERVICE_APX = CAMERA_CLIENT_NETWORK_SERVICE_REST_ADAPTER_APX.create(CameraClientNetworkServiceApx.class);

    public interface CameraClientNetworkServiceApx {
        /**
         * The scan and the scan-result fetch use separate CGI paths with the same user and pwd
         * values. The body reaches the callback typed as a String through JsonConverter rather
         * than as a mapped model.
         */
        @GET("/cgi-bin/wifi_scan.cgi")
        void cameraWifiScan(@Query("user") String user, @Query("pwd") String pwd,
                                  Callback<String> callback);

        @GET("/cgi-bin/get_wifi_scan_result.cgi")
        void cameraWifiScanResult(@Query("user") String user, @Query("pwd") String pwd,
                                Callback<String> callback);

        /**
         * Every Wi-Fi setting is its own query value. The numeric settings are sent unchanged as
         * decimal text, followed by the device user and pwd.
         */
        @GET("/cgi-bin/set_wifi.cgi")
        void setCameraWifi(@Query("wifi_enable") int wifiEnable, @Query("net_type") int netType,
                                  @Query("enc_type") int encType, @Query("auth_mode") int authMode,
                                  @Query("def_keyid") int defKeyid,@Query("wifi_ssid") String wifiSsid,
                                  @Query("wifi_pwd") String wifiPwd,@Query("wifi_keyformat") int wifiKeyformat,
                                  @Query("user") String user,@Query("pwd") String pwd, Callback<String> callback);
    }

    public static ResetPasswordService getResetPasswordService() { return RESET_PASSWORD_SERVICE; }
    private static ResetPasswordService RESET_PASSWORD_SERVICE = REST_ADAPTER.create(ResetPasswordService.class);

    public interface ResetPasswordService {
        /**
         * Only the email is sent, and the result is read into the shared BaseResponse, as with
         * AddUserService and ContactService.
         */
        @GET("/password")
        void resetPassword(@Query("email") String email, Callback<BaseResponse> callback);
    }

    public static AddUserService getAddUserService() { return ADD_USER_SERVICE; }
    private static AddUserService ADD_USER_SERVICE = REST_ADAPTER.create(AddUserService.class);

    public interface AddUserService {
        /**
         * email and confirmEmail are both forwarded as given; nothing here compares them.
         */
        @GET("/register_user")
        void addUser(@Query("account") String account, @Query("firstName") String firstName,
                     @Query("lastName") String lastName, @Query("email") String email,
                     @Query("confirmEmail") String confirmEmail, @Query("access") int access,
                     @Query("change") int change, Callback<BaseResponse> callback);
    }

    public static ContactService getContactService() { return CONTACT_SERVICE; }
    private static ContactService CONTACT_SERVICE = REST_ADAPTER.create(ContactService.class);

    public interface ContactService {
        /**
         * The form field names mix cases and styles, such as Username and rep_id, and must be kept
         * exactly as written because they become the body keys.
         */
        @FormUrlEncoded
        @POST("/contact/")
        void contact(@Field("Username") String userName, @Field("Password") String password,
                     @Field("userID") String userId, @Field("userGroup") String userGroup,
                     @Field("rep_id") String repId, @Field("text") String text,
                     Callback<BaseResponse> callback);
    }

    public interface NativeEventService {
        @GET("/nativeEvents")
        void getNativeEvent(@Query("userID") Integer userId, @Query("userGroup") String userGroup,
                            @Query("token") String token, @Query("alertType") String alertType,
                            @Query("mac") String mac, Callback<AlertNativeEventResponse> callback);
    }
}
