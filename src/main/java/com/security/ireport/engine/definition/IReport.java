/*
 * Holds one parsed report definition: its identity, refresh period, export formats, layout and
 * grid elements, and a lookup of the tables shown for a switch option.
 */
package com.security.ireport.engine.definition;

import java.util.ArrayList;
import java.util.List;

/**
 * A report definition, read from reports/&lt;id&gt;.xml.
 */
public class IReport {
    
    private String id;
    
    private String name;
    
    private int refresh;
    
    /**
     * Format names as split from the export attribute, such as pdf and excel.
     */
    private List<String> exportList = new ArrayList<String>();
    
    private IRDefine define = new IRDefine();
    
    /**
     * Each parse fills a new list, in the elements' XML order.
     */
    private List<ComponentElement> elementList = new ArrayList<ComponentElement>();
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * @return seconds between reloads of the shown report, 0 for none
     */
    public int getRefresh() {
        return refresh;
    }
    
    public void setRefresh(int refresh) {
        this.refresh = refresh;
    }
    
    public List<String> getExportList() {
        return exportList;
    }
    
    public IRDefine getIRDefine() {
        return define;
    }
    
    public List<ComponentElement> getElementList() {
        return elementList;
    }
    
    /**
     * @return the tables whose switchOption is unset or equal to the given one
     */
    public List<IRTable> getIRTableList(String switchOption) {
        List<IRTable> tables = new ArrayList<IRTable>();
        for (ComponentElement element : elementList) {
            if (element instanceof IRTable) {
                String option = ((IRTable)element).getSwitchOption();
                // A null argument matches only tables without an option, since equals(null) is
                // false; with "day", tables marked day and unmarked tables are kept.
                if (option == null || option.equals(switchOption)) {
                    tables.add((IRTable)element);
                }
            }
        }
        return tables;
    }
}
