/*
 * Maps one row of the route_step table, linking a Route to a Stop at a given position. Both links
 * are stored as the ids of the referenced objects in indexed columns, so steps can be found by
 * route or by stop; the transientLines list is never saved and is set in memory.
 */
package cat.ereza.properbusbcn.database.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;

@DatabaseTable(tableName = "route_step")
public class RouteStep implements Serializable
{
    //ORMLite
    public static final String FIELD_ROUTE_ID = "route_id";
    /**
     * On rows read back, route and stop hold only their ids unless refreshed, since neither field
     * asks ORMLite to refresh foreign objects automatically.
     */
    @DatabaseField(canBeNull = false, columnName = FIELD_ROUTE_ID, foreign = true, index = true)
    private Route route;

    public static final String FIELD_STOP_ID = "stop_id";
    @DatabaseField(canBeNull = false, columnName = FIELD_STOP_ID, foreign = true, index = true)
    private Stop stop;

    public static final String FIELD_ORDERING = "ordering";
    /**
     * Position of the stop within its route; no constraint here keeps it unique or without gaps
     * per route.
     */
    @DatabaseField(canBeNull = false, columnName = FIELD_ORDERING, dataType = DataType.INTEGER)
    private int ordering;

    //Extra transient field
    private ArrayList<Line> transientLines;

    //Mandatory for ORMLite
    public RouteStep() {}

    //Other constructors
    public RouteStep(Route route, Stop stop, int ordering)
    {
        this.route = route;
        this.stop = stop;
        this.ordering = ordering;
    }

    //Getters and setters
    public Route getRoute()
    {
        return route;
    }

    public void setRoute(Route route)
    {
        this.route = route;
    }

    public Stop getStop()
    {
        return stop;
    }

    public void setStop(Stop stop)
    {
        this.stop = stop;
    }

    public int getOrdering()
    {
        return ordering;
    }

    public void setOrdering(int ordering)
    {
        this.ordering = ordering;
    }

    public ArrayList<Line> getTransientLines()
    {
        return transientLines;
    }

    public void setTransientLines(ArrayList<Line> transientLines)
    {
        this.transientLines = transientLines;
    }
}
