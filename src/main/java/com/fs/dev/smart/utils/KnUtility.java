package com.fs.dev.smart.utils;

import java.sql.Date;

/**
 * Class KnUtility
 *
 * Date and text helpers of the balance routines.
 */
public class KnUtility
{

    /**
     * Method minus
     *
     * @param d
     * @param days
     * @return the date that many calendar days before d
     *
     */
    public Date minus(Date d, int days)
    {
        return Date.valueOf(d.toLocalDate().minusDays(days));
    }

    /**
     * Method subStr
     *
     * @param s
     * @param start
     * @param length
     * @return up to length characters from offset start; "" when s is null or shorter than start
     *
     */
    public String subStr(String s, int start, int length)
    {
        if (s == null || s.length() <= start)
        {
            return "";
        }
        return s.substring(start, Math.min(s.length(), start + length));
    }
}
