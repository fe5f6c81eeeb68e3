/*
 * Tests that StoreUnity builds connections from system properties named by a prefix plus DRIVER,
 * USER, PASSWORD and URL, against an in-memory H2 database. The first test walks the settings one
 * by one and checks each error message; the second checks that a pooled connection, once closed,
 * is handed out again.
 */
package com.fs.dev.smart.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fs.bean.misc.ConnectionAdapter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

/**
 * Connections made from settings given as system properties.
 */
class StoreUnityTest
{
    /**
     * Returns the H2 session id of the connection, which identifies the physical session behind
     * any wrapper.
     */
    static int sessionOf(Connection c) throws SQLException
    {
        try (ResultSet rs = c.createStatement().executeQuery("select session_id()"))
        {
            rs.next();
            return rs.getInt(1);
        }
    }

    @Test
    void directConnectionChecksSettingsInOrder() throws Exception
    {
        String[][] steps = {{"MISS_DRIVER", "org.h2.Driver", "Driver name is not specified (MISS)"},
                {"MISS_USER", "sa", "User is not specified (MISS)"},
                {"MISS_PASSWORD", "", "Password is not defined (MISS)"},
                {"MISS_URL", "jdbc:h2:mem:miss", "URL is not specified (MISS)"}};
        try
        {
            for (String[] step : steps)
            {
                // Each pass expects the error for the first setting still absent, then sets it, so
                // the errors must come in driver, user, password, URL order.
                assertEquals(step[2], assertThrows(SQLException.class, () -> StoreUnity.getNewConnection("MISS")).getMessage());
                System.setProperty(step[0], step[1]);
            }
            try (Connection c = StoreUnity.getNewConnection("MISS"))
            {
                assertTrue(c instanceof ConnectionAdapter);
                sessionOf(c);
            }
        }
        finally
        {
            // Clears the MISS settings even when an assertion fails.
            for (String[] step : steps)
            {
                System.clearProperty(step[0]);
            }
        }
    }

    @Test
    void pooledConnectionReturnsToItsPool() throws Exception
    {
        System.setProperty("POOL_DRIVER", "org.h2.Driver");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes.
        System.setProperty("POOL_URL", "jdbc:h2:mem:pool;DB_CLOSE_DELAY=-1");
        System.setProperty("POOL_USER", "sa");
        System.setProperty("POOL_PASSWORD", "");
        int first;
        try (Connection c = StoreUnity.getNewConnection("POOL", true))
        {
            first = sessionOf(c);
        }
        try (Connection c = StoreUnity.getNewConnection("POOL", true))
        {
            // An equal session id shows that closing the first connection returned its physical
            // session to the pool.
            assertEquals(first, sessionOf(c));
        }
    }
}
