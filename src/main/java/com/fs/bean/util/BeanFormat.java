package com.fs.bean.util;

import java.text.SimpleDateFormat;

/**
 * Class BeanFormat
 *
 * Formats values as text.
 */
public class BeanFormat
{

    /**
     * Constructor BeanFormat
     *
     */
    public BeanFormat()
    {
    }

    /**
     * Method formatDate
     *
     * @param oDate
     * @param sPattern a SimpleDateFormat pattern, e.g. dd/MM/yyyy
     * @return
     *
     */
    public String formatDate(java.util.Date oDate, String sPattern)
    {
        return new SimpleDateFormat(sPattern).format(oDate);
    }
}
