/*
 * Gson model of a fare's texts in one language, read-only through getters. Each field is bound to
 * the JSON key in its SerializedName, so the key, not the Java name, has to match the server.
 */
package cat.ereza.properbusbcn.backend.model.sync;

import com.google.gson.annotations.SerializedName;

/**
 * The texts of a fare in one language (code "ca", "es" or "en").
 */
public class ServerSyncFareTranslation {
    @SuppressWarnings("CanBeFinal")
    @SerializedName("code")
    private String code;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("name")
    private String name;

    /**
     * The JSON keys are snake case, such as short_description, while the fields are camel case;
     * SerializedName links each pair.
     */
    @SuppressWarnings("CanBeFinal")
    @SerializedName("short_description")
    private String shortDescription;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("long_description")
    private String longDescription;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("how_to_buy")
    private String howToBuy;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getLongDescription() {
        return longDescription;
    }

    public String getHowToBuy() {
        return howToBuy;
    }
}
