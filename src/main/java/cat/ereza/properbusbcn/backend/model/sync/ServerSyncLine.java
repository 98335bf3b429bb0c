/*
 * Gson model of one line from the sync data: its id, name, badge colours, the id of the company
 * that runs it and its routes as nested ServerSyncRoute objects. The company comes as a bare id
 * rather than a nested object.
 */
package cat.ereza.properbusbcn.backend.model.sync;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One line as received from the sync endpoint, with its routes.
 */
public class ServerSyncLine {
    @SuppressWarnings("CanBeFinal")
    @SerializedName("id")
    private String id;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("name")
    private String name;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("fg_color")
    private String fgColor;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("bg_color")
    private String bgColor;

    /**
     * A ServerSyncCompany id, not a company object.
     */
    @SuppressWarnings("CanBeFinal")
    @SerializedName("company_id")
    private String companyId;

    /**
     * Null when the JSON has no routes key, as Gson leaves absent fields unset.
     */
    @SuppressWarnings("CanBeFinal")
    @SerializedName("routes")
    private List<ServerSyncRoute> routes;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getFgColor() {
        return fgColor;
    }

    public String getBgColor() {
        return bgColor;
    }

    public String getCompanyId() {
        return companyId;
    }

    public List<ServerSyncRoute> getRoutes() {
        return routes;
    }
}
