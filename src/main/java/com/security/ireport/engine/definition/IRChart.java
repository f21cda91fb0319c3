package com.security.ireport.engine.definition;

/**
 * A pie chart of the first num rows of its query: label in the first column, value in the second.
 */
public class IRChart extends IRDataElement {
    
    private int num;
    
    private boolean legend;
    
    public int getNum() {
        return num;
    }
    
    public void setNum(int num) {
        this.num = num;
    }
    
    public boolean isLegend() {
        return legend;
    }
    
    public void setLegend(boolean legend) {
        this.legend = legend;
    }
}
