package cat.ereza.properbusbcn.database.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Collection;

/**
 * One direction of a line, with its stops in order.
 */
@DatabaseTable (tableName = "route")
public class Route implements Serializable
{
    //ORMLite
    public static final String FIELD_ID = "id";
    // Primary key given by the caller; ORMLite does not generate it.
    @DatabaseField(canBeNull = false, columnName = FIELD_ID, dataType = DataType.STRING, id = true)
    private String id;

    public static final String FIELD_NAME = "name";
    @DatabaseField(canBeNull = true, columnName = FIELD_NAME, dataType = DataType.STRING)
    private String name;

    // Indexed so lookups of the routes of a line use the index on line_id.
    public static final String FIELD_LINE_ID = "line_id";
    // Only the line's id is loaded; callers set the full line themselves.
    @DatabaseField(canBeNull = false, columnName = FIELD_LINE_ID, foreign = true, index = true)
    private Line line;

    // Eager and ordered by the step position, so the first and last steps are the route's ends.
    // The type is Collection so a plain list can be set in its place.
    @ForeignCollectionField (eager = true, orderColumnName = RouteStep.FIELD_ORDERING)
    private Collection<RouteStep> routeSteps;

    //Mandatory for ORMLite
    public Route() {}

    //Other constructors
    public Route(String id, String name, Line line)
    {
        this.id = id;
        this.name = name;
        this.line = line;
    }

    //Getters and setters
    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public Line getLine()
    {
        return line;
    }

    // Puts back the full line, as the foreign field is not auto-refreshed and holds only the id.
    public void setLine(Line line)
    {
        this.line = line;
    }

    // Null on a route built with the constructor until steps are set; a route loaded by ORMLite
    // has them eagerly.
    public Collection<RouteStep> getRouteSteps()
    {
        return routeSteps;
    }

    // Replaces the ORMLite collection; a plain list set here must already be in step order, as the
    // ordering column applies only on load.
    public void setRouteSteps(Collection<RouteStep> routeSteps)
    {
        this.routeSteps = routeSteps;
    }
}
