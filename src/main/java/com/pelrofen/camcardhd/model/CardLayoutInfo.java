/*
 * Holds labels, matching int ids and a count; the constructor keeps the caller's arrays rather
 * than copies.
 */
package com.pelrofen.camcardhd.model;

public class CardLayoutInfo {
    public String[] labels;
    public int[] ids;
    public int count;
    
    public CardLayoutInfo(String[] labels, int[] ids, int count) {
        this.labels = labels;
        this.ids = ids;
        this.count = count;
    }
}
