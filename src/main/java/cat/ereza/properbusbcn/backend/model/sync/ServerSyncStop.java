package cat.ereza.properbusbcn.backend.model.sync;

import com.google.gson.annotations.SerializedName;

/**
 * One stop as received from the sync endpoint.
 */
public class ServerSyncStop {
    /**
     * Primitive, so a missing id in the JSON reads as 0 rather than null.
     */
    @SuppressWarnings("CanBeFinal")
    @SerializedName("id")
    private int id;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("name")
    private String name;

    /**
     * Boxed so a stop with no position stays null.
     */
    @SuppressWarnings("CanBeFinal")
    @SerializedName("latitude")
    private Double latitude;

    /**
     * Boxed like latitude and set on its own, so check both before use.
     */
    @SuppressWarnings("CanBeFinal")
    @SerializedName("longitude")
    private Double longitude;

    /**
     * One of metro_tmb, metro_fgc, train_rodalies, train_fgc, tram, bus_shelter, bus_solar or bus_stick.
     */
    @SuppressWarnings("CanBeFinal")
    @SerializedName("type")
    private String type;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    /**
     * Lowercase text as sent; Stop.StopType holds the same values as uppercase constant names.
     */
    public String getType() {
        return type;
    }
}
