/*
 * Extends the shared status-and-error response with the server's data version and the sync
 * payload. ServerAccess builds error instances through newInstance, which needs this class's
 * default no-argument constructor, and sets only status and error, so dataVersion stays 0 and
 * result stays null.
 */
package cat.ereza.properbusbcn.backend.model.sync;

import cat.ereza.properbusbcn.backend.model.base.ServerResponse;

import com.google.gson.annotations.SerializedName;

public class ServerSyncResponse extends ServerResponse {
    @SuppressWarnings("CanBeFinal")
    @SerializedName("data_version")
    private long dataVersion;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("result")
    private ServerSyncResult result;

    public long getDataVersion() {
        return dataVersion;
    }

    public void setDataVersion(long dataVersion) {
        this.dataVersion = dataVersion;
    }

    public ServerSyncResult getResult() {
        return result;
    }

    public void setResult(ServerSyncResult result) {
        this.result = result;
    }
}
