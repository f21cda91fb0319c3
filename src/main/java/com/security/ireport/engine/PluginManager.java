/*
 * Builds report definitions from the XML resource reports/<id>.xml on the class path, parsing it
 * afresh on each call. getReportPlugin reads the root's attributes into the report, then passes
 * each element child to readElement. readElement chooses text, chart or table by tag name, and
 * uses readData for the id, title, SQL and parameters that charts and tables share. Any parse or
 * read failure is logged and returns null, as an unknown id does.
 */
package com.security.ireport.engine;

import com.hs.lego.core.base.constant.Module;
import com.hs.lego.core.sdk.log.Log;
import com.hs.lego.core.sdk.log.LogFactory;
import com.security.ireport.engine.definition.IRChart;
import com.security.ireport.engine.definition.IRColumn;
import com.security.ireport.engine.definition.IRDataElement;
import com.security.ireport.engine.definition.IRTable;
import com.security.ireport.engine.definition.IRTextField;
import com.security.ireport.engine.definition.IReport;
import com.security.ireport.engine.definition.ComponentElement;
import com.security.ireport.util.IReportUtil;
import com.security.ireport.util.LocaleUtil;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads report definitions from reports/&lt;id&gt;.xml on the class path.
 */
public final class PluginManager {
    
    private static final Log LOGGER = LogFactory.getInstance(Module.ATIC_CBB_REPORT);
    
    private static final PluginManager INSTANCE = new PluginManager();
    
    private PluginManager() {
    }
    
    public static PluginManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * Parses the definition anew on every call, so a caller may change its lists. Column titles,
     * chart titles and texts come localized; the report and table titles stay keys.
     * 
     * @return the definition, null when there is none of that id
     */
    public IReport getReportPlugin(String id) {
        // A null id returns null without a lookup; otherwise this class's loader finds the
        // resource, so an id of "traffic" reads reports/traffic.xml.
        InputStream in = null == id ? null : PluginManager.class.getClassLoader().getResourceAsStream(
            "reports/" + id + ".xml");
        if (null == in) {
            return null;
        }
        try (InputStream xml = in) {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The parser rejects any document that carries a DOCTYPE declaration; such a file
            // fails here, and the catch turns it into null.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(xml).getDocumentElement();
            IReport report = new IReport();
            report.setId(id);
            report.setName(root.getAttribute("name"));
            // A refresh value that is not an integer makes intAttr throw NumberFormatException,
            // which also ends in the catch and a null result.
            report.setRefresh(intAttr(root, "refresh", 0));
            // An absent export attribute reads as the empty string and splits into one empty
            // entry; "pdf,excel" gives two entries, untrimmed.
            report.getExportList().addAll(Arrays.asList(root.getAttribute("export").split(",")));
            report.getIRDefine().setTitle(root.getAttribute("title"));
            report.getIRDefine().setColumnNumber(intAttr(root, "columnNumber", 1));
            Locale locale = LocaleUtil.getCurrentUserLocale();
            NodeList nodes = root.getChildNodes();
            // Whitespace text and comments between the elements are skipped.
            for (int i = 0; i < nodes.getLength(); i++) {
                if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    report.getElementList().add(readElement((Element)nodes.item(i), id, locale));
                }
            }
            return report;
        }
        catch (Exception e) {
            LOGGER.error("failed to read report " + id + ": " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Every tag other than text and chart is read as a table.
     */
    private ComponentElement readElement(Element node, String id, Locale locale) {
        ComponentElement element;
        if ("text".equals(node.getTagName())) {
            IRTextField text = new IRTextField();
            text.setText(IReportUtil.getProperty(node.getAttribute("text"), id, locale));
            element = text;
        }
        else if ("chart".equals(node.getTagName())) {
            IRChart chart = new IRChart();
            // Without num the chart gets Integer.MAX_VALUE, which ReportSession's row cut clamps
            // to all rows.
            chart.setNum(intAttr(node, "num", Integer.MAX_VALUE));
            chart.setLegend(Boolean.parseBoolean(node.getAttribute("legend")));
            element = readData(chart, node);
            // readData stores the raw title first, so this line must follow it to replace the key
            // with its localized text.
            chart.setTitle(IReportUtil.getProperty(chart.getTitle(), id, locale));
        }
        else {
            IRTable table = new IRTable();
            table.setSwitchOption(node.hasAttribute("switchOption") ? node.getAttribute("switchOption") : null);
            // getElementsByTagName finds column elements at any depth below the table, not only
            // direct children.
            NodeList columns = node.getElementsByTagName("column");
            for (int i = 0; i < columns.getLength(); i++) {
                Element column = (Element)columns.item(i);
                table.getColumns().add(new IRColumn(column.getAttribute("field"), IReportUtil.getProperty(
                    column.getAttribute("title"), id, locale), column.hasAttribute("drill") ? column.getAttribute("drill")
                    : null));
            }
            element = readData(table, node);
        }
        element.setColspan(intAttr(node, "colspan", 1));
        return element;
    }
    
    private IRDataElement readData(IRDataElement element, Element node) {
        element.setId(node.getAttribute("id"));
        element.setTitle(node.getAttribute("title"));
        // For an element without an sql child, item(0) is null and this line throws, so the whole
        // report reads as null.
        element.setSql(node.getElementsByTagName("sql").item(0).getTextContent().trim());
        String params = node.getAttribute("params");
        if (!params.isEmpty()) {
            element.getParams().addAll(Arrays.asList(params.split(",")));
        }
        return element;
    }
    
    private static int intAttr(Element node, String name, int defaultValue) {
        return node.hasAttribute(name) ? Integer.parseInt(node.getAttribute(name)) : defaultValue;
    }
}
