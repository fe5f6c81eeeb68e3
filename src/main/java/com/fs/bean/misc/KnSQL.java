package com.fs.bean.misc;

import com.fs.interfaces.RelatableInterface;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class KnSQL
 *
 * One SQL statement with named parameters written as ?name. Each one is bound to a JDBC
 * placeholder of a PreparedStatement; values never enter the text.
 */
public class KnSQL
{
    private static final Pattern PARAMETER = Pattern.compile("\\?(\\w+)");
    private RelatableInterface oRelatable;
    private StringBuffer oSQL = new StringBuffer();
    private Map<String, Object> oValues = new HashMap<String, Object>();
    private Map<String, Integer> oTypes = new HashMap<String, Integer>();

    /**
     * Constructor KnSQL
     *
     * @param oRelatable the unit the statement runs for
     *
     */
    public KnSQL(RelatableInterface oRelatable)
    {
        this.oRelatable = oRelatable;
    }

    /**
     * Method append
     *
     * @param sText
     *
     */
    public void append(String sText)
    {
        oSQL.append(sText);
    }

    /**
     * Method clear
     *
     * Empties the text and the parameters.
     *
     */
    public void clear()
    {
        oSQL.setLength(0);
        oValues.clear();
        oTypes.clear();
    }

    /**
     * Method setParameter
     *
     * @param sName
     * @param sValue
     *
     */
    public void setParameter(String sName, String sValue)
    {
        setParameter(sName, sValue, Types.VARCHAR);
    }

    /**
     * Method setParameter
     *
     * @param sName
     * @param oValue
     *
     */
    public void setParameter(String sName, java.sql.Date oValue)
    {
        setParameter(sName, oValue, Types.DATE);
    }

    private void setParameter(String sName, Object oValue, int iType)
    {
        oValues.put(sName, oValue);
        oTypes.put(sName, Integer.valueOf(iType));
    }

    /**
     * Method executeQuery
     *
     * @param oConnection
     * @return the rows; LibraryUnity.close closes them with their statement
     *
     */
    public ResultSet executeQuery(Connection oConnection) throws SQLException
    {
        Matcher oMatcher = PARAMETER.matcher(oSQL);
        List<String> oNames = new ArrayList<String>();

        while (oMatcher.find())
        {
            oNames.add(oMatcher.group(1));
        }

        PreparedStatement oStatement = oConnection.prepareStatement(oMatcher.replaceAll("?"));

        for (int i = 0; i < oNames.size(); i++)
        {
            String sName = oNames.get(i);

            if (!oTypes.containsKey(sName))
            {
                oStatement.close();
                throw new SQLException("Parameter is not set (" + sName + ")");
            }
            oStatement.setObject(i + 1, oValues.get(sName), oTypes.get(sName).intValue());
        }
        return oStatement.executeQuery();
    }
}
