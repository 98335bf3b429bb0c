/*
 * Payload of a times reply as Gson reads it: the data_sources and next_arrivals JSON arrays, kept
 * as plain arrays, each left null when its key is absent from the JSON.
 */
package cat.ereza.properbusbcn.backend.model.times;

import com.google.gson.annotations.SerializedName;

public class ServerTimesResult {

    @SerializedName("data_sources")
    private ServerTimesDataSource[] dataSources;

    @SerializedName("next_arrivals")
    private ServerTimesNextArrival[] nextArrivals;

    public ServerTimesNextArrival[] getNextArrivals() {
        return nextArrivals;
    }

    public void setNextArrivals(ServerTimesNextArrival[] nextArrivals) {
        this.nextArrivals = nextArrivals;
    }

    public ServerTimesDataSource[] getDataSources() {
        return dataSources;
    }

    public void setDataSources(ServerTimesDataSource[] dataSources) {
        this.dataSources = dataSources;
    }
}
