package cat.ereza.properbusbcn.backend;

import cat.ereza.properbusbcn.backend.model.base.ServerError;
import cat.ereza.properbusbcn.backend.model.base.ServerResponse;
import cat.ereza.properbusbcn.backend.model.sync.ServerSyncResponse;
import cat.ereza.properbusbcn.backend.model.times.ServerTimesResponse;
import cat.ereza.properbusbcn.utils.SharedPreferencesUtils;
import cat.ereza.properbusbcn.utils.UserAgentHeaderInterceptor;

import com.google.gson.Gson;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Wraps backend calls so callers always get a response object; network and HTTP failures come back
 * as status ko with a ServerError instead of an exception.
 */
public class ServerAccess {

    // URL to access next-bus JSON; the "server_url" setting overrides it
    private static final String ACCESS_URL = "https://api.busapp.example/v5/";

    /**
     * Response statuses
     */
    public static final String STATUS_OK = "ok";
    public static final String STATUS_KO = "ko";
    public static final String STATUS_UP_TO_DATE = "up_to_date";
    public static final String STATUS_OBSOLETE = "obsolete";
    public static final String STATUS_UNAVAILABLE = "unavailable";

    /**
     * Error codes for unsuccessful responses
     */
    public static final String ERROR_CODE_FEATURE_DISABLED_BY_COMPANY = "ERROR_CODE_FEATURE_DISABLED_BY_COMPANY";
    public static final String ERROR_CODE_NO_DATASOURCE_AVAILABLE = "ERROR_CODE_NO_DATASOURCE_AVAILABLE";
    public static final String ERROR_SERVER_ERROR = "ERROR_SERVER_ERROR";
    public static final String ERROR_SERVER_TIMEOUT = "ERROR_SERVER_TIMEOUT";
    public static final String ERROR_NO_CONNECTION = "ERROR_NO_CONNECTION";


    /**
     * Builds a new client and Retrofit instance on every call.
     */
    private static BackendService getBackendService() {
        // 5 second connect and 30 second read timeouts; exceeding either raises
        // SocketTimeoutException, reported as ERROR_SERVER_TIMEOUT.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new UserAgentHeaderInterceptor());

        Gson gson = new Gson();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(SharedPreferencesUtils.getString("server_url", ACCESS_URL))
                .client(httpClient.build())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        return retrofit.create(BackendService.class);
    }

    /**
     * Get the JSON data to sync the local DB.
     * @return the JSON data or an error response
     */
    public static ServerSyncResponse getSyncData() {
        // Blocking call, so it must not run on the main thread.
        try {
            // Get the current data version and send it to the server
            long currentDataVersion = SharedPreferencesUtils.getLong("cached_data_version", 0);

            Call<ServerSyncResponse> call = getBackendService().getSyncData(currentDataVersion);
            Response<ServerSyncResponse> response = call.execute();

            // Success covers HTTP 200 to 299; the body may still carry its own status field.
            if (response.isSuccessful()) {
                return response.body();
            } else {
                return createServerError(response, ServerSyncResponse.class);
            }
        } catch (IOException e) {
            return createServerErrorFromException(e, ServerSyncResponse.class);
        }
    }

    /**
     * Get next bus estimates for a given stop ID
     * @param stopId the stop to get estimates from
     * @return the JSON data or an error response
     */
    public static ServerTimesResponse getTimesForStopId(int stopId) {
        // Blocking call, so it must not run on the main thread.
        try {
            Call<ServerTimesResponse> call = getBackendService().getTimesForStopId(stopId);
            Response<ServerTimesResponse> response = call.execute();

            if (response.isSuccessful()) {
                return response.body();
            } else {
                return createServerError(response, ServerTimesResponse.class);
            }
        } catch (IOException e) {
            return createServerErrorFromException(e, ServerTimesResponse.class);
        }
    }

    /**
     * Create a server error based on a non successful response
     *
     * @param response      the HTTP response
     * @param responseClass the runtime child class of the server response
     * @param <T>           the child class of ServerResponse to return
     * @return the server response with the error
     */
    private static <T extends ServerResponse> T createServerError(Response<T> response, Class<T> responseClass) {
        // The response class needs an accessible no argument constructor, otherwise this throws
        // RuntimeException.
        T serverResponse;
        try {
            serverResponse = responseClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        serverResponse.setStatus(STATUS_KO);
        // Every non 2xx code maps to ERROR_SERVER_ERROR; the code appears only in the description,
        // e.g. 503 gives "Server error, got HTTP status code 503".
        serverResponse.setError(getErrorFromStatusCode(response.code()));
        return serverResponse;
    }

    /**
     * Create a server error based on an IOException
     *
     * @param exception     the exception
     * @param responseClass the runtime child class of the server response
     * @param <T>           the child class of ServerResponse to return
     * @return the server response with the error
     */
    private static <T extends ServerResponse> T createServerErrorFromException(IOException exception, Class<T> responseClass) {
        // The response class needs an accessible no argument constructor, otherwise this throws
        // RuntimeException.
        T serverResponse;
        try {
            serverResponse = responseClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        serverResponse.setStatus(STATUS_KO);
        serverResponse.setError(getErrorFromException(exception));
        return serverResponse;
    }

    /**
     * Get a ServerError from an HTTP status code
     *
     * @param statusCode the HTTP status code
     * @return a new ServerError with the proper code & description
     */
    private static ServerError getErrorFromStatusCode(int statusCode) {
        ServerError error = new ServerError();
        error.setCode(ERROR_SERVER_ERROR);
        error.setDescription("Server error, got HTTP status code " + statusCode);
        return error;
    }

    /**
     * Get a ServerError from an IOException
     *
     * @param exception the IOException
     * @return a new ServerError with the proper code & description
     */
    private static ServerError getErrorFromException(IOException exception) {
        ServerError error = new ServerError();
        // Only timeouts are distinguished; every other IOException is treated as no connection.
        if (exception instanceof SocketTimeoutException) {
            error.setCode(ERROR_SERVER_TIMEOUT);
            error.setDescription("Timeout");
        } else {
            error.setCode(ERROR_NO_CONNECTION);
            error.setDescription("No connection");
        }
        return error;
    }
}
