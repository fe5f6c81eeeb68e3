package com.fs.interfaces;

import com.fs.bean.util.GlobalBean;

/**
 * Interface RelatableInterface
 *
 * A unit that others work under, and that hands them its GlobalBean.
 */
public interface RelatableInterface
{

    /**
     * Method getGlobal
     *
     * @return the GlobalBean this unit works under, or null
     *
     */
    public GlobalBean getGlobal();
}
