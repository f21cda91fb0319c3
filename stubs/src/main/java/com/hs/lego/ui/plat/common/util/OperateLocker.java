/*
 * Stand-in for the platform's operation locker: counts the running operations of each kind.
 */
package com.hs.lego.ui.plat.common.util;

import java.util.EnumMap;
import java.util.Map;

/**
 * Lets at most the kind's maximum of one operation run at once.
 */
public final class OperateLocker {
    
    private static final OperateLocker INSTANCE = new OperateLocker();
    
    private final Map<OperateLockEnum, Integer> running = new EnumMap<OperateLockEnum, Integer>(OperateLockEnum.class);
    
    private OperateLocker() {
    }
    
    public static OperateLocker getInstance() {
        return INSTANCE;
    }
    
    /**
     * @return false when that kind already runs its maximum
     */
    public synchronized boolean addOneExecutingOperate(OperateLockEnum kind) {
        int count = running.getOrDefault(kind, 0);
        if (count >= kind.getMaximum()) {
            return false;
        }
        running.put(kind, count + 1);
        return true;
    }
    
    /**
     * Ends one run of that kind.
     */
    public synchronized void removeOneExecutingOperate(OperateLockEnum kind) {
        running.put(kind, Math.max(0, running.getOrDefault(kind, 0) - 1));
    }
}
