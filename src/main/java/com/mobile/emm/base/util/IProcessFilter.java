package com.mobile.emm.base.util;

/**
 * Simple process filter interface class for
 */
public interface IProcessFilter {
    /**
     * Decide whether the specify process should be checked.
     *
     * @return True to check the process, false to skip it.
     */
    boolean onProcessFiltered(String processName);
}
