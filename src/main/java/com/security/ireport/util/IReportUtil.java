package com.security.ireport.util;

import java.io.File;
import java.util.Locale;

import org.apache.struts2.ServletActionContext;

/**
 * Report texts, the chart image folder and the query view setting.
 */
public final class IReportUtil {
    
    private IReportUtil() {
    }
    
    /**
     * @return the text of that key in reports/&lt;reportId&gt;.properties, the key when missing
     */
    public static String getProperty(String key, String reportId, Locale locale) {
        return LocaleUtil.getText("reports." + reportId, key, locale);
    }
    
    /**
     * @return temp/images under the web root, where chart images are written and served from
     */
    public static String getIReportTempImagePath() {
        return ServletActionContext.getServletContext().getRealPath("/") + File.separator + "temp" + File.separator
            + "images";
    }
    
    /**
     * @return the showQueryReportType setting trimmed, "0" when it is unset or blank
     */
    public static String parseShowQueryReportType(String showQueryReportType) {
        return IReportConfCheckUtil.isStringEmpty(showQueryReportType) ? "0" : showQueryReportType.trim();
    }
}
