/*
 * Opens a JDBC connection for a named database, either from DBConnection's pool or directly from
 * DRIVER, USER, PASSWORD and URL settings read from GlobalVariable. The direct path wraps the
 * driver connection in a ConnectionAdapter with the database name and connection properties.
 */
package com.fs.dev.smart.store;

import com.fs.bean.misc.ConnectionAdapter;
import com.fs.bean.misc.DBConnection;
import com.fs.bean.misc.Trace;
import com.fs.bean.util.GlobalVariable;
import com.fs.dev.smart.utils.LibraryUnity;
import com.fs.interfaces.RelatableInterface;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Class StoreUnity
 *
 */
public class StoreUnity extends LibraryUnity
{

    /**
     * Constructor StoreUnity
     *
     */
    public StoreUnity()
    {
        super();
    }

    /**
     * Constructor StoreUnity
     *
     * @param oParent
     *
     */
    public StoreUnity(RelatableInterface oParent)
    {
        super(oParent);
    }

    /**
     * Method fetchVersion
     *
     * @return
     *
     */
    public String fetchVersion()
    {
        // Appends this class's revision line to the parent's version string; concatenating the
        // Class object writes "class " plus the full name.
        return super.fetchVersion() + StoreUnity.class + "=$Revision$\n";
    }

    /**
     * Method  getNewConnection
     *
     * @param   sDB
     */
    public static Connection getNewConnection(String sDB) throws Exception
    {
        // Defaults to a direct, non-pooled connection.
        return getNewConnection(sDB, false);
    }

    /**
     * Method  getNewConnection
     *
     * @param   sDB
     * @param   isPool
     */
    public static Connection getNewConnection(String sDB, boolean isPool) throws Exception
    {
        if (isPool)
        {
            return DBConnection.getConnection(sDB);
        }

        // Keys are prefixed by the database name, so sDB "ORDERS" reads ORDERS_USER; a null or
        // empty sDB reads plain USER.
        String sUser = (String) GlobalVariable.getVariable((sDB != null && sDB.length() > 0 ? (sDB + "_") : "") + "USER");
        String sPassword = (String) GlobalVariable.getVariable((sDB != null && sDB.length() > 0 ? (sDB + "_") : "") + "PASSWORD");
        String sURL = (String) GlobalVariable.getVariable((sDB != null && sDB.length() > 0 ? (sDB + "_") : "") + "URL");
        String sDriver = (String) GlobalVariable.getVariable((sDB != null && sDB.length() > 0 ? (sDB + "_") : "") + "DRIVER");

        // Settings are checked in the order driver, user, password, URL, and the first missing one
        // throws an SQLException naming sDB; empty strings pass these checks.
        if (sDriver == null)
        {
            throw new SQLException("Driver name is not specified (" + sDB + ")");
        }

        if (sUser == null)
        {
            throw new SQLException("User is not specified (" + sDB + ")");
        }

        if (sPassword == null)
        {
            throw new SQLException("Password is not defined (" + sDB + ")");
        }

        if (sURL == null)
        {
            throw new SQLException("URL is not specified (" + sDB + ")");
        }

        // Loads the driver class before DriverManager is asked for a connection.
        Class.forName(sDriver);

        // The password is not put into oInfo, so the traced properties hold only driver, user and
        // URL.
        Properties oInfo = new Properties();

        oInfo.put("driver", sDriver);
        oInfo.put("user", sUser);
        oInfo.put("url", sURL);

        Trace.info(oInfo);

        ConnectionAdapter oConn = new ConnectionAdapter(DriverManager.getConnection(sURL, sUser, sPassword), sDB, oInfo);

        oConn.setRelease(false);

        return oConn;
    }
}
