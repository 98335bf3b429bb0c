/*
 * Gson model of one route of a line: an id, a name and the ids of its stops.
 */
package cat.ereza.properbusbcn.backend.model.sync;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One route of a line; its stop ids come in route order.
 */
public class ServerSyncRoute {
    @SuppressWarnings("CanBeFinal")
    @SerializedName("id")
    private String id;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("name")
    private String name;

    /**
     * Boxed Integers because Java generic lists can't hold primitives; the order is that of the
     * JSON array.
     */
    @SuppressWarnings("CanBeFinal")
    @SerializedName("stops")
    private List<Integer> stops;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Integer> getStops() {
        return stops;
    }
}
