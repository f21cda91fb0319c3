package com.security.ireport.model.vo;

import com.security.ireport.engine.definition.IRTable;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a table's rows, each row its values in column order, and the table's row count.
 */
public class TableObj {
    
    private IRTable table;
    
    private List<Object[]> rows = new ArrayList<Object[]>();
    
    private int totalCount;
    
    private int pageNum = 1;
    
    private int pageSize;
    
    public IRTable getTable() {
        return table;
    }
    
    public void setTable(IRTable table) {
        this.table = table;
    }
    
    public List<Object[]> getRows() {
        return rows;
    }
    
    public void setRows(List<Object[]> rows) {
        this.rows = rows;
    }
    
    public int getTotalCount() {
        return totalCount;
    }
    
    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }
    
    public int getPageNum() {
        return pageNum;
    }
    
    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }
    
    public int getPageSize() {
        return pageSize;
    }
    
    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }
    
    /**
     * @return the number of pages, 1 when all rows are on one page
     */
    public int getPageCount() {
        return pageSize <= 0 ? 1 : Math.max(1, (totalCount + pageSize - 1) / pageSize);
    }
}
