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
        // Appending the Class object writes "class " plus the full name before "=".
        return (new StringBuffer()).append(Version.class).append(
                "=$Revision: TSO-20110706-120000 $\n").toString();
    }
}
