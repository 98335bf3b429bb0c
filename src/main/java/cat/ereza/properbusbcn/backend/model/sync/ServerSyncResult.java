/*
 * Groups the four entity lists of a sync payload (stops, lines, companies and fares) as Gson reads
 * them from the result object. Any list whose key is absent stays null, while an empty JSON array
 * gives an empty list, so consumers must check each list before iterating.
 */
package cat.ereza.properbusbcn.backend.model.sync;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServerSyncResult {
    @SuppressWarnings("CanBeFinal")
    @SerializedName("stops")
    private List<ServerSyncStop> stops;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("lines")
    private List<ServerSyncLine> lines;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("companies")
    private List<ServerSyncCompany> companies;

    /**
     * Each element is a ServerSyncFare, whose per-zone prices may be null.
     */
    @SuppressWarnings("CanBeFinal")
    @SerializedName("fares")
    private List<ServerSyncFare> fares;

    public List<ServerSyncStop> getStops() {
        return stops;
    }

    public void setStops(List<ServerSyncStop> stops) {
        this.stops = stops;
    }

    public List<ServerSyncLine> getLines() {
        return lines;
    }

    public void setLines(List<ServerSyncLine> lines) {
        this.lines = lines;
    }

    public List<ServerSyncCompany> getCompanies() {
        return companies;
    }

    public void setCompanies(List<ServerSyncCompany> companies) {
        this.companies = companies;
    }

    public List<ServerSyncFare> getFares() {
        return fares;
    }

    public void setFares(List<ServerSyncFare> fares) {
        this.fares = fares;
    }
}
