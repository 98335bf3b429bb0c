package cat.ereza.properbusbcn.database.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A line with the colours of its badge. Its routes point here through route.line_id; there is no
 * collection of them, as lines travel in bundles and Gson.
 */
@DatabaseTable (tableName = "line")
public class Line implements Serializable
{
    //ORMLite
    public static final String FIELD_ID = "id";
    // String primary key, as line ids can hold letters; Route.line_id refers to it.
    @DatabaseField(canBeNull = false, columnName = FIELD_ID, dataType = DataType.STRING, id = true)
    private String id;

    public static final String FIELD_NAME = "name";
    @DatabaseField(canBeNull = true, columnName = FIELD_NAME, dataType = DataType.STRING)
    private String name;

    public static final String FIELD_FG_COLOR = "fg_color";
    // Colours are strings that Color.parseColor reads, e.g. "#FFFFFF".
    @DatabaseField(canBeNull = true, columnName = FIELD_FG_COLOR, dataType = DataType.STRING)
    private String fgColor;

    public static final String FIELD_BG_COLOR = "bg_color";
    @DatabaseField(canBeNull = true, columnName = FIELD_BG_COLOR, dataType = DataType.STRING)
    private String bgColor;

    // The column holds only the company id; foreignAutoRefresh makes ORMLite query the company
    // table each time a line is loaded.
    public static final String FIELD_COMPANY_ID = "company_id";
    // Refreshed with the line, so its name is there; null when the company is unknown.
    @DatabaseField(canBeNull = true, columnName = FIELD_COMPANY_ID, foreign = true, foreignAutoRefresh = true)
    private Company company;

    //Mandatory for ORMLite
    public Line() {}

    //Other constructors
    public Line(String id, String name, String fgColor, String bgColor, Company company)
    {
        // company may be null when the line's company is unknown.
        this.id = id;
        this.name = name;
        this.fgColor = fgColor;
        this.bgColor = bgColor;
        this.company = company;
    }

    //Getters and setters
    public String getId()
    {
        return id;
    }

    // The id is the primary key, so changing it makes the object stand for a different row.
    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public String getFgColor()
    {
        return fgColor;
    }

    // Expects a string Color.parseColor accepts, like the stored values.
    public void setFgColor(String fgColor)
    {
        this.fgColor = fgColor;
    }

    public String getBgColor()
    {
        return bgColor;
    }

    public void setBgColor(String bgColor)
    {
        this.bgColor = bgColor;
    }

    public Company getCompany()
    {
        return company;
    }
}
