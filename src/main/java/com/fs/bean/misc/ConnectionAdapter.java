package com.fs.bean.misc;

import org.apache.commons.dbcp2.DelegatingConnection;

import java.sql.Connection;
import java.util.Properties;

/**
 * Class ConnectionAdapter
 *
 * A connection that hands every call on to the one it wraps, and keeps the settings name and the
 * connection info it was opened with.
 */
public class ConnectionAdapter extends DelegatingConnection<Connection>
{
    private String sDB;
    private Properties oInfo;
    private boolean bRelease = true;

    /**
     * Constructor ConnectionAdapter
     *
     * @param oConnection
     * @param sDB the settings name
     * @param oInfo driver, user and url
     *
     */
    public ConnectionAdapter(Connection oConnection, String sDB, Properties oInfo)
    {
        super(oConnection);
        this.sDB = sDB;
        this.oInfo = oInfo;
    }

    /**
     * Method setRelease
     *
     * @param bRelease
     *
     */
    public void setRelease(boolean bRelease)
    {
        this.bRelease = bRelease;
    }
}
