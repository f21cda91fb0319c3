/*
 * Describes one chart placed on the report grid as a component element: the paths of its rendered
 * images, and a legend that applies only when showLegend is true.
 */
package com.security.ireport.model.vo;

import com.security.ireport.engine.definition.ComponentElement;

import java.util.List;

/**
 * A rendered chart on the report grid: its image URL and, when shown, its legend of
 * {label, colour} pairs.
 */
public class ImageObj extends ComponentElement {
    
    private boolean showLegend;
    
    /**
     * An array, so one chart may carry more than one image path.
     */
    private String[] imagePath;
    
    /**
     * Each element is a two-item array, label first and colour second.
     */
    private List<String[]> legendList;
    
    private int num;
    
    public boolean isShowLegend() {
        return showLegend;
    }
    
    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }
    
    public String[] getImagePath() {
        return imagePath;
    }
    
    public void setImagePath(String[] imagePath) {
        this.imagePath = imagePath;
    }
    
    public List<String[]> getLegendList() {
        return legendList;
    }
    
    public void setLegendList(List<String[]> legendList) {
        this.legendList = legendList;
    }
    
    public int getNum() {
        return num;
    }
    
    public void setNum(int num) {
        this.num = num;
    }
}
