/*
 * Mutable holder that is passed into FieldRenderer.render and returned from it, carrying the text,
 * three markup flags and an optional cell colour. A new instance has null text, no bold, italic or
 * underline, and a null colour, so it asks for no markup and leaves the cell as it is.
 */
package com.lanrarix.template.population.render;

/**
 * The result of a FieldRenderer: the text to write and how to mark it up.
 */
public class RenderedField
{
    private String value;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    /**
     * Kept exactly as given; nothing here checks that it has the #RRGGBB form.
     */
    private String tableCellBackgroundColour;

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public boolean getBold()
    {
        return bold;
    }

    public void setBold(boolean bold)
    {
        this.bold = bold;
    }

    public boolean getItalic()
    {
        return italic;
    }

    public void setItalic(boolean italic)
    {
        this.italic = italic;
    }

    public boolean getUnderline()
    {
        return underline;
    }

    public void setUnderline(boolean underline)
    {
        this.underline = underline;
    }

    /**
     * @return the cell colour as #RRGGBB, or null to leave the cell as it is
     */
    public String getTableCellBackgroundColour()
    {
        return tableCellBackgroundColour;
    }

    /**
     * @param tableCellBackgroundColour the cell colour as #RRGGBB, or null to leave the cell as it is
     */
    public void setTableCellBackgroundColour(String tableCellBackgroundColour)
    {
        this.tableCellBackgroundColour = tableCellBackgroundColour;
    }
}
