package com.fs.bean;

import com.fs.bean.util.GlobalBean;
import com.fs.interfaces.RelatableInterface;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Class EntityData
 *
 * A record of named fields, each declared with its java.sql.Types type.
 */
public class EntityData
{
    private Map<String, Integer> oSchema = new LinkedHashMap<String, Integer>();
    private Map<String, Object> oValues = new HashMap<String, Object>();
    private RelatableInterface oRelatable;
    private GlobalBean oGlobal;

    /**
     * Constructor EntityData
     *
     */
    public EntityData()
    {
    }

    /**
     * Method addSchema
     *
     * @param sName
     * @param iType java.sql.Types
     *
     */
    public void addSchema(String sName, int iType)
    {
        oSchema.put(sName, Integer.valueOf(iType));
    }

    /**
     * Method setRelatable
     *
     * @param oRelatable
     *
     */
    public void setRelatable(RelatableInterface oRelatable)
    {
        this.oRelatable = oRelatable;
    }

    /**
     * Method init
     *
     * @param oGlobal
     *
     */
    public void init(GlobalBean oGlobal)
    {
        this.oGlobal = oGlobal;
    }

    /**
     * Method setBigDecimal
     *
     * @param sName
     * @param oValue
     *
     */
    public void setBigDecimal(String sName, BigDecimal oValue)
    {
        oValues.put(sName, oValue);
    }

    /**
     * Method setString
     *
     * @param sName
     * @param sValue
     *
     */
    public void setString(String sName, String sValue)
    {
        oValues.put(sName, sValue);
    }

    /**
     * Method getBigDecimal
     *
     * @param sName
     * @return
     *
     */
    public BigDecimal getBigDecimal(String sName)
    {
        return (BigDecimal) oValues.get(sName);
    }

    /**
     * Method isEmpty
     *
     * @return true while no field holds a value
     *
     */
    public boolean isEmpty()
    {
        for (Object oValue : oValues.values())
        {
            if (oValue != null)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Method toString
     *
     * @return every declared field with its value, in declaration order
     *
     */
    public String toString()
    {
        StringBuffer oBuffer = new StringBuffer("{");

        for (String sName : oSchema.keySet())
        {
            if (oBuffer.length() > 1)
            {
                oBuffer.append(", ");
            }
            oBuffer.append(sName).append("=").append(oValues.get(sName));
        }
        return oBuffer.append("}").toString();
    }
}
