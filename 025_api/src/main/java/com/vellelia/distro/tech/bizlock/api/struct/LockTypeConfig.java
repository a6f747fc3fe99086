/*
 * Per-lock-type settings: a set of positions, primary-key positions and optional forecast sizes,
 * all set once in the constructor.
 */
package com.vellelia.distro.tech.bizlock.api.struct;

import java.util.Set;

public class LockTypeConfig {
    private final Set<Integer> needBuildIndexesPosSet;
    private final int[] pkPositions;
    private int[] pkPositionForecastSizes;
    private int[] pkROMForecastSizes;
    /**
     * Stays -1 unless the constructor receives a positive value.
     */
    private int lockForecastSize = -1;

    public Set<Integer> getNeedBuildIndexesPosSet() {
        return needBuildIndexesPosSet;
    }

    public int[] getPkPositions() {
        return pkPositions;
    }

    public int[] getPkPositionForecastSizes() {
        return pkPositionForecastSizes;
    }

    public int getLockForecastSize() {
        return lockForecastSize;
    }

    public int[] getPkROMForecastSizes() {
        return pkROMForecastSizes;
    }

    /**
     * The set and arrays are stored as passed, without copying. Example: lockForcastSize 0 or -5
     * leaves lockForecastSize at -1, while 500 stores 500; a null forecast array leaves its field
     * null.
     */
    public LockTypeConfig(Set<Integer> needBuildIndexesPosSet, int[] pkPositions, int lockForcastSize, int[] pkPositionForcastSizes, int[] pkROMForcastSizes) {
        this.needBuildIndexesPosSet = needBuildIndexesPosSet;
        this.pkPositions = pkPositions;
        if (null != pkPositionForcastSizes) {
            this.pkPositionForecastSizes = pkPositionForcastSizes;
        }
        if (lockForcastSize > 0) {
            this.lockForecastSize = lockForcastSize;
        }
        if (null != pkROMForcastSizes) {
            this.pkROMForecastSizes = pkROMForcastSizes;
        }
    }
}
