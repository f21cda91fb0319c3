package com.security.ireport.engine;

import com.security.ireport.model.vo.JsonValueObj;
import com.security.ireport.util.LocaleUtil;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The report sessions by id, each bound to the HTTP session that made it.
 */
public final class ReportSessionManager {
    
    private static final ReportSessionManager INSTANCE = new ReportSessionManager();
    
    /** by HTTP session id and report session id, joined by '/' */
    private final Map<String, ReportSession> sessions = new ConcurrentHashMap<String, ReportSession>();
    
    private final AtomicLong counter = new AtomicLong();
    
    private ReportSessionManager() {
    }
    
    public static ReportSessionManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * @return a new session of that report, null for an unknown report
     */
    public ReportSession createReportSession(String reportId, String httpSessionId, Locale locale) {
        return create(reportId, counter.incrementAndGet(), httpSessionId, locale);
    }
    
    /**
     * Moves the id counter past the given id, so that later new sessions do not take it.
     * 
     * @return a new session of that report under the given id, null for an unknown report or id
     */
    public ReportSession createSessionForBackTask(String reportId, Long id, String httpSessionId, Locale locale) {
        if (null == id) {
            return null;
        }
        long last = counter.get();
        while (last < id && !counter.compareAndSet(last, id)) {
            last = counter.get();
        }
        return create(reportId, id, httpSessionId, locale);
    }
    
    /**
     * @return a new, prepared session of that report for the source session's conditions overlaid
     *         by params; null without the source or for an unknown report
     */
    public ReportSession createSessionForDataDrill(String reportId, Long sourceId, String httpSessionId,
        Map<String, JsonValueObj> params) {
        ReportSession source = getSessionBySessionId(sourceId, httpSessionId);
        if (null == source) {
            return null;
        }
        Map<String, JsonValueObj> cond = new LinkedHashMap<String, JsonValueObj>(source.getParameterMap());
        cond.putAll(params);
        return createNewSessionForDataDrill(reportId, httpSessionId, cond, LocaleUtil.getCurrentUserLocale());
    }
    
    /**
     * @return a new session of that report, prepared for params; null for an unknown report
     */
    public ReportSession createNewSessionForDataDrill(String reportId, String httpSessionId,
        Map<String, JsonValueObj> params, Locale locale) {
        ReportSession session = createReportSession(reportId, httpSessionId, locale);
        if (null != session) {
            session.prepare(params, false);
        }
        return session;
    }
    
    /**
     * @return the session of that id if that HTTP session made it, else null
     */
    public ReportSession getSessionBySessionId(Long id, String httpSessionId) {
        if (null == id) {
            return null;
        }
        return sessions.get(httpSessionId + "/" + id);
    }
    
    /**
     * @return whether that HTTP session has a session of that id
     */
    public boolean hasReportSession(Long id, String httpSessionId) {
        return null != getSessionBySessionId(id, httpSessionId);
    }
    
    private ReportSession create(String reportId, Long id, String httpSessionId, Locale locale) {
        if (null == PluginManager.getInstance().getReportPlugin(reportId)) {
            return null;
        }
        ReportSession session = new ReportSession(id, reportId, locale);
        sessions.put(httpSessionId + "/" + id, session);
        return session;
    }
}
