/*
 * Top-level Gson target for a times reply: it takes the shared response fields from ServerResponse
 * and adds the payload read from the JSON key result.
 */
package cat.ereza.properbusbcn.backend.model.times;

import cat.ereza.properbusbcn.backend.model.base.ServerResponse;

import com.google.gson.annotations.SerializedName;

public class ServerTimesResponse extends ServerResponse {

    @SerializedName("result")
    private ServerTimesResult result;

    public ServerTimesResult getResult() {
        return result;
    }

    public void setResult(ServerTimesResult result) {
        this.result = result;
    }
}
