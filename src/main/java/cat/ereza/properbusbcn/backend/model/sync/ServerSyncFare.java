/*
 * Holds one fare as Gson reads it from the sync JSON: an ID, translations, a price for each zone
 * count from one to six, an image URL and a type string. Prices are boxed Doubles, so a price
 * missing from the JSON stays null rather than 0.0 and must be checked before unboxing. A missing
 * id becomes 0.
 */
package cat.ereza.properbusbcn.backend.model.sync;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ServerSyncFare {
    /**
     * Suppresses the IDE's make-final hint; the fields are assigned by Gson through reflection
     * rather than in visible code.
     */
    @SuppressWarnings("CanBeFinal")
    @SerializedName("id")
    private int id;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("translations")
    private List<ServerSyncFareTranslation> translations;

    /**
     * Only the one-zone key is singular (price_1_zone) while the rest use "zones", and each key
     * must match the JSON exactly or the field stays null.
     */
    @SuppressWarnings("CanBeFinal")
    @SerializedName("price_1_zone")
    private Double price1Zone;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("price_2_zones")
    private Double price2Zones;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("price_3_zones")
    private Double price3Zones;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("price_4_zones")
    private Double price4Zones;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("price_5_zones")
    private Double price5Zones;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("price_6_zones")
    private Double price6Zones;

    @SuppressWarnings("CanBeFinal")
    @SerializedName("image_url")
    private String imageUrl;

    /**
     * Kept as a plain string, so any value the server sends is stored unchanged.
     */
    @SuppressWarnings("CanBeFinal")
    @SerializedName("type")
    private String type;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public List<ServerSyncFareTranslation> getTranslations() {
        return translations;
    }

    public void setTranslations(List<ServerSyncFareTranslation> translations) {
        this.translations = translations;
    }

    public Double getPrice1Zone() {
        return price1Zone;
    }

    public void setPrice1Zone(Double price1Zone) {
        this.price1Zone = price1Zone;
    }

    public Double getPrice2Zones() {
        return price2Zones;
    }

    public void setPrice2Zones(Double price2Zones) {
        this.price2Zones = price2Zones;
    }

    public Double getPrice3Zones() {
        return price3Zones;
    }

    public void setPrice3Zones(Double price3Zones) {
        this.price3Zones = price3Zones;
    }

    public Double getPrice4Zones() {
        return price4Zones;
    }

    public void setPrice4Zones(Double price4Zones) {
        this.price4Zones = price4Zones;
    }

    public Double getPrice5Zones() {
        return price5Zones;
    }

    public void setPrice5Zones(Double price5Zones) {
        this.price5Zones = price5Zones;
    }

    public Double getPrice6Zones() {
        return price6Zones;
    }

    public void setPrice6Zones(Double price6Zones) {
        this.price6Zones = price6Zones;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
