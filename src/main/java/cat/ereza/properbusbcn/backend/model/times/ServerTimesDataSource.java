package cat.ereza.properbusbcn.backend.model.times;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of one data source of the times response and its status (ok, obsolete or unavailable).
 */
public class ServerTimesDataSource {

    @SerializedName("id")
    private String id;

    /**
     * Raw status text; the DataSource bean carries the same id and status for use in the app.
     */
    @SerializedName("status")
    private String status;

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }
}
