/*
 * Stand-in for the platform's signed-in user: name and address.
 */
package com.hs.lego.cbb.user.sdk.model;

import java.io.Serializable;

/**
 * A signed-in user.
 */
public class User implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private final String userName;
    
    private final String ipAdr;
    
    public User(String userName, String ipAdr) {
        this.userName = userName;
        this.ipAdr = ipAdr;
    }
    
    public String getUserName() {
        return userName;
    }
    
    public String getIpAdr() {
        return ipAdr;
    }
}
