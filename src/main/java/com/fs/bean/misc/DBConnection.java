package com.fs.bean.misc;

import com.fs.bean.util.GlobalVariable;

import org.apache.commons.dbcp2.BasicDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Class DBConnection
 *
 * Pooled connections, one pool per settings name, made on first use from sDB_DRIVER, sDB_URL,
 * sDB_USER and sDB_PASSWORD. Closing a connection gives it back to its pool.
 */
public class DBConnection
{
    private static Map<String, BasicDataSource> oPools = new HashMap<String, BasicDataSource>();

    /**
     * Method getConnection
     *
     * @param sDB the settings name
     * @return
     *
     */
    public static Connection getConnection(String sDB) throws SQLException
    {
        BasicDataSource oPool;

        synchronized (oPools)
        {
            oPool = oPools.get(sDB);
            if (oPool == null)
            {
                oPool = new BasicDataSource();
                oPool.setDriverClassName((String) GlobalVariable.getVariable(sDB + "_DRIVER"));
                oPool.setUrl((String) GlobalVariable.getVariable(sDB + "_URL"));
                oPool.setUsername((String) GlobalVariable.getVariable(sDB + "_USER"));
                oPool.setPassword((String) GlobalVariable.getVariable(sDB + "_PASSWORD"));
                oPools.put(sDB, oPool);
            }
        }
        return oPool.getConnection();
    }
}
