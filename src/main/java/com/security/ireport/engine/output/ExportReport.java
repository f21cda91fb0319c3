/*
 * Turns the tables and chart images that each session's prepareJasper gathered into one export
 * file. export and timeExport both go through write, which checks the type with suffixOf, opens
 * the target file and picks a writer. html always goes into a zip, and csv does too unless
 * timeExport asks for a plain file. The csv, rtf and xls writers share lines(), a flat list of
 * rows built from every session in list order, while pdf and html walk the sessions themselves and
 * also place the chart images. Nothing here runs queries or renders charts, so prepareJasper must
 * have run on each session first.
 */
package com.security.ireport.engine.output;

import com.hs.lego.core.base.constant.Module;
import com.hs.lego.core.sdk.log.Log;
import com.hs.lego.core.sdk.log.LogFactory;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.security.ireport.engine.ReportSession;
import com.security.ireport.engine.definition.IRColumn;
import com.security.ireport.engine.definition.IReport;
import com.security.ireport.model.vo.SysOptLog;
import com.security.ireport.model.vo.TableObj;
import com.security.ireport.util.IReportLogManager;
import com.security.ireport.util.IReportUtil;
import com.security.ireport.util.LocaleUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Writes the reports of some sessions, as their prepareJasper gathered them, as pdf, excel (.xls),
 * html (a zip of the page and its chart images), csv or rtf.
 */
public class ExportReport {
    
    private static final Log LOGGER = LogFactory.getInstance(Module.ATIC_CBB_REPORT);
    
    /**
     * The sessions in output order; every format writes them one after another into a single file.
     */
    private final List<ReportSession> reportSessions;
    
    /**
     * The request and response may be gone by the time a pool thread exports: neither is read.
     */
    public ExportReport(List<ReportSession> reportSessions, HttpServletRequest request, HttpServletResponse response) {
        this.reportSessions = reportSessions;
    }
    
    /**
     * Writes dir/name(&lt;dir's name&gt;) with .pdf, .xls, .zip (html), _csv.zip (a folder holding
     * the .csv) or .rtf, and logs the export as the ActionContext's user.
     * 
     * @return TRUE when written, FALSE otherwise
     */
    public Boolean export(String formType, String name, String dir) {
        // For name "traffic" and dir "/data/exp/t1" the base is "traffic(t1)", so a pdf lands at
        // /data/exp/t1/traffic(t1).pdf.
        String base = name + "(" + new File(dir).getName() + ")";
        try {
            // csv gets its own suffix here because export always wraps csv in a zip, while
            // suffixOf returns the plain .csv that timeExport uses.
            String suffix = "csv".equals(formType) ? "_csv.zip" : suffixOf(formType);
            new File(dir).mkdirs();
            write(formType, base, new File(dir, base + suffix), true);
            // The log entry is written only after write returns, so a failed export leaves no
            // success record.
            IReportLogManager.getInstance().printSysLog(new SysOptLog("atic.analysis", "export.report", base + suffix,
                "export.report.success"));
            return Boolean.TRUE;
        }
        catch (Exception e) {
            LOGGER.error("export " + formType + " failed: " + e.getMessage());
            return Boolean.FALSE;
        }
    }
    
    /**
     * Writes dir/fileName in that format, csv as a plain .csv.
     * 
     * @return null when written, else the failure's message
     */
    public String timeExport(String type, String dir, String fileName) {
        try {
            // The base is fileName without its last extension: "r.2.pdf" gives "r.2". A name
            // without a dot makes substring throw, and the catch reports that like any other
            // failure.
            write(type, fileName.substring(0, fileName.lastIndexOf('.')), new File(dir, fileName), false);
            return null;
        }
        catch (Exception e) {
            LOGGER.error("export " + type + " failed: " + e.getMessage());
            // Callers get one localized message for every kind of failure; the cause appears only
            // in the log.
            return LocaleUtil.getLocaleText("lego.err.570507");
        }
    }
    
    private static String suffixOf(String type) {
        if ("pdf".equals(type)) {
            return ".pdf";
        }
        else if ("excel".equals(type)) {
            return ".xls";
        }
        else if ("html".equals(type)) {
            return ".zip";
        }
        else if ("csv".equals(type)) {
            return ".csv";
        }
        else if ("rtf".equals(type)) {
            return ".rtf";
        }
        // Any type outside the five names, null included, ends here.
        throw new IllegalArgumentException("unknown export type " + type);
    }
    
    private void write(String type, String base, File file, boolean csvInFolder)
        throws IOException {
        // refuses an unknown type before any file is made
        suffixOf(type);
        // FileOutputStream creates or truncates the file, and the try closes it after every
        // branch, including the zip branch, which only finishes.
        try (OutputStream out = new FileOutputStream(file)) {
            if ("pdf".equals(type)) {
                writePdf(out);
            }
            else if ("excel".equals(type)) {
                writeXls(out);
            }
            else if ("rtf".equals(type)) {
                writeText(out, true);
            }
            else if ("csv".equals(type) && !csvInFolder) {
                writeText(out, false);
            }
            else {
                ZipOutputStream zip = new ZipOutputStream(out);
                if ("csv".equals(type)) {
                    // With base "traffic(t1)" the entry is traffic(t1)_csv/traffic(t1).csv, a
                    // folder inside the archive that holds the file.
                    zip.putNextEntry(new ZipEntry(base + "_csv/" + base + ".csv"));
                    writeText(zip, false);
                }
                else {
                    zip.putNextEntry(new ZipEntry(base + ".html"));
                    writeHtml(zip);
                    // Image entries sit beside the page at the archive root, so the page's
                    // relative img names resolve to them.
                    for (File image : images()) {
                        zip.putNextEntry(new ZipEntry(image.getName()));
                        Files.copy(image.toPath(), zip);
                    }
                }
                // finish writes the archive's central directory without closing the zip; the outer
                // try closes the file stream.
                zip.finish();
            }
        }
    }
    
    private List<File> images() {
        List<File> images = new ArrayList<File>();
        for (ReportSession session : reportSessions) {
            images.addAll(session.getExportImages());
        }
        return images;
    }
    
    /**
     * Titles use the current user's locale, not the session's, and come from a fresh parse of the
     * definition on each call.
     */
    private static String title(ReportSession session) {
        IReport report = session.getIReport();
        return IReportUtil.getProperty(report.getIRDefine().getTitle(), report.getId(),
            LocaleUtil.getCurrentUserLocale());
    }
    
    private static String text(Object value) {
        return null == value ? "" : String.valueOf(value);
    }
    
    private static List<String> columnTitles(TableObj table) {
        List<String> titles = new ArrayList<String>();
        for (IRColumn column : table.getTable().getColumns()) {
            titles.add(column.getTitle());
        }
        return titles;
    }
    
    /**
     * @return each report's title, then per table its title, column titles and rows, with an
     *         empty line before each table
     */
    private List<Object[]> lines() {
        List<Object[]> lines = new ArrayList<Object[]>();
        for (ReportSession session : reportSessions) {
            lines.add(new Object[] {title(session)});
            for (TableObj table : session.getExportTables()) {
                // The empty array becomes a blank line in csv and rtf and an empty row in the
                // sheet.
                lines.add(new Object[0]);
                lines.add(new Object[] {table.getTable().getTitle()});
                lines.add(columnTitles(table).toArray());
                // Each row holds one value per column, as ReportSession's query filled it.
                lines.addAll(table.getRows());
            }
        }
        return lines;
    }
    
    private void writePdf(OutputStream out)
        throws IOException {
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        for (ReportSession session : reportSessions) {
            document.add(new Paragraph(title(session), FontFactory.getFont(FontFactory.HELVETICA, 16, Font.BOLD)));
            for (File file : session.getExportImages()) {
                Image image = Image.getInstance(file.getPath());
                // scaleToFit keeps the aspect ratio within this box, the size at which
                // ReportSession renders its charts.
                image.scaleToFit(400, 300);
                document.add(image);
            }
            for (TableObj table : session.getExportTables()) {
                document.add(new Paragraph(table.getTable().getTitle()));
                // Cells fill the table left to right and start a new row after each column count,
                // so rows line up only when each row array has that width, which the table query
                // provides.
                PdfPTable pdfTable = new PdfPTable(table.getTable().getColumns().size());
                // The first row, the column titles, repeats at the top of each page the table runs
                // onto.
                pdfTable.setHeaderRows(1);
                pdfTable.setSpacingBefore(6);
                for (String title : columnTitles(table)) {
                    pdfTable.addCell(title);
                }
                for (Object[] row : table.getRows()) {
                    for (Object value : row) {
                        pdfTable.addCell(text(value));
                    }
                }
                document.add(pdfTable);
            }
        }
        document.close();
    }
    
    private void writeXls(OutputStream out)
        throws IOException {
        // HSSF writes the .xls format with one sheet holding every line; that format stops at
        // 65536 rows, and a longer export throws and is reported as a failure.
        try (HSSFWorkbook workbook = new HSSFWorkbook()) {
            HSSFSheet sheet = workbook.createSheet("report");
            List<Object[]> lines = lines();
            for (int i = 0; i < lines.size(); i++) {
                HSSFRow row = sheet.createRow(i);
                for (int j = 0; j < lines.get(i).length; j++) {
                    Object value = lines.get(i)[j];
                    // Numbers stay numeric cells; dates and all other values are written as their
                    // string form.
                    if (value instanceof Number) {
                        row.createCell(j).setCellValue(((Number)value).doubleValue());
                    }
                    else {
                        row.createCell(j).setCellValue(text(value));
                    }
                }
            }
            workbook.write(out);
        }
    }
    
    /**
     * Writes the lines as csv, or as plain RTF text with the cells of a line split by tabs.
     */
    private void writeText(OutputStream out, boolean rtf)
        throws IOException {
        // The writer is never closed, since that would close out, which for csv in a zip is the
        // zip still awaiting finish.
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        if (rtf) {
            // A minimal RTF header that declares ANSI and one Arial font as f0.
            writer.write("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\n");
        }
        for (Object[] line : lines()) {
            for (int i = 0; i < line.length; i++) {
                String value = text(line[i]);
                if (rtf) {
                    if (i > 0) {
                        writer.write("\\tab ");
                    }
                    writer.write(rtfEscape(value));
                }
                else {
                    if (i > 0) {
                        writer.write(",");
                    }
                    // Every value is quoted, with inner quotes doubled: 5"x becomes "5""x".
                    writer.write("\"" + value.replace("\"", "\"\"") + "\"");
                }
            }
            if (rtf) {
                writer.write("\\par\n");
            }
            else {
                writer.write("\r\n");
            }
        }
        if (rtf) {
            writer.write("}\n");
        }
        // Without this flush the buffered text would stay in the writer and never reach the
        // stream.
        writer.flush();
    }
    
    private static String rtfEscape(String value) {
        StringBuilder sb = new StringBuilder();
        for (char c : value.toCharArray()) {
            // Backslash and braces are RTF control characters and must be escaped.
            if (c == '\\' || c == '{' || c == '}') {
                sb.append('\\').append(c);
            }
            else if (c > 127) {
                sb.append("\\u").append((int)(short)c).append('?');
            }
            else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    private void writeHtml(OutputStream out)
        throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"></head><body>\n");
        for (ReportSession session : reportSessions) {
            // Titles, headers and cell values are HTML-escaped, so a value like a<b shows as text.
            html.append("<h1>").append(StringEscapeUtils.escapeHtml4(title(session))).append("</h1>\n");
            for (File image : session.getExportImages()) {
                // Only the file name is used, matching the root-level entries that write adds to
                // the zip beside the page.
                html.append("<img src=\"").append(image.getName()).append("\" alt=\"\"/>\n");
            }
            for (TableObj table : session.getExportTables()) {
                html.append("<h2>").append(StringEscapeUtils.escapeHtml4(table.getTable().getTitle())).append("</h2>\n");
                html.append("<table border=\"1\"><tr>");
                for (String title : columnTitles(table)) {
                    html.append("<th>").append(StringEscapeUtils.escapeHtml4(title)).append("</th>");
                }
                html.append("</tr>\n");
                for (Object[] row : table.getRows()) {
                    html.append("<tr>");
                    for (Object value : row) {
                        html.append("<td>").append(StringEscapeUtils.escapeHtml4(text(value))).append("</td>");
                    }
                    html.append("</tr>\n");
                }
                html.append("</table>\n");
            }
        }
        html.append("</body></html>\n");
        out.write(html.toString().getBytes(StandardCharsets.UTF_8));
    }
}
