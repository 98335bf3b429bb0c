/*
 * Gson model of one company from the sync data: an id and a name, read-only through getters, with
 * fields filled in during parsing.
 */
package cat.ereza.properbusbcn.backend.model.sync;

import com.google.gson.annotations.SerializedName;

/**
 * One company as received from the sync endpoint.
 */
public class ServerSyncCompany {
    /**
     * Not final because Gson writes these fields when it parses the JSON.
     */
    @SuppressWarnings("CanBeFinal")
    @SerializedName("id")
    private String id;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("name")
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
