package com.security.ireport.util;

import com.hs.lego.core.sdk.base.ServiceContext;
import com.hs.lego.core.system.syslog.sdk.service.ISysOptLog;
import com.opensymphony.xwork2.ActionContext;
import com.security.ireport.model.vo.SysOptLog;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.ServletActionContext;

/**
 * Writes the report module's operation log records through the platform's "sysLogService".
 */
public final class IReportLogManager {
    
    private static final IReportLogManager INSTANCE = new IReportLogManager();
    
    private IReportLogManager() {
    }
    
    public static IReportLogManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * Writes vo as a platform record: its result 0 (success) becomes 1 there, detail parameters
     * follow the detail, the operator defaults to the current user and the address is the
     * request's.
     */
    public void printSysLog(SysOptLog vo) {
        com.hs.lego.core.system.syslog.sdk.model.SysOptLog log = new com.hs.lego.core.system.syslog.sdk.model.SysOptLog();
        log.setDate(new Date());
        log.setModule(vo.getModule());
        log.setOperation(vo.getOperation());
        log.setTarget(vo.getTarget());
        log.setTargetLocal(true);
        log.setLevel(vo.getLevel());
        log.setResult(0 == vo.getResult() ? 1 : 0);
        log.setDetail(null == vo.getDetailPara() ? vo.getDetail() : vo.getDetail() + " "
            + String.join(";", vo.getDetailPara()));
        log.setOperator(null == vo.getOperator() ? ProductFaceUtil.getInstance().getUserName() : vo.getOperator());
        ActionContext ctx = ActionContext.getContext();
        if (null != ctx && null != ctx.get("remoteAddr")) {
            log.setTerminalIp((String)ctx.get("remoteAddr"));
        }
        else if (null != ctx && null != ServletActionContext.getRequest()) {
            HttpServletRequest request = ServletActionContext.getRequest();
            log.setTerminalIp(request.getRemoteAddr());
        }
        ServiceContext.getInstance().getService("sysLogService", ISysOptLog.class).writeOptLog(log);
    }
}
