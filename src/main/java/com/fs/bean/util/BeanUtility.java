package com.fs.bean.util;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;

/**
 * Class BeanUtility
 *
 * Number, date and list helpers. Bank days are Monday to Friday.
 */
public class BeanUtility
{

    /**
     * Constructor BeanUtility
     *
     */
    public BeanUtility()
    {
    }

    /**
     * Method parseBigDecimal
     *
     * @param sText
     * @return null for null or blank text, else the number
     *
     */
    public BigDecimal parseBigDecimal(String sText)
    {
        if (sText == null || sText.trim().length() == 0)
        {
            return null;
        }
        return new BigDecimal(sText.trim());
    }

    /**
     * Method compareDate
     *
     * Compares calendar days only; a null sorts before any date.
     *
     * @param oDate1
     * @param oDate2
     * @return
     *
     */
    public int compareDate(java.util.Date oDate1, java.util.Date oDate2)
    {
        if (oDate1 == null || oDate2 == null)
        {
            return (oDate1 == null ? 0 : 1) - (oDate2 == null ? 0 : 1);
        }
        return toLocalDate(oDate1).compareTo(toLocalDate(oDate2));
    }

    /**
     * Method getLastDateOfMonth
     *
     * @param oDate
     * @return the last calendar day of the month of oDate
     *
     */
    public java.util.Date getLastDateOfMonth(java.util.Date oDate)
    {
        return java.sql.Date.valueOf(toLocalDate(oDate).with(TemporalAdjusters.lastDayOfMonth()));
    }

    /**
     * Method getBankDate
     *
     * @param oDate
     * @param iDays 0 gives oDate or the bank day before it; below 0 the n-th bank day before
     *              oDate; above 0 the n-th bank day after it
     * @return the bank day, or null for a null oDate
     *
     */
    public java.util.Date getBankDate(java.util.Date oDate, int iDays)
    {
        if (oDate == null)
        {
            return null;
        }

        LocalDate oDay = toLocalDate(oDate);
        int iStep = iDays > 0 ? 1 : -1;
        int iLeft = Math.abs(iDays);

        if (iDays == 0)
        {
            // The first bank day counting back from oDate itself.
            oDay = oDay.plusDays(1);
            iLeft = 1;
        }
        while (iLeft > 0)
        {
            oDay = oDay.plusDays(iStep);
            if (isBankDay(oDay))
            {
                iLeft--;
            }
        }
        return java.sql.Date.valueOf(oDay);
    }

    /**
     * Method isInset
     *
     * @param sValue
     * @param sList comma-separated items
     * @return true when sValue equals one item of sList
     *
     */
    public boolean isInset(String sValue, String sList)
    {
        return sList != null && Arrays.asList(sList.split(",")).contains(sValue);
    }

    private static boolean isBankDay(LocalDate oDay)
    {
        return oDay.getDayOfWeek() != DayOfWeek.SATURDAY && oDay.getDayOfWeek() != DayOfWeek.SUNDAY;
    }

    private static LocalDate toLocalDate(java.util.Date oDate)
    {
        return new java.sql.Date(oDate.getTime()).toLocalDate();
    }
}
