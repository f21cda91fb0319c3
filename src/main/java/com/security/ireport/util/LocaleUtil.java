package com.security.ireport.util;

import com.opensymphony.xwork2.ActionContext;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The current user's locale and texts from messages.properties.
 */
public final class LocaleUtil {
    
    private LocaleUtil() {
    }
    
    /**
     * @return the locale of the current request, else the default one
     */
    public static Locale getCurrentUserLocale() {
        ActionContext ctx = ActionContext.getContext();
        return null != ctx && null != ctx.getLocale() ? ctx.getLocale() : Locale.getDefault();
    }
    
    /**
     * @return the text of that key in messages.properties, the key itself when missing
     */
    public static String getLocaleText(String key) {
        return getText("messages", key, getCurrentUserLocale());
    }
    
    /**
     * The same as getLocaleText.
     */
    public static String getProperty(String key) {
        return getLocaleText(key);
    }
    
    /**
     * @return the text of that key in the bundle, the key itself when the bundle or key is missing
     */
    static String getText(String bundle, String key, Locale locale) {
        if (null == key || null == locale) {
            return key;
        }
        try {
            return ResourceBundle.getBundle(bundle, locale, LocaleUtil.class.getClassLoader()).getString(key);
        }
        catch (MissingResourceException e) {
            return key;
        }
    }
}
