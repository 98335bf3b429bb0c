package cat.ereza.properbusbcn.database.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A stop of any kind (bus, metro, train or tram). It has no collection of its route steps, so it
 * stays plain enough to travel in bundles, intents and Gson.
 */
@DatabaseTable (tableName = "stop")
public class Stop implements Serializable
{
    //ORMLite
    public static final String FIELD_ID = "id";
    // Integer stop code used as primary key; ServerSyncRoute lists its stops by this id.
    @DatabaseField(canBeNull = false, columnName = FIELD_ID, dataType = DataType.INTEGER, id = true)
    private int id;

    public static final String FIELD_NAME = "name";
    // A null name means the stop is only known by its id.
    @DatabaseField(canBeNull = true, columnName = FIELD_NAME, dataType = DataType.STRING)
    private String name;

    public static final String FIELD_LATITUDE = "latitude";
    // Boxed so a stop with no position is stored as NULL; callers null-check them.
    @DatabaseField(canBeNull = true, columnName = FIELD_LATITUDE, dataType = DataType.DOUBLE_OBJ)
    private Double latitude;

    public static final String FIELD_LONGITUDE = "longitude";
    @DatabaseField(canBeNull = true, columnName = FIELD_LONGITUDE, dataType = DataType.DOUBLE_OBJ)
    private Double longitude;

    public static final String FIELD_TYPE = "type";
    // Stored as the constant's name, like Fare.FareType.
    @DatabaseField(canBeNull = false, columnName = FIELD_TYPE, dataType = DataType.ENUM_STRING)
    private StopType type;

    //Mandatory for ORMLite
    public Stop() {}

    //Other constructors
    /**
     * A placeholder that carries only the id. The type defaults to BUS_STICK, as callers switch on
     * it before the full stop is loaded.
     */
    public Stop(int id)
    {
        this.id = id;
        this.type = StopType.BUS_STICK;
    }

    // latitude and longitude may be null for a stop with no position; type must not be null, as
    // its column rejects NULL.
    public Stop(int id, String name, Double latitude, Double longitude, StopType type)
    {
        this.id = id;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.type = type;
    }

    //Getters
    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    // Null when the stop has no position; unboxing it unchecked throws NullPointerException.
    public Double getLatitude()
    {
        return latitude;
    }

    public Double getLongitude()
    {
        return longitude;
    }

    public StopType getType()
    {
        return type;
    }

    // Stored by name, not ordinal, so new constants can go anywhere in the list.
    public enum StopType
    {
        /**
         * These names are written to the type column as text, so renaming one orphans stored rows.
         */
        BUS_STICK, BUS_SHELTER, BUS_SOLAR, METRO_TMB, METRO_FGC, TRAIN_FGC, TRAIN_RODALIES, TRAM;
    }
}
