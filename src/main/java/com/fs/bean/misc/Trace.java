package com.fs.bean.misc;

import java.util.logging.Logger;

/**
 * Class Trace
 *
 * Writes to the log through java.util.logging (stderr by default).
 */
public class Trace
{
    private static final Logger oLogger = Logger.getLogger(Trace.class.getName());

    /**
     * Method info
     *
     * @param oMessage
     *
     */
    public static void info(Object oMessage)
    {
        oLogger.info(String.valueOf(oMessage));
    }
}
