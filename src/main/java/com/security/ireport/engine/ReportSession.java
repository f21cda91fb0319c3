package com.security.ireport.engine;

import com.security.ireport.engine.dataset.OrderInfo;
import com.security.ireport.engine.definition.ComponentElement;
import com.security.ireport.engine.definition.IRChart;
import com.security.ireport.engine.definition.IRDataElement;
import com.security.ireport.engine.definition.IRTable;
import com.security.ireport.engine.definition.IReport;
import com.security.ireport.model.vo.JsonValueObj;
import com.security.ireport.model.vo.TableObj;
import com.security.ireport.util.IReportConfigUtil;
import com.security.ireport.util.IReportUtil;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PiePlot;
import org.jfree.data.general.DefaultPieDataset;

/**
 * One shown report: its conditions, the rows its queries gave for them, its tables' sort orders
 * and what its exports print.
 */
public class ReportSession {
    
    private static final Color[] COLOURS = {
        new Color(0x4E79A7), new Color(0xF28E2B), new Color(0xE15759), new Color(0x76B7B2), new Color(0x59A14F),
        new Color(0xEDC948), new Color(0xB07AA1), new Color(0xFF9DA7)
    };
    
    private final Long sessionId;
    
    private final String reportId;
    
    private final Locale locale;
    
    private volatile Map<String, JsonValueObj> parameterMap = new LinkedHashMap<String, JsonValueObj>();
    
    private volatile Map<String, List<Object[]>> data = new HashMap<String, List<Object[]>>();
    
    private volatile boolean prepared;
    
    private volatile long backTaskId;
    
    private String jsonValueStr;
    
    private final Map<String, OrderInfo> orderInfoMap = Collections.synchronizedMap(new HashMap<String, OrderInfo>());
    
    private List<TableObj> exportTables = new ArrayList<TableObj>();
    
    private List<File> exportImages = new ArrayList<File>();
    
    ReportSession(Long sessionId, String reportId, Locale locale) {
        this.sessionId = sessionId;
        this.reportId = reportId;
        this.locale = locale;
    }
    
    /**
     * @return a fresh definition of this session's report
     */
    public IReport getIReport() {
        return PluginManager.getInstance().getReportPlugin(reportId);
    }
    
    /**
     * @return the conditions, never null
     */
    public Map<String, JsonValueObj> getParameterMap() {
        return parameterMap;
    }
    
    /**
     * Keeps cond as the conditions and drops the prepared rows.
     * 
     * @return false for null conditions
     */
    public boolean splitTask(Map<String, JsonValueObj> cond) {
        if (null == cond) {
            return false;
        }
        parameterMap = cond;
        data = new HashMap<String, List<Object[]>>();
        prepared = false;
        return true;
    }
    
    /**
     * Runs every chart and table query for cond now and keeps the rows and cond.
     * 
     * @param flag no caller sets it; it changes nothing
     * @throws NumberFormatException for a dateRange value that is not a number
     */
    public void prepare(Map<String, JsonValueObj> cond, boolean flag) {
        Map<String, JsonValueObj> conditions = cond;
        if (null == conditions) {
            conditions = new LinkedHashMap<String, JsonValueObj>();
        }
        Map<String, List<Object[]>> rows = new HashMap<String, List<Object[]>>();
        try (Connection conn = IReportConfigUtil.getInstance().getConnection()) {
            for (ComponentElement element : getIReport().getElementList()) {
                if (element instanceof IRDataElement) {
                    IRDataElement query = (IRDataElement)element;
                    rows.put(query.getId(), query(conn, query, conditions));
                }
            }
        }
        catch (SQLException e) {
            throw new IllegalStateException("report " + reportId + " query failed: " + e.getMessage(), e);
        }
        parameterMap = conditions;
        data = rows;
        prepared = true;
    }
    
    private List<Object[]> query(Connection conn, IRDataElement element, Map<String, JsonValueObj> cond)
        throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(element.getSql())) {
            for (int i = 0; i < element.getParams().size(); i++) {
                String param = element.getParams().get(i);
                String id = param.substring(0, param.lastIndexOf('.'));
                int index = Integer.parseInt(param.substring(param.lastIndexOf('.') + 1));
                JsonValueObj obj = cond.get(id);
                String value = null;
                if (null != obj && obj.getValueList().size() > index) {
                    value = obj.getValueList().get(index).getValue();
                }
                if ("dateRange".equals(id) && null != value) {
                    ps.setLong(i + 1, Long.parseLong(value));
                }
                else {
                    ps.setString(i + 1, value);
                }
            }
            int width = element instanceof IRTable ? ((IRTable)element).getColumns().size() : 2;
            List<Object[]> rows = new ArrayList<Object[]>();
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[width];
                    for (int i = 0; i < width; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }
    
    public boolean isPrepare() {
        return prepared;
    }
    
    /**
     * @return the first value of the condition switchOption, null without one
     */
    public String getSwitchOption() {
        JsonValueObj option = parameterMap.get("switchOption");
        return null == option || option.getValueList().isEmpty() ? null : option.getValueList().get(0).getValue();
    }
    
    /**
     * @return each table's sort order by table id; a null order means unsorted
     */
    public Map<String, OrderInfo> getOrderInfoMap() {
        return orderInfoMap;
    }
    
    /**
     * @param pageSize rows per page, 0 for all
     * @param order a field of that table and asc or desc, or null
     * @param flag no caller sets it; it changes nothing
     * @return that page of the prepared rows, in that order, with the table's row count
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public TableObj getTableData(IRTable table, int pageNum, int pageSize, OrderInfo order, boolean flag) {
        List<Object[]> rows = new ArrayList<Object[]>(data.getOrDefault(table.getId(), Collections.emptyList()));
        int index = -1;
        if (null != order) {
            index = table.indexOfField(order.getOrderField());
        }
        if (index >= 0) {
            final int field = index;
            final Comparator<Comparable> keys = Comparator.nullsFirst(Comparator.<Comparable>naturalOrder());
            Comparator<Object[]> byField = new Comparator<Object[]>() {
                @Override
                public int compare(Object[] left, Object[] right) {
                    return keys.compare((Comparable)left[field], (Comparable)right[field]);
                }
            };
            if ("desc".equalsIgnoreCase(order.getOrderType())) {
                byField = Collections.reverseOrder(byField);
            }
            Collections.sort(rows, byField);
        }
        TableObj tableObj = new TableObj();
        tableObj.setTable(table);
        tableObj.setTotalCount(rows.size());
        tableObj.setPageNum(pageNum);
        tableObj.setPageSize(pageSize);
        if (pageSize > 0) {
            int from = (int)Math.min(rows.size(), Math.max(0L, (pageNum - 1L) * pageSize));
            rows = rows.subList(from, Math.min(rows.size(), from + pageSize));
        }
        tableObj.setRows(new ArrayList<Object[]>(rows));
        return tableObj;
    }
    
    /**
     * Renders each chart to a PNG under the temp image path.
     * 
     * @param pw not used
     * @return chart id to {image URL}
     * @throws ProviderException when a chart cannot be written
     */
    public Map<String, String[]> getAllChartsImgPath(PrintWriter pw)
        throws ProviderException {
        Map<String, String[]> paths = new HashMap<String, String[]>();
        for (ComponentElement element : getIReport().getElementList()) {
            if (element instanceof IRChart) {
                File file = renderChart((IRChart)element);
                paths.put(((IRChart)element).getId(), new String[] {
                    IReportConfigUtil.getInstance().getContextPath() + "/temp/images/" + file.getName()
                });
            }
        }
        return paths;
    }
    
    private File renderChart(IRChart chart)
        throws ProviderException {
        DefaultPieDataset<String> dataset = new DefaultPieDataset<String>();
        for (Object[] row : topRows(chart.getId(), chart.getNum())) {
            dataset.setValue(String.valueOf(row[0]), null == row[1] ? 0 : ((Number)row[1]).doubleValue());
        }
        JFreeChart jfreeChart = ChartFactory.createPieChart(chart.getTitle(), dataset, false, false, false);
        @SuppressWarnings("unchecked")
        PiePlot<String> plot = (PiePlot<String>)jfreeChart.getPlot();
        for (int i = 0; i < dataset.getItemCount(); i++) {
            plot.setSectionPaint(dataset.getKey(i), COLOURS[i % COLOURS.length]);
        }
        File file = new File(IReportUtil.getIReportTempImagePath(), sessionId + "_" + chart.getId() + ".png");
        try {
            file.getParentFile().mkdirs();
            // written beside it and moved into place, so that no reader sees a part of it
            File part = File.createTempFile(file.getName(), ".part", file.getParentFile());
            ChartUtils.saveChartAsPNG(part, jfreeChart, 400, 300);
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
            return file;
        }
        catch (Exception e) {
            throw new ProviderException("chart " + chart.getId() + " cannot be rendered", e);
        }
    }
    
    private List<Object[]> topRows(String chartId, int num) {
        List<Object[]> rows = data.getOrDefault(chartId, Collections.emptyList());
        return rows.subList(0, Math.min(num, rows.size()));
    }
    
    /**
     * @return {label, "#rrggbb"} of each slice of that chart, in the chart's colours
     */
    public List<String[]> getImgLegendMap(String chartId) {
        List<String[]> legend = new ArrayList<String[]>();
        for (ComponentElement element : getIReport().getElementList()) {
            if (element instanceof IRChart && ((IRChart)element).getId().equals(chartId)) {
                for (Object[] row : topRows(chartId, ((IRChart)element).getNum())) {
                    Color colour = COLOURS[legend.size() % COLOURS.length];
                    legend.add(new String[] {
                        String.valueOf(row[0]), String.format("#%06x", colour.getRGB() & 0xFFFFFF)
                    });
                }
            }
        }
        return legend;
    }
    
    /**
     * Gathers what exports print: each table of the current switch option in this session's sort
     * order, at most maxExportCount rows (2000 when unset), and the chart images.
     */
    public void prepareJasper()
        throws ProviderException {
        String max = IReportConfigUtil.getInstance().getConfig("maxExportCount");
        int maxExportCount = 2000;
        if (null != max && !max.isEmpty()) {
            maxExportCount = Integer.parseInt(max);
        }
        IReport report = getIReport();
        List<TableObj> tables = new ArrayList<TableObj>();
        for (IRTable table : report.getIRTableList(getSwitchOption())) {
            table.setTitle(IReportUtil.getProperty(table.getTitle(), reportId, locale));
            tables.add(getTableData(table, 1, maxExportCount, orderInfoMap.get(table.getId()), false));
        }
        List<File> images = new ArrayList<File>();
        for (ComponentElement element : report.getElementList()) {
            if (element instanceof IRChart) {
                images.add(renderChart((IRChart)element));
            }
        }
        exportTables = tables;
        exportImages = images;
    }
    
    /**
     * @return the tables that prepareJasper gathered
     */
    public List<TableObj> getExportTables() {
        return exportTables;
    }
    
    /**
     * @return the chart images that prepareJasper rendered
     */
    public List<File> getExportImages() {
        return exportImages;
    }
    
    public long getBackTaskId() {
        return backTaskId;
    }
    
    public void setBackTaskId(long backTaskId) {
        this.backTaskId = backTaskId;
    }
    
    public String getJsonValueStr() {
        return jsonValueStr;
    }
    
    public void setJsonValueStr(String jsonValueStr) {
        this.jsonValueStr = jsonValueStr;
    }
    
    public Long getSessionId() {
        return sessionId;
    }
}
