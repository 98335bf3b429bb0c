/*
 * Maps one row of the recent_stop table: a stop id and when it was last checked, plus a Stop
 * object that can be attached in memory through transientOriginalStop but is never saved.
 */
package cat.ereza.properbusbcn.database.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable (tableName = "recent_stop")
public class RecentStop implements Serializable
{
    //ORMLite
    public static final String FIELD_ID = "id";
    // As the primary key it allows one row per id; recording the same id again means updating
    // lastChecked, since creating a second row would break the key.
    @DatabaseField(canBeNull = false, columnName = FIELD_ID, dataType = DataType.INTEGER, id = true)
    private int id;

    public static final String FIELD_LAST_CHECKED = "last_checked";
    // DATE_LONG stores the Date as milliseconds since the epoch in an integer column, so values
    // compare and sort numerically.
    @DatabaseField(canBeNull = false, columnName = FIELD_LAST_CHECKED, dataType = DataType.DATE_LONG)
    private Date lastChecked;

    //Extra transient field
    private Stop transientOriginalStop;

    //Mandatory for ORMLite
    public RecentStop() {}

    //Other constructors
    public RecentStop(int id, Date lastChecked)
    {
        this.id = id;
        this.lastChecked = lastChecked;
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

    public Date getLastChecked()
    {
        return lastChecked;
    }

    public void setLastChecked(Date lastChecked)
    {
        this.lastChecked = lastChecked;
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
