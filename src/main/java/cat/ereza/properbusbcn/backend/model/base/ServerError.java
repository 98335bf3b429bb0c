package cat.ereza.properbusbcn.backend.model.base;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Error of a failed request. Serializable because it travels inside ParsedTimesResponse.
 */
public class ServerError implements Serializable {

    /**
     * One of the ERROR_* codes in ServerAccess.
     */
    @SerializedName("code")
    private String code;

    /**
     * Free text; for ERROR_CODE_FEATURE_DISABLED_BY_COMPANY it is the URL to open.
     */
    @SerializedName("description")
    private String description;

    /**
     * One of the ERROR_* codes; Gson leaves it null when the JSON has no code key.
     */
    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    /**
     * Read as a URL only under ERROR_CODE_FEATURE_DISABLED_BY_COMPANY; for other codes it is text
     * to show, or null.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
