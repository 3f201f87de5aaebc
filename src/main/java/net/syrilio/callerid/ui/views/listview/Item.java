/*
 * Holds one list entry whose type is either ITEM or SECTION, with toString returning its text for
 * display.
 */
package net.syrilio.callerid.ui.views.listview;

public class Item {
    public static final int ITEM = 0;
    public static final int SECTION = 1;
    public final int type;
    /**
     * Defaults to 999 when no position is given, as in the two-argument constructor.
     */
    public int pos = 999;
    public String text;
    public int sectionPosition;
    public int listPosition;

    public Item(int type, String text) {
        this.type = type;
        this.text = text;
        pos = 999;
    }

    public Item(int pos, int type, String text) {
        this.type = type;
        this.pos = pos;
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
