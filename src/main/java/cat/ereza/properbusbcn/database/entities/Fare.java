/*
 * Maps one row of the fare table through ORMLite annotations: an integer primary key, six nullable
 * prices by zone count, an image URL and a fare type stored by enum name. Translated texts live in
 * separate FareTranslation rows, which ORMLite gathers into fareTranslations by matching their
 * fare_id column to this id. The transient-named fields carry no annotation, so they are never
 * written to or read from the database; callers fill them through their setters.
 */
package cat.ereza.properbusbcn.database.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;

@DatabaseTable (tableName = "fare")
public class Fare implements Serializable
{
    //ORMLite
    public static final String FIELD_ID = "id";
    // id = true makes this the primary key, so no two fares can share a value; it is not
    // generated, so callers must supply it.
    @DatabaseField(canBeNull = false, columnName = FIELD_ID, dataType = DataType.INTEGER, id = true)
    private int id;

    public static final String FIELD_PRICE_1_ZONE = "price_1_zone";
    // DOUBLE_OBJ keeps a column that may hold NULL, which reads back as a null reference rather
    // than 0.0; the same holds for the other five price columns, so callers must null-check before
    // unboxing.
    @DatabaseField(canBeNull = true, columnName = FIELD_PRICE_1_ZONE, dataType = DataType.DOUBLE_OBJ)
    private Double price1Zone;

    public static final String FIELD_PRICE_2_ZONES = "price_2_zones";
    @DatabaseField(canBeNull = true, columnName = FIELD_PRICE_2_ZONES, dataType = DataType.DOUBLE_OBJ)
    private Double price2Zones;

    public static final String FIELD_PRICE_3_ZONES = "price_3_zones";
    @DatabaseField(canBeNull = true, columnName = FIELD_PRICE_3_ZONES, dataType = DataType.DOUBLE_OBJ)
    private Double price3Zones;

    public static final String FIELD_PRICE_4_ZONES = "price_4_zones";
    @DatabaseField(canBeNull = true, columnName = FIELD_PRICE_4_ZONES, dataType = DataType.DOUBLE_OBJ)
    private Double price4Zones;

    public static final String FIELD_PRICE_5_ZONES = "price_5_zones";
    @DatabaseField(canBeNull = true, columnName = FIELD_PRICE_5_ZONES, dataType = DataType.DOUBLE_OBJ)
    private Double price5Zones;

    public static final String FIELD_PRICE_6_ZONES = "price_6_zones";
    @DatabaseField(canBeNull = true, columnName = FIELD_PRICE_6_ZONES, dataType = DataType.DOUBLE_OBJ)
    private Double price6Zones;

    public static final String FIELD_IMAGE_URL = "image_url";
    // canBeNull = false makes the column NOT NULL, so saving a Fare whose imageUrl is null fails
    // in the database.
    @DatabaseField(canBeNull = false, columnName = FIELD_IMAGE_URL, dataType = DataType.STRING)
    private String imageUrl;

    public static final String FIELD_TYPE = "type";
    // ENUM_STRING stores the constant's name, not its ordinal, so reordering FareType is harmless,
    // but renaming or removing a constant leaves existing rows holding a name that no longer maps
    // to one.
    @DatabaseField(canBeNull = false, columnName = FIELD_TYPE, dataType = DataType.ENUM_STRING)
    private FareType type;

    // Filled by ORMLite when a Fare is read: eager = true loads every fare_translation row whose
    // fare_id equals this id right away. No constructor or setter assigns it, so on a Fare built
    // with new it stays null.
    @ForeignCollectionField (eager = true)
    private Collection<FareTranslation> fareTranslations;

    //Extra transient fields that will only be used in memory
    private String transientTranslatedName, transientTranslatedShortDescription, transientTranslatedLongDescription, transientTranslatedHowToBuy;
    // A single price held beside the six zone prices; it is never saved and stays null until
    // setTransientPriceToShow is called, whatever zone prices are stored.
    private Double transientPriceToShow;

    //And this is mandatory for ORMLite
    public Fare() {}

    //Other constructors
    public Fare (int id, Double price1Zone, Double price2Zones, Double price3Zones, Double price4Zones, Double price5Zones, Double price6Zones, String imageUrl, FareType type)
    {
        // Leaves fareTranslations and every transient field null; translations appear only on
        // instances ORMLite reads back.
        this.id = id;
        this.price1Zone = price1Zone;
        this.price2Zones = price2Zones;
        this.price3Zones = price3Zones;
        this.price4Zones = price4Zones;
        this.price5Zones = price5Zones;
        this.price6Zones = price6Zones;
        this.imageUrl = imageUrl;
        this.type = type;
    }

    //Getters and setters
    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public Double getPrice1Zone()
    {
        return price1Zone;
    }

    public void setPrice1Zone(Double price1Zone)
    {
        this.price1Zone = price1Zone;
    }

    public Double getPrice2Zones()
    {
        return price2Zones;
    }

    public void setPrice2Zones(Double price2Zones)
    {
        this.price2Zones = price2Zones;
    }

    public Double getPrice3Zones()
    {
        return price3Zones;
    }

    public void setPrice3Zones(Double price3Zones)
    {
        this.price3Zones = price3Zones;
    }

    public Double getPrice4Zones()
    {
        return price4Zones;
    }

    public void setPrice4Zones(Double price4Zones)
    {
        this.price4Zones = price4Zones;
    }

    public Double getPrice5Zones()
    {
        return price5Zones;
    }

    public void setPrice5Zones(Double price5Zones)
    {
        this.price5Zones = price5Zones;
    }

    public Double getPrice6Zones()
    {
        return price6Zones;
    }

    public void setPrice6Zones(Double price6Zones)
    {
        this.price6Zones = price6Zones;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl)
    {
        this.imageUrl = imageUrl;
    }

    public FareType getType()
    {
        return type;
    }

    public void setType(FareType type)
    {
        this.type = type;
    }

    public Collection<FareTranslation> getFareTranslations()
    {
        // Returns the field itself, not a copy; on a loaded Fare it holds the stored translations
        // in every language, and choosing one is left to the caller.
        return fareTranslations;
    }

    //Now the extra transient fields
    public String getTransientTranslatedName()
    {
        return transientTranslatedName;
    }

    public void setTransientTranslatedName(String transientTranslatedName)
    {
        this.transientTranslatedName = transientTranslatedName;
    }

    public String getTransientTranslatedShortDescription()
    {
        return transientTranslatedShortDescription;
    }

    public void setTransientTranslatedShortDescription(String transientTranslatedShortDescription)
    {
        this.transientTranslatedShortDescription = transientTranslatedShortDescription;
    }

    public String getTransientTranslatedLongDescription()
    {
        return transientTranslatedLongDescription;
    }

    public void setTransientTranslatedLongDescription(String transientTranslatedLongDescription)
    {
        this.transientTranslatedLongDescription = transientTranslatedLongDescription;
    }

    public String getTransientTranslatedHowToBuy()
    {
        return transientTranslatedHowToBuy;
    }

    public void setTransientTranslatedHowToBuy(String transientTranslatedHowToBuy)
    {
        this.transientTranslatedHowToBuy = transientTranslatedHowToBuy;
    }

    public Double getTransientPriceToShow()
    {
        return transientPriceToShow;
    }

    public void setTransientPriceToShow(Double transientPriceToShow)
    {
        this.transientPriceToShow = transientPriceToShow;
    }

    public enum FareType
    {
        /**
         * Since the type column holds the name as a string, adding a constant needs no schema
         * change.
         */
        COMMON, TOURISTIC, SPECIAL_FAMILIES, OTHER;
    }
}
