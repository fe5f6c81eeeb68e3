package com.fs.bean.util;

/**
 * Class GlobalBean
 *
 * What a unit works under: the user, branch and date of an AccessorBean.
 */
public class GlobalBean
{
    private String sFsUser;
    private String sFsBranch;
    private String sFsDate;

    /**
     * Constructor GlobalBean
     *
     */
    public GlobalBean()
    {
    }

    /**
     * Method obtain
     *
     * @param oAccessor
     *
     */
    public void obtain(AccessorBean oAccessor)
    {
        sFsUser = oAccessor.getFsUser();
        sFsBranch = oAccessor.getFsBranch();
        sFsDate = oAccessor.getFsDate();
    }
}
