package com.security.ireport.engine.definition;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of its query's rows, the query selecting the columns in order. A set switchOption shows
 * it only for that value of the condition "switchOption".
 */
public class IRTable extends IRDataElement {
    
    private String switchOption;
    
    private List<IRColumn> columns = new ArrayList<IRColumn>();
    
    public String getSwitchOption() {
        return switchOption;
    }
    
    public void setSwitchOption(String switchOption) {
        this.switchOption = switchOption;
    }
    
    public List<IRColumn> getColumns() {
        return columns;
    }
    
    /**
     * @return the index of that field among the columns, -1 when it is not one of them
     */
    public int indexOfField(String field) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getField().equalsIgnoreCase(field)) {
                return i;
            }
        }
        return -1;
    }
}
