/*
 * Maps one row of the fare_translation table: the texts of one fare in one language, all four
 * required. Each row points to its Fare through the indexed fare_id column, which is what lets
 * Fare's eager collection gather every translation of a fare; picking a language by languageCode
 * is left to the caller.
 */
package cat.ereza.properbusbcn.database.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "fare_translation")
public class FareTranslation implements Serializable
{
    //ORMLite
    public static final String FIELD_FARE_ID = "fare_id";
    /**
     * foreign = true writes only the Fare's id into fare_id; on rows read back, this Fare holds
     * just that id unless refreshed, so its prices and other columns are absent. The index serves
     * the lookup by fare_id that loading a Fare's translations performs.
     */
    @DatabaseField (canBeNull = false, columnName = FIELD_FARE_ID, foreign = true, index = true)
    private Fare fare;

    public static final String FIELD_LANGUAGE_CODE = "language_code";
    /**
     * No uniqueness is declared, so several rows may share a fare and a language code.
     */
    @DatabaseField (canBeNull = false, columnName = FIELD_LANGUAGE_CODE, dataType = DataType.STRING)
    private String languageCode;

    public static final String FIELD_NAME = "name";
    @DatabaseField (canBeNull = false, columnName = FIELD_NAME, dataType = DataType.STRING)
    private String name;

    public static final String FIELD_SHORT_DESCRIPTION = "short_description";
    @DatabaseField (canBeNull = false, columnName = FIELD_SHORT_DESCRIPTION, dataType = DataType.STRING)
    private String shortDescription;

    public static final String FIELD_LONG_DESCRIPTION = "long_description";
    @DatabaseField (canBeNull = false, columnName = FIELD_LONG_DESCRIPTION, dataType = DataType.STRING)
    private String longDescription;

    public static final String FIELD_HOW_TO_BUY = "how_to_buy";
    @DatabaseField (canBeNull = false, columnName = FIELD_HOW_TO_BUY, dataType = DataType.STRING)
    private String howToBuy;

    //Constructors
    public FareTranslation()
    {

    }

    /**
     * fare must already carry the id of its stored Fare, since that id is what gets written to
     * fare_id.
     */
    public FareTranslation (Fare fare, String languageCode, String name, String shortDescription, String longDescription, String howToBuy)
    {
        this.fare = fare;
        this.languageCode = languageCode;
        this.name = name;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.howToBuy = howToBuy;
    }

    //Getters and setters
    public Fare getFare()
    {
        return fare;
    }

    public void setFare(Fare fare)
    {
        this.fare = fare;
    }

    public String getLanguageCode()
    {
        return languageCode;
    }

    public void setLanguageCode(String languageCode)
    {
        this.languageCode = languageCode;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getShortDescription()
    {
        return shortDescription;
    }

    public void setShortDescription(String shortDescription)
    {
        this.shortDescription = shortDescription;
    }

    public String getLongDescription()
    {
        return longDescription;
    }

    public void setLongDescription(String longDescription)
    {
        this.longDescription = longDescription;
    }

    public String getHowToBuy()
    {
        return howToBuy;
    }

    public void setHowToBuy(String howToBuy)
    {
        this.howToBuy = howToBuy;
    }
}
