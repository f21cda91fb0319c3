package com.security.ireport.validator;

import com.security.ireport.engine.PluginManager;
import com.security.ireport.engine.exception.ParaException;
import com.security.ireport.model.vo.JsonValueItem;
import com.security.ireport.model.vo.JsonValueObj;
import com.security.ireport.util.JSONUtil;

/**
 * Checks a report's conditions before the report is queried.
 */
public final class ReportValidatorFactory {
    
    private static final ReportValidatorFactory INSTANCE = new ReportValidatorFactory();
    
    private ReportValidatorFactory() {
    }
    
    public static ReportValidatorFactory getInstance() {
        return INSTANCE;
    }
    
    /**
     * @return false for an unknown report, for text that does not parse into conditions, or for a
     *         dateRange value that is not digits
     */
    public boolean validate(String reportId, String conditionStr) {
        if (null == PluginManager.getInstance().getReportPlugin(reportId)) {
            return false;
        }
        try {
            JsonValueObj dateRange = JSONUtil.transformKeyValueObjMap(conditionStr).get("dateRange");
            if (null != dateRange) {
                for (JsonValueItem item : dateRange.getValueList()) {
                    if (null == item.getValue() || !item.getValue().matches("\\d+")) {
                        return false;
                    }
                }
            }
            return true;
        }
        catch (ParaException e) {
            return false;
        }
    }
}
