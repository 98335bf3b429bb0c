package cat.ereza.properbusbcn.backend.model.base;

import com.google.gson.annotations.SerializedName;

/**
 * Fields every server response carries. ServerAccess builds error responses through the no-arg
 * constructor of the subclasses.
 */
public abstract class ServerResponse {

    /**
     * "ok", "ko", "up_to_date", "obsolete" or "unavailable" (see ServerAccess).
     */
    @SerializedName("status")
    private String status;

    /**
     * Null unless the request failed.
     */
    @SerializedName("error")
    private ServerError error;

    /**
     * Compared as a string against the values listed above; null if the JSON lacks a status key.
     */
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Null on success; Gson leaves it null when the JSON carries no error object.
     */
    public ServerError getError() {
        return error;
    }

    public void setError(ServerError error) {
        this.error = error;
    }
}
