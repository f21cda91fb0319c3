package com.security.ireport.engine.definition;

/**
 * A line of text on the report grid.
 */
public class IRTextField extends ComponentElement {
    
    private String text;
    
    public String getText() {
        return text;
    }
    
    public void setText(String text) {
        this.text = text;
    }
}
