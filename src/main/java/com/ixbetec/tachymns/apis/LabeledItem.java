/*
 * Pairs an integer id with a text label; toString yields the label for display, while getId
 * returns the numeric key.
 */
package com.ixbetec.tachymns.apis;

public class LabeledItem {
    private int id;
    private String label;

    public LabeledItem(int id, String label)
    {
        this.id = id;
        this.label = label;
    }

    public int getId()
    {
        return id;
    }

    public String toString()
    {
        return label;
    }
}
