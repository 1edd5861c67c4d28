/*
 * Stand-in for com.ibm.db2e.jdbc.DB2eDataSource (the DB2e embedded database's data source, which
 * no registry serves). It hands on to embedded Apache Derby: the URL "jdbc:db2e:<folder>/" opens
 * (creating it on first use) the Derby database <folder>/db; the SQL runs on Derby unchanged.
 */
package com.ibm.db2e.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.derby.jdbc.EmbeddedDriver;

public class DB2eDataSource {

    private static final String PREFIX = "jdbc:db2e:";

    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    public Connection getConnection() throws SQLException {
        if (url == null || !url.startsWith(PREFIX)) {
            throw new SQLException("Not a DB2e URL: " + url);
        }
        String folder = url.substring(PREFIX.length());
        if (System.getProperty("derby.stream.error.file") == null) {
            // Derby's log goes beside the database, not into the working folder
            System.setProperty("derby.stream.error.file", new File(folder, "derby.log").getPath());
        }
        // Derby will not create a database in a folder that exists already, as the caller's does.
        return new EmbeddedDriver().connect("jdbc:derby:" + folder + "db;create=true", new Properties());
    }
}
