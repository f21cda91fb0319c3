/*
 * Tests exporting the shown appFlow report and downloading the file. export() opens the report,
 * runs the first query, sorts it by bytes descending in 2-row pages, then start() calls
 * exportReport and poll() reads ajaxReportExportStatus until a status appears. The started map
 * carries the JSON answer of the last start to poll and download, so start must come first. Each
 * format is parsed with its own library or read as text and checked by assertRowsInOrder. Other
 * tests cover download path checks, a full thread pool with a lost HTTP session, and the export
 * lock.
 */
package com.security.ireport.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.hs.lego.core.sdk.exception.LegoCheckedException;
import com.hs.lego.ui.plat.common.util.OperateLockEnum;
import com.hs.lego.ui.plat.common.util.OperateLocker;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Test;

/**
 * Exporting the shown report and downloading it. The tests' maxExportCount is 3.
 */
public class ExportTest extends ReportTestSupport {
    
    /**
     * Holds requestSessionId, reportFileName, fileTime and formType from the latest exportReport
     * answer; every start overwrites it.
     */
    private Map<String, String> started;
    
    /**
     * Shows appFlow sorted by bytes descending, exports it and waits for the status.
     * 
     * @return the status
     */
    private String export(String type)
        throws Exception {
        Long id = open(COND);
        firstQuery(id, COND);
        // This sort decides the order of the exported rows: bytes descending.
        run("queryReport", "sessionId", id, "pageNum", "1", "pageSize", "2", "orderField", "bytes", "orderType", "desc");
        start(id, type);
        return poll();
    }
    
    /**
     * Starts an export of the shown report.
     */
    @SuppressWarnings("unchecked")
    private void start(Long id, String type)
        throws Exception {
        run("exportReport", "sessionId", id, "type", type);
        // Gson parses into a raw Map, hence the unchecked suppression; each key that is read holds
        // a string.
        started = new Gson().fromJson(body(), Map.class);
    }
    
    /**
     * @return the status of the export started last
     */
    private String poll()
        throws Exception {
        // Up to 100 polls, 100 ms apart, about ten seconds in all; an empty body means the export
        // is still running. On timeout the method returns an empty string, so the caller's status
        // assertion fails.
        for (int i = 0; i < 100; i++) {
            run("ajaxReportExportStatus", "requestSessionId", started.get("requestSessionId"));
            if (!body().isEmpty()) {
                return body();
            }
            Thread.sleep(100);
        }
        return "";
    }
    
    private byte[] download()
        throws Exception {
        // downloadFile must answer success; the file's bytes are then read from the mock response.
        assertEquals("success", run("downloadFile", "downloadFileName", started.get("reportFileName"), "fileTime",
            started.get("fileTime"), "formType", started.get("formType")));
        return response.getContentAsByteArray();
    }
    
    /**
     * @return name and text of each entry
     */
    private static List<String[]> unzip(byte[] zip)
        throws Exception {
        List<String[]> entries = new ArrayList<String[]>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(new String[] {entry.getName(), new String(in.readAllBytes(), StandardCharsets.ISO_8859_1)});
            }
        }
        return entries;
    }
    
    private static void assertRowsInOrder(String text) {
        // (?s) lets .* cross line breaks. Title, header, then ssh 5000, http 2000 and smtp 300 is
        // the bytes-descending order. dns, the smallest row, must be absent because the tests'
        // maxExportCount of 3 keeps only the first three rows.
        assertTrue(text, text.matches("(?s).*Application traffic.*Bytes.*ssh.*5000.*http.*2000.*smtp.*300.*"));
        assertFalse(text.contains("dns"));
    }
    
    @Test
    public void exportsPollsAndDownloadsOnce()
        throws Exception {
        assertEquals("finished", export("pdf"));
        assertEquals("pdf", started.get("formType"));
        assertEquals("Application traffic", started.get("reportFileName"));
        // A second status request after finished answers empty, so each status is handed out once.
        run("ajaxReportExportStatus", "requestSessionId", started.get("requestSessionId"));
        assertEquals("", body());
        // The file lies under the web root at temp/<fileTime>/<name>(<fileTime>).pdf, and
        // download() must delete it.
        File file = new File(servletContext.getRealPath("/"), "temp/" + started.get("fileTime")
            + "/Application traffic(" + started.get("fileTime") + ").pdf");
        assertTrue(file.exists());
        byte[] pdf = download();
        assertFalse(file.exists());
        assertRowsInOrder(new PdfTextExtractor(new PdfReader(pdf)).getTextFromPage(1));
    }
    
    @Test
    public void typeThatCannotBeWrittenEndsInError()
        throws Exception {
        // The upper-case type starts an export but ends in exportError rather than a file.
        assertEquals("exportError", export("PDF"));
    }
    
    @Test
    public void excelHoldsTheRows()
        throws Exception {
        export("excel");
        HSSFSheet sheet = new HSSFWorkbook(new ByteArrayInputStream(download())).getSheetAt(0);
        StringBuilder text = new StringBuilder();
        for (Row row : sheet) {
            for (Cell cell : row) {
                text.append(cell).append(' ');
            }
        }
        assertRowsInOrder(text.toString());
        // The cell at row index 4, column index 3 holds 5000 stored as a number, not as text.
        assertEquals(5000.0, sheet.getRow(4).getCell(3).getNumericCellValue(), 0);
    }
    
    @Test
    public void htmlZipHoldsPageAndChart()
        throws Exception {
        export("html");
        List<String[]> entries = unzip(download());
        // The first entry is the page, and it embeds the second entry's name in an img src; the
        // second entry starts with the PNG signature.
        assertTrue(entries.get(0)[0].matches("Application traffic\\(.*\\)\\.html"));
        assertRowsInOrder(entries.get(0)[1]);
        assertTrue(entries.get(0)[1].contains("<img src=\"" + entries.get(1)[0] + "\""));
        assertTrue(entries.get(1)[1].startsWith("\u0089PNG"));
    }
    
    @Test
    public void csvZipHoldsFolderWithCsv()
        throws Exception {
        export("csv");
        String time = started.get("fileTime");
        List<String[]> entries = unzip(download());
        // The CSV sits in a folder named after the file with a _csv suffix, and each field is
        // quoted.
        assertEquals("Application traffic(" + time + ")_csv/Application traffic(" + time + ").csv", entries.get(0)[0]);
        assertRowsInOrder(entries.get(0)[1]);
        assertTrue(entries.get(0)[1].contains("\"ssh\",\"remote\",\"1\",\"5000\""));
    }
    
    @Test
    public void rtfIsPlainRtfText()
        throws Exception {
        export("rtf");
        String rtf = new String(download(), StandardCharsets.UTF_8);
        // Cells are separated by \tab and rows end with \par.
        assertTrue(rtf.startsWith("{\\rtf1"));
        assertRowsInOrder(rtf);
        assertTrue(rtf.contains("ssh\\tab remote\\tab 1\\tab 5000\\par"));
    }
    
    @Test
    public void downloadRefusesPathsOutsideTempAndMissingFiles()
        throws Exception {
        export("rtf");
        // A fileTime carrying ../ would leave temp and is refused; a file name that does not exist
        // is refused too and logged as an export failure.
        assertEquals("error", run("downloadFile", "downloadFileName", "Application traffic", "fileTime",
            started.get("fileTime") + "/../../WEB-INF", "formType", "rtf"));
        assertEquals("error", run("downloadFile", "downloadFileName", "nothing", "fileTime", started.get("fileTime"),
            "formType", "rtf"));
        assertTrue(optLog.get(optLog.size() - 1).contains("result=0 detail=export.report.fail"));
        // Without a session or a known type, exportReport answers input.
        assertEquals("input", run("exportReport", "type", "doc"));
    }
    
    @Test
    public void busyPoolAndLostSessionEndInStatusAndFreeTheSlot()
        throws Exception {
        Long id = open(COND);
        firstQuery(id, COND);
        // QueryReport keeps its executor in a static field, so field.get(null) reads it.
        Field field = QueryReport.class.getDeclaredField("executor");
        field.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor)field.get(null);
        final CountDownLatch gate = new CountDownLatch(1);
        Runnable blocker = new Runnable() {
            @Override
            public void run() {
                try {
                    gate.await();
                }
                catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        };
        try {
            // until every thread waits at the gate and the queue is full
            while (pool.getActiveCount() < pool.getMaximumPoolSize() || pool.getQueue().remainingCapacity() > 0) {
                pool.execute(blocker);
            }
            // a refused export gives its slot back, so one over the maximum is refused the same way
            for (int i = 0; i <= OperateLockEnum.EXPORT_REPORT.getMaximum(); i++) {
                start(id, "pdf");
                assertEquals("serverBusy", poll());
            }
            // room for one: the export waits in the queue while the HTTP session ends
            pool.getQueue().poll();
            start(id, "pdf");
            request.getSession().invalidate();
        }
        finally {
            // Releasing the blockers in finally frees the pool threads for later tests even when
            // an assertion above fails.
            gate.countDown();
        }
        assertEquals("exportError", poll());
    }
    
    @Test
    public void exportLockRefusesOverItsMaximum()
        throws Exception {
        Long id = open(COND);
        firstQuery(id, COND);
        int taken = 0;
        // Takes every free export lock slot and counts them, so the finally block gives back
        // exactly that many.
        while (OperateLocker.getInstance().addOneExecutingOperate(OperateLockEnum.EXPORT_REPORT)) {
            taken++;
        }
        try {
            assertEquals("error", run("exportReport", "sessionId", id, "type", "pdf"));
            assertEquals(570516L, ((LegoCheckedException)exception()).getErrorCode());
        }
        finally {
            for (int i = 0; i < taken; i++) {
                OperateLocker.getInstance().removeOneExecutingOperate(OperateLockEnum.EXPORT_REPORT);
            }
        }
    }
}
