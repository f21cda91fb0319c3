package com.security.logserver.module.condition.common;

import com.google.gson.Gson;
import com.hs.lego.core.sdk.base.ServiceContext;
import com.hs.lego.core.system.syslog.sdk.model.SysOptLog;
import com.hs.lego.core.system.syslog.sdk.service.ISysOptLog;
import com.hs.lego.core.system.syslog.sdk.service.SysoplogLevel;
import com.hs.lego.ui.plat.common.exception.LegoSecurityException;
import com.opensymphony.xwork2.ActionSupport;
import com.security.ireport.util.ProductFaceUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts2.ServletActionContext;

/**
 * Base of the log server's actions: the request and response, text and JSON answers, the
 * action's operation log record and the answer to an attack.
 */
public class BaseAction extends ActionSupport {
    
    private static final long serialVersionUID = 1L;
    
    private transient SysOptLog sysOptLog = new SysOptLog();
    
    /**
     * @return this action's operation log record
     */
    public SysOptLog getSysOptLog() {
        return sysOptLog;
    }
    
    public HttpServletRequest fetchRequest() {
        return ServletActionContext.getRequest();
    }
    
    public HttpServletResponse getResponse() {
        return ServletActionContext.getResponse();
    }
    
    /**
     * Answers with that text.
     */
    public void responseResult(String result) {
        write("text/plain; charset=UTF-8", result);
    }
    
    /**
     * Answers with that object as JSON.
     */
    public void responseResultObj(Object result) {
        write("application/json; charset=UTF-8", new Gson().toJson(result));
    }
    
    private void write(String contentType, String body) {
        HttpServletResponse response = getResponse();
        response.setContentType(contentType);
        try {
            response.getWriter().write(body);
            response.getWriter().flush();
        }
        catch (IOException e) {
            throw new IllegalStateException("the answer cannot be written", e);
        }
    }
    
    /**
     * Logs the request as an attack by the current user and refuses it.
     * 
     * @throws LegoSecurityException always, with error 206
     */
    public void secoOptWithAttack() {
        sysOptLog.setModule("lego.dic.module.user");
        sysOptLog.setOperation("lego.err.attack");
        sysOptLog.setLevel(SysoplogLevel.warning.getValue());
        sysOptLog.setOperator(ProductFaceUtil.getInstance().getUserName());
        sysOptLog.setTerminalIp(fetchRequest().getRemoteAddr());
        sysOptLog.setTarget(fetchRequest().getRequestURI());
        sysOptLog.setTargetLocal(true);
        sysOptLog.setResult(0);
        sysOptLog.setDetail("lego.err.206");
        ServiceContext.getInstance().getService("sysLogService", ISysOptLog.class).writeOptLog(sysOptLog);
        throw new LegoSecurityException(206L);
    }
}
