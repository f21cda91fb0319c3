/*
 * Stand-in for the platform's service registry: holds the operation log service as "sysLogService".
 */
package com.hs.lego.core.sdk.base;

import com.hs.lego.core.system.syslog.service.SysOptLogImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Services by name.
 */
public final class ServiceContext {
    
    private static final ServiceContext INSTANCE = new ServiceContext();
    
    private final Map<String, Object> services = new HashMap<String, Object>();
    
    private ServiceContext() {
        services.put("sysLogService", new SysOptLogImpl());
    }
    
    public static ServiceContext getInstance() {
        return INSTANCE;
    }
    
    /**
     * @return the service of that name as that type, null when none is registered
     */
    public <T> T getService(String name, Class<T> type) {
        return type.cast(services.get(name));
    }
}
