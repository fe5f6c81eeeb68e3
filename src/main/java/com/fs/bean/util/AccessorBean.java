package com.fs.bean.util;

/**
 * Class AccessorBean
 *
 * The signed-in user's context: user, branch and working date.
 */
public class AccessorBean
{
    private String sFsUser;
    private String sFsBranch;
    private String sFsDate;

    /**
     * Constructor AccessorBean
     *
     */
    public AccessorBean()
    {
    }

    /**
     * Method getFsUser
     *
     */
    public String getFsUser()
    {
        return sFsUser;
    }

    /**
     * Method setFsUser
     *
     */
    public void setFsUser(String sFsUser)
    {
        this.sFsUser = sFsUser;
    }

    /**
     * Method getFsBranch
     *
     */
    public String getFsBranch()
    {
        return sFsBranch;
    }

    /**
     * Method setFsBranch
     *
     */
    public void setFsBranch(String sFsBranch)
    {
        this.sFsBranch = sFsBranch;
    }

    /**
     * Method getFsDate
     *
     */
    public String getFsDate()
    {
        return sFsDate;
    }

    /**
     * Method setFsDate
     *
     */
    public void setFsDate(String sFsDate)
    {
        this.sFsDate = sFsDate;
    }
}
