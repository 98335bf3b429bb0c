/*
 * Declares the Retrofit HTTP API: one GET for sync data keyed by the local data version, one GET
 * for times at a stop ID. Each returns a Call that the caller must execute.
 */
package cat.ereza.properbusbcn.backend;

import cat.ereza.properbusbcn.backend.model.sync.ServerSyncResponse;
import cat.ereza.properbusbcn.backend.model.times.ServerTimesResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface BackendService {

    @GET("sync/{data_version}")
    Call<ServerSyncResponse> getSyncData(@Path("data_version") long dataVersion);

    @GET("times/{stop_id}")
    Call<ServerTimesResponse> getTimesForStopId(@Path("stop_id") int stopId);

}
