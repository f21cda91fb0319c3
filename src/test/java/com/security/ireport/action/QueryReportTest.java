/*
 * Tests the report query action: importing conditions into a report session, the first query's
 * chart, text and table, the export list per report type, paging and sorting, refusals,
 * daylight-saving handling, drilling into appFlowDetail, isPrepare and getConditionsById. Refusals
 * show up either as input, as validateError, or through assertRefused, which expects error with a
 * security exception whose message is 206.
 */
package com.security.ireport.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hs.lego.ui.plat.common.exception.LegoSecurityException;
import com.security.ireport.engine.definition.ComponentElement;
import com.security.ireport.engine.definition.IRTable;
import com.security.ireport.engine.definition.IRTextField;
import com.security.ireport.model.vo.ImageObj;
import com.security.ireport.model.vo.TableObj;
import com.security.ireport.util.JSONUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Opening, querying, paging, sorting and drilling into a report.
 */
public class QueryReportTest extends ReportTestSupport {
    
    private static List<String> column(TableObj table, int index) {
        List<String> values = new ArrayList<String>();
        for (Object[] row : table.getRows()) {
            // String.valueOf makes a null cell read as "null" instead of throwing.
            values.add(String.valueOf(row[index]));
        }
        return values;
    }
    
    private void assertRefused(String result) {
        assertEquals("error", result);
        assertTrue(exception() instanceof LegoSecurityException);
        assertEquals("206", ((Exception)exception()).getMessage());
    }
    
    @Test
    public void importOpensSessionWithItsConditions()
        throws Exception {
        Long id = open(COND);
        assertEquals(id + ",0", body());
        // The second dateRange value, that is the end of the range, is kept as given.
        assertEquals("1765090000", session(id).getParameterMap().get("dateRange").getValueList().get(1).getValue());
        assertFalse(session(id).isPrepare());
    }
    
    @Test
    public void importRefusesUnknownReportAndBadConditions()
        throws Exception {
        assertRefused(run("importTurnBackTaskPage", "reportId", "noSuchReport"));
        // "[x]" carries a matching check code, so it gets past the check code but is refused as
        // input.
        assertEquals("input", run("importTurnBackTaskPage", "reportId", "appFlow", "conditionStr", "[x]", "checkCode",
            crc("[x]")));
    }
    
    @Test
    public void firstQueryShowsChartTextAndTable()
        throws Exception {
        assertEquals("reportViewSp", firstQuery(open(COND), COND));
        List<ComponentElement> elements = action().getElementList();
        // The layout has the chart first, the text field at row 0, column 1, and the table at row
        // 1 spanning two columns.
        assertEquals(3, elements.size());
        ImageObj chart = (ImageObj)elements.get(0);
        assertTrue(chart.getImagePath()[0].endsWith("_appChart.png"));
        assertEquals("ssh", chart.getLegendList().get(0)[0]);
        assertEquals(4, chart.getLegendList().size());
        assertTrue(elements.get(1) instanceof IRTextField);
        assertEquals(0, elements.get(1).getRow());
        assertEquals(1, elements.get(1).getColumn());
        assertEquals(1, elements.get(2).getRow());
        assertEquals(2, elements.get(2).getColspan());
        assertEquals("Traffic per application", ((IRTable)elements.get(2)).getTitle());
        // The first query lists the four apps by name; http's bytes are 2000.
        assertEquals(Arrays.asList("dns", "http", "smtp", "ssh"), column(action().getTableObj(), 0));
        assertEquals("2000", column(action().getTableObj(), 3).get(1));
    }
    
    @Test
    public void exportListFollowsReportType()
        throws Exception {
        firstQuery(open(COND), COND);
        assertEquals(Arrays.asList("pdf", "excel", "html", "csv", "rtf"), action().getExportList());
        // Switching reportType from 0 to 1 drops csv from the export list.
        String typeOne = COND.replace("{\"value\":\"0\"}", "{\"value\":\"1\"}");
        firstQuery(open(typeOne), typeOne);
        assertEquals(Arrays.asList("pdf", "excel", "html", "rtf"), action().getExportList());
    }
    
    @Test
    public void pagesAndSortsTheTable()
        throws Exception {
        Long id = open(COND);
        firstQuery(id, COND);
        // The full-width digit two counts as page 2. Sorted by bytes descending the rows are ssh,
        // http, smtp, dns, so page 2 of size 2 holds smtp and dns.
        assertEquals("reportViewSp", run("queryReport", "sessionId", id, "pageNum", "\uFF12", "pageSize", "2",
            "orderField", "bytes", "orderType", "desc"));
        assertEquals(Arrays.asList("smtp", "dns"), column(action().getTableObj(), 0));
        assertEquals(4, action().getTableObj().getTotalCount());
        run("queryReport", "sessionId", id, "pageNum", "1", "pageSize", "2", "orderField", "bytes", "orderType", "asc");
        assertEquals(Arrays.asList("dns", "smtp"), column(action().getTableObj(), 0));
        // A pageNum without a pageSize fails validation.
        assertEquals("validateError", run("queryReport", "sessionId", id, "pageNum", "1"));
    }
    
    @Test
    public void queryRefusesWrongCheckCodeForgedDateAndForeignSession()
        throws Exception {
        Long id = open(COND);
        assertEquals("input", run("queryReport", "sessionId", id, "reportId", "appFlow", "firstQuery", "true",
            "conditionStr", COND, "checkCode", "1"));
        // "1e9" is not all digits, so ReportValidatorFactory rejects it and the query answers
        // validateError.
        String forged = "[{\"id\":\"dateRange\",\"valueList\":[{\"value\":\"1e9\"}]}]";
        assertEquals("validateError", run("queryReport", "sessionId", id, "reportId", "appFlow", "conditionStr", forged,
            "checkCode", crc(forged)));
        // No session was opened under id + 1000, so the request is refused.
        assertRefused(run("queryReport", "sessionId", id + 1000, "pageNum", "1", "pageSize", "2"));
    }
    
    @Test
    public void dateInRepeatedDaylightSavingHourMovesToFirstPass()
        throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is switched for the test and restored in finally so later tests are
        // unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // 2025-11-02 01:30 EST, the second 01:30 of that night
            String cond = "[{\"id\":\"dateRange\",\"valueList\":[{\"value\":\"1762065000\"},{\"value\":\"1762099999\"}]},"
                + "{\"id\":\"reportType\",\"valueList\":[{\"value\":\"0\"}]}]";
            Long id = open(cond);
            firstQuery(id, cond);
            // The start value moves 3600 seconds back, from 1762065000 to 1762061400, the earlier
            // pass of the repeated hour.
            assertEquals("1762061400", session(id).getParameterMap().get("dateRange").getValueList().get(0).getValue());
        }
        finally {
            TimeZone.setDefault(zone);
        }
    }
    
    @Test
    public void forgedDateRangeLogsTheUserOut()
        throws Exception {
        String cond = "[{\"id\":\"dateRange\",\"valueList\":[{\"value\":\"abc\"},{\"value\":\"1\"}]}]";
        Long id = open(cond);
        // Because "abc" is not a number, the first query answers error, invalidates the HTTP
        // session and logs a logout of the user tester.
        assertEquals("error", run("queryReport", "sessionId", id, "reportId", "appFlow", "firstQuery", "true"));
        assertNull(request.getSession(false));
        assertTrue(optLog.get(optLog.size() - 1).contains("operation=lego.lab.com.loginout operator=tester"));
    }
    
    @Test
    public void drillsIntoTheClickedApp()
        throws Exception {
        Long id = open(COND);
        firstQuery(id, COND);
        assertEquals("reportViewSp", run("dataDrillReport", "reportId", "appFlowDetail", "reportSessionId", id,
            "dataDrillTitle", "http", "app", "http"));
        // Drilling on http lists h1 and h2 in column 1; a title holding markup is refused.
        assertEquals(Arrays.asList("h1", "h2"), column(action().getTableObj(), 1));
        assertEquals("http", request.getAttribute("dataDrillTitle"));
        assertRefused(run("dataDrillReport", "reportId", "appFlowDetail", "reportSessionId", id, "dataDrillTitle",
            "<b>", "app", "http"));
    }
    
    @Test
    public void drillsWithoutSourceSession()
        throws Exception {
        // dateRange is sent twice, as two request values, to give the start and end of the range.
        assertEquals("reportViewSp", run("dataDrillWithNoSession", "reportId", "appFlowDetail", "dateRange",
            "1765000000", "dateRange", "1766000000", "app", "http"));
        assertEquals(Arrays.asList("1200", "800", "7"), column(action().getTableObj(), 3));
    }
    
    @Test
    public void isPrepareTellsWhetherDataIsReady()
        throws Exception {
        Long id = open(COND);
        // isPrepare answers fail before the first query and success after it.
        run("isPrepare", "sessionId", id);
        assertEquals("fail", body());
        firstQuery(id, COND);
        run("isPrepare", "sessionId", id);
        assertEquals("success", body());
    }
    
    @Test
    public void getConditionsByIdJoinsValues()
        throws Exception {
        // Values are joined by commas in valueList order.
        assertEquals("1765000000,1765090000",
            QueryReport.getConditionsById("dateRange", JSONUtil.transformKeyValueObjMap(COND)));
    }
}
