/*
 * ORMLite entity for the company table: a string id as primary key and a nullable name. The
 * FIELD_* constants hold the column names, so queries can refer to them without repeating the
 * strings.
 */
package cat.ereza.properbusbcn.database.entities;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The company that runs a line.
 */
@DatabaseTable (tableName = "company")
public class Company implements Serializable
{
    //ORMLite
    public static final String FIELD_ID = "id";
    // id = true makes this the primary key, so two companies with the same id map to one row.
    @DatabaseField(canBeNull = false, columnName = FIELD_ID, dataType = DataType.STRING, id = true)
    private String id;

    public static final String FIELD_NAME = "name";
    @DatabaseField(canBeNull = true, columnName = FIELD_NAME, dataType = DataType.STRING)
    private String name;

    //Mandatory for ORMLite
    public Company() {}

    //Other constructors
    public Company(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    //Getters
    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }
}
