package com.security.ireport.util;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The module's settings, read once from ireport.properties on the class path, and the log
 * database's connections.
 */
public final class IReportConfigUtil {
    
    private static final IReportConfigUtil INSTANCE = new IReportConfigUtil();
    
    private final Properties config = new Properties();
    
    private volatile String contextPath = "";
    
    private IReportConfigUtil() {
        try (InputStream in = IReportConfigUtil.class.getClassLoader().getResourceAsStream("ireport.properties")) {
            if (null == in) {
                throw new IllegalStateException("ireport.properties cannot be read");
            }
            config.load(in);
        }
        catch (IOException e) {
            throw new IllegalStateException("ireport.properties cannot be read", e);
        }
        org.h2.Driver.load();
    }
    
    public static IReportConfigUtil getInstance() {
        return INSTANCE;
    }
    
    /**
     * @return the setting, null when it is unset
     */
    public String getConfig(String key) {
        return config.getProperty(key);
    }
    
    public String getProductName() {
        return getConfig("report.productName");
    }
    
    /**
     * @return the web application's context path, under which chart images are served
     */
    public String getContextPath() {
        return contextPath;
    }
    
    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }
    
    /**
     * @return a new connection to the log database of db.url, db.user and db.password
     */
    public Connection getConnection()
        throws SQLException {
        return DriverManager.getConnection(getConfig("db.url"), getConfig("db.user"), getConfig("db.password"));
    }
}
