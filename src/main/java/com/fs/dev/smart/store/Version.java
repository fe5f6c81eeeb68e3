package com.fs.dev.smart.store;

import com.fs.interfaces.VersionInterface;

/**
 * Class Version
 *
 */
public class Version implements VersionInterface
{

    /**
     * Constructor Version
     *
     */
    public Version()
    {
    }

    /**
     * Method fetchVersion
     *
     * @return
     *
     */
    public String fetchVersion()
    {
        // The Class object is written as "class " plus the full name before "=".
        return Version.class + "=$Revision: TSO-20110706-120000 $\n";
    }
}
