package com.fs.dev.smart.utils;

import com.fs.bean.util.GlobalBean;
import com.fs.interfaces.RelatableInterface;
import com.fs.interfaces.VersionInterface;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Class LibraryUnity
 *
 * Base of the store units: keeps the parent a unit works under.
 */
public class LibraryUnity implements RelatableInterface, VersionInterface
{
    private RelatableInterface oParent;

    /**
     * Constructor LibraryUnity
     *
     */
    public LibraryUnity()
    {
    }

    /**
     * Constructor LibraryUnity
     *
     * @param oParent
     *
     */
    public LibraryUnity(RelatableInterface oParent)
    {
        this.oParent = oParent;
    }

    /**
     * Method fetchVersion
     *
     * @return
     *
     */
    public String fetchVersion()
    {
        return LibraryUnity.class + "=$Revision$\n";
    }

    /**
     * Method getGlobal
     *
     * @return the parent's GlobalBean, or null when there is no parent
     *
     */
    public GlobalBean getGlobal()
    {
        return oParent == null ? null : oParent.getGlobal();
    }

    /**
     * Method close
     *
     * Closes the result set and the statement that made it; a null is ignored.
     *
     * @param oRS
     *
     */
    public void close(ResultSet oRS) throws SQLException
    {
        if (oRS == null)
        {
            return;
        }

        Statement oStatement = oRS.getStatement();

        oRS.close();
        if (oStatement != null)
        {
            oStatement.close();
        }
    }
}
