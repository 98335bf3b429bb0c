/*
 * Maps one row of the favorite_stop table: a saved stop keyed by id, with an optional custom name
 * and color and a required ordering number. A Stop object can be attached in memory through
 * transientOriginalStop, which has no annotation and is never saved.
 */
package cat.ereza.properbusbcn.database.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable (tableName = "favorite_stop")
public class FavoriteStop implements Serializable
{
    //ORMLite
    public static final String FIELD_ID = "id";
    @DatabaseField(canBeNull = false, columnName = FIELD_ID, dataType = DataType.INTEGER, id = true)
    private int id;

    // The column is named name, not custom_name, so raw queries must use this constant's value.
    public static final String FIELD_CUSTOM_NAME = "name";
    @DatabaseField(canBeNull = true, columnName = FIELD_CUSTOM_NAME, dataType = DataType.STRING)
    private String customName;

    public static final String FIELD_COLOR = "color";
    // Kept as free text; nothing here checks its format, and null is allowed.
    @DatabaseField(canBeNull = true, columnName = FIELD_COLOR, dataType = DataType.STRING)
    private String color;

    public static final String FIELD_ORDERING = "ordering";
    // A primitive int under NOT NULL, so a FavoriteStop made with the no-argument constructor
    // saves ordering as 0; nothing here keeps the values unique or without gaps.
    @DatabaseField(canBeNull = false, columnName = FIELD_ORDERING, dataType = DataType.INTEGER)
    private int ordering;

    //Extra transient field
    private Stop transientOriginalStop;

    //Mandatory for ORMLite
    public FavoriteStop() {}

    //Other constructors
    public FavoriteStop(int id, String customName, String color, int ordering)
    {
        this.id = id;
        this.customName = customName;
        this.color = color;
        this.ordering = ordering;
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

    public String getCustomName()
    {
        return customName;
    }

    public void setCustomName(String customName)
    {
        this.customName = customName;
    }

    public String getColor()
    {
        return color;
    }

    public void setColor(String color)
    {
        this.color = color;
    }

    public int getOrdering()
    {
        return ordering;
    }

    public void setOrdering(int ordering)
    {
        this.ordering = ordering;
    }

    public Stop getTransientOriginalStop()
    {
        return transientOriginalStop;
    }

    public void setTransientOriginalStop(Stop transientOriginalStop)
    {
        this.transientOriginalStop = transientOriginalStop;
    }
}
