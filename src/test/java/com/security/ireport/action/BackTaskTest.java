/*
 * Tests turning an opened appFlow report session into a back task. The state and end date are read
 * straight from the report_back_task table, and the outcome from the last operation log line. A
 * task added after the first query is done at once; one added before it is finished by that query.
 * Further cases open a task with checkBackTaskReport, try a session that does not exist, and call
 * isPrepare for a vanished session or from a second browser.
 */
package com.security.ireport.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.security.ireport.util.IReportConfigUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.http.HttpSession;

import org.junit.Test;
import org.springframework.mock.web.MockHttpSession;

/**
 * Keeping a report as a back task.
 */
public class BackTaskTest extends ReportTestSupport {
    
    /**
     * @return state and end date of the one back task, or null when there is none
     */
    private Object[] task()
        throws Exception {
        // Each call opens a new connection and closes the connection, statement and result set
        // through try-with-resources; only the first row is read, so each test expects at most one
        // task.
        try (Connection conn = IReportConfigUtil.getInstance().getConnection();
            Statement st = conn.createStatement();
            ResultSet rs = st.executeQuery("SELECT state, end_date FROM report_back_task")) {
            // The state is boxed as an Integer so that assertEquals(1, ...) compares it with an
            // int literal; the end date stays an Object because only whether it is null is
            // checked.
            return rs.next() ? new Object[] {rs.getInt(1), rs.getObject(2)} : null;
        }
    }
    
    private String lastLog() {
        // The most recent log line; if optLog is empty, size() - 1 is -1 and get throws.
        return optLog.get(optLog.size() - 1);
    }
    
    @Test
    public void readyReportIsKeptAsDoneTask()
        throws Exception {
        Long id = open(COND);
        firstQuery(id, COND);
        run("changeToBackTask", "sessionId", id, "conditionStr", COND);
        assertEquals(1, task()[0]);
        assertNotNull(task()[1]);
        assertTrue(lastLog().contains("operation=Add back task"));
        assertTrue(lastLog().contains("result=1 detail=Add back task succeeded reportName:App flow"));
    }
    
    @Test
    public void pendingTaskIsMarkedByItsQuery()
        throws Exception {
        Long id = open(COND);
        // The task is added before any query, so it starts at state 0 with no end date; the first
        // query then completes it and answers with an empty body.
        run("changeToBackTask", "sessionId", id, "conditionStr", COND);
        assertEquals(0, task()[0]);
        assertNull(task()[1]);
        assertNull(firstQuery(id, COND));
        assertEquals(1, task()[0]);
        assertNotNull(task()[1]);
        assertEquals("", body());
    }
    
    @Test
    public void openingTaskOnFirstQueryShowsIt()
        throws Exception {
        Long id = open(COND);
        run("changeToBackTask", "sessionId", id, "conditionStr", COND);
        // With checkBackTaskReport the first query shows the table, and afterwards the session's
        // back task id reads 0.
        assertEquals("reportViewSp", run("queryReport", "sessionId", id, "reportId", "appFlow", "firstQuery", "true",
            "checkBackTaskReport", "true"));
        assertEquals(0, session(id).getBackTaskId());
        assertEquals(4, action().getTableObj().getTotalCount());
    }
    
    @Test
    public void missingSessionIsLoggedAsFailure()
        throws Exception {
        // No session was opened under 424242, so no task row is written and the failure is logged.
        run("changeToBackTask", "sessionId", 424242);
        assertNull(task());
        assertTrue(lastLog().contains("result=0 detail=Add back task failed"));
    }
    
    @Test
    public void isPrepareMakesVanishedTaskSessionAnew()
        throws Exception {
        // Session 515151 was never opened: isPrepare answers fail and still registers a session
        // under that id for appFlowDetail.
        run("isPrepare", "sessionId", 515151, "reportId", "appFlowDetail");
        assertEquals("fail", body());
        assertEquals("appFlowDetail", session(515151L).getIReport().getId());
    }
    
    @Test
    public void isPrepareOfAnotherBrowserLeavesSessionAlone()
        throws Exception {
        Long id = open(COND);
        firstQuery(id, COND);
        HttpSession browserA = request.getSession();
        // A fresh MockHttpSession plays a second browser; its isPrepare must not replace the
        // report session, so paging still works once the first session is back.
        request.setSession(new MockHttpSession());
        run("isPrepare", "sessionId", id, "reportId", "appFlow");
        request.setSession(browserA);
        assertEquals("reportViewSp", run("queryReport", "sessionId", id, "pageNum", "1", "pageSize", "2"));
    }
    
    @Test
    public void newSessionsGetIdsPastReopenedTask()
        throws Exception {
        Long id = open(COND);
        // isPrepare makes session id + 1 itself, so the next open must hand out a larger id rather
        // than reuse it.
        run("isPrepare", "sessionId", id + 1, "reportId", "appFlow");
        assertTrue(open(COND) > id + 1);
    }
}
