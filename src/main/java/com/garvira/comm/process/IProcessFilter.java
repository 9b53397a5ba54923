package com.garvira.comm.process;

/**
 * Abstract the process filter. If it is needed to filter some process, just implement the interface.
 */
public interface IProcessFilter {

    /**
     * Check the process name.
     * @param name  The process name.
     * @return true to check the process, false to skip it.
     */
    boolean onProcessFiltered(String name);
}
