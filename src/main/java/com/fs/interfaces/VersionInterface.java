package com.fs.interfaces;

/**
 * Interface VersionInterface
 *
 * A class that tells its revision.
 */
public interface VersionInterface
{

    /**
     * Method fetchVersion
     *
     * @return one "class name=$Revision$" line per class in the chain
     *
     */
    public String fetchVersion();
}
