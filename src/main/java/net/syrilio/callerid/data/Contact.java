/*
 * One stored contact: its number, its display name in sign, and two ids.
 */
package net.syrilio.callerid.data;

public class Contact {
    /**
     * SyncActivity fills uid from the phone's contact id, so all numbers of one phone contact
     * share it.
     */
    private int id, uid;
    private String number, sign;

    public int getUid() {
        return uid;
    }

    public String getNumber() {
        return number;
    }

    public String getSign() {
        return sign;
    }


    public void setId(int id) {
        this.id = id;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
