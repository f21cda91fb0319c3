package com.security.ireport.action;

import com.hs.lego.cbb.user.sdk.model.User;
import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionProxy;
import com.security.ireport.engine.ReportSession;
import com.security.ireport.engine.ReportSessionManager;
import com.security.ireport.util.CRCCheckUtil;
import com.security.ireport.util.IReportConfigUtil;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.struts2.StrutsJUnit4TestCase;
import org.apache.struts2.dispatcher.SessionMap;
import org.junit.After;
import org.junit.Before;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * Runs QueryReport's actions through the real struts.xml on log rows in H2 in memory, and keeps
 * the operation log's lines.
 */
public abstract class ReportTestSupport extends StrutsJUnit4TestCase<QueryReport> {
    
    /** dateRange holding all rows but the last, reportType 0. */
    protected static final String COND = "[{\"id\":\"dateRange\",\"valueList\":[{\"value\":\"1765000000\"},"
        + "{\"value\":\"1765090000\"}]},{\"id\":\"reportType\",\"valueList\":[{\"value\":\"0\"}]}]";
    
    /** Held here, since java.util.logging keeps its loggers only weakly. */
    private static final Logger SYS_OPT_LOG = Logger.getLogger("sysOptLog");
    
    protected final List<String> optLog = new ArrayList<String>();
    
    protected ActionProxy proxy;
    
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            optLog.add(record.getMessage());
        }
        
        @Override
        public void flush() {
        }
        
        @Override
        public void close() {
        }
    };
    
    @Before
    public void insertRows()
        throws Exception {
        SYS_OPT_LOG.setLevel(Level.INFO);
        SYS_OPT_LOG.addHandler(handler);
        try (Connection conn = IReportConfigUtil.getInstance().getConnection();
            Statement st = conn.createStatement()) {
            st.execute("DELETE FROM app_flow_log");
            st.execute("DELETE FROM report_back_task");
            st.execute("INSERT INTO app_flow_log VALUES (1765000100, 'h1', 'h9', 'http', 'web', 1200),"
                + " (1765000200, 'h2', 'h9', 'http', 'web', 800), (1765000300, 'h3', 'h8', 'dns', 'infra', 90),"
                + " (1765000400, 'h4', 'h7', 'ssh', 'remote', 5000), (1765000500, 'h5', 'h6', 'smtp', 'mail', 300),"
                + " (1766000000, 'h1', 'h9', 'http', 'web', 7)");
        }
        request.getSession().setAttribute("currentUser", new User("tester", "127.0.0.1"));
    }
    
    /**
     * Keeps one HTTP session across the calls of a test, as a browser does.
     */
    @Override
    protected void initSession(ActionContext ctx) {
        ctx.setSession(new SessionMap<String, Object>(request));
    }
    
    @After
    public void removeHandler() {
        SYS_OPT_LOG.removeHandler(handler);
    }
    
    /**
     * Runs /ireport/&lt;action&gt;.action in this test's HTTP session with name, value pairs.
     * 
     * @return the result code
     */
    protected String run(String action, Object... params)
        throws Exception {
        request.removeAllParameters();
        response = new MockHttpServletResponse();
        for (int i = 0; i < params.length; i += 2) {
            request.addParameter((String)params[i], String.valueOf(params[i + 1]));
        }
        proxy = getActionProxy("/ireport/" + action + ".action");
        return proxy.execute();
    }
    
    protected QueryReport action() {
        return (QueryReport)proxy.getAction();
    }
    
    protected String body()
        throws Exception {
        return response.getContentAsString();
    }
    
    /**
     * @return the exception that the run mapped to the error result
     */
    protected Object exception() {
        return proxy.getInvocation().getStack().findValue("exception");
    }
    
    protected static String crc(String text) {
        return String.valueOf(CRCCheckUtil.getCrc32Code(text));
    }
    
    /**
     * Opens appFlow with these conditions as the import call does.
     * 
     * @return the report session id
     */
    protected Long open(String cond)
        throws Exception {
        run("importTurnBackTaskPage", "reportId", "appFlow", "conditionStr", cond, "checkCode", crc(cond));
        return Long.valueOf(body().split(",")[0]);
    }
    
    /**
     * Opens appFlow and runs its first query.
     * 
     * @return the result code
     */
    protected String firstQuery(Long id, String cond)
        throws Exception {
        return run("queryReport", "sessionId", id, "reportId", "appFlow", "firstQuery", "true", "conditionStr", cond,
            "checkCode", crc(cond));
    }
    
    protected ReportSession session(Long id) {
        return ReportSessionManager.getInstance().getSessionBySessionId(id, request.getSession().getId());
    }
}
