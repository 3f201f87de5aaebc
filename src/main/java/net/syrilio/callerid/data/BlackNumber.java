/*
 * One black-list number with its row id; the id can be set but has no getter.
 */
package net.syrilio.callerid.data;

public class BlackNumber {
    private int id;
    private String number;

    public String getNumber() {
        return number;
    }


    public void setId(int id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
