package com.fs.bean.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Class GlobalVariable
 *
 * Settings: a Java system property wins, else the entry in global.properties on the classpath.
 */
public class GlobalVariable
{
    private static Properties oSettings;

    /**
     * Method getVariable
     *
     * @param sName
     * @return the setting's value, or null when it is not set
     *
     */
    public static Object getVariable(String sName)
    {
        String sValue = System.getProperty(sName);

        return sValue != null ? sValue : getSettings().getProperty(sName);
    }

    private static synchronized Properties getSettings()
    {
        if (oSettings == null)
        {
            Properties oRead = new Properties();

            try (InputStream oIn = GlobalVariable.class.getResourceAsStream("/global.properties"))
            {
                if (oIn != null)
                {
                    oRead.load(oIn);
                }
            }
            catch (IOException ex)
            {
                throw new IllegalStateException("global.properties cannot be read", ex);
            }
            oSettings = oRead;
        }
        return oSettings;
    }
}
