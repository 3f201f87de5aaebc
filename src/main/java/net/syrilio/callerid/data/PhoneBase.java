/*
 * Serializable record of one phone entry: an id, the number in tnumber, its sign, operator, geo
 * and last strings, and an int allcon. One constructor takes every value including the id, the
 * other takes them without the id; both store the arguments unchanged, and setters can replace any
 * field afterwards.
 */
package net.syrilio.callerid.data;

import java.io.Serializable;

public class PhoneBase implements Serializable {

    /**
     * Java deserialization rejects streams written under a different value with
     * InvalidClassException, so this must stay fixed while the field layout stays compatible.
     */
    private static final long serialVersionUID = -5435670920302756945L;
    private long id;
    private String tnumber;
    private String sign;
    private String operator;
    private String geo;
    private String last;
    private int allcon;

    /**
     * Takes no id argument, so callers that need one set it with setId or use the seven-argument
     * constructor.
     */
    public PhoneBase(String tnumber, String sign, String operator, String geo, String last, int allcon)
    {
        id = id;
        this.tnumber = tnumber;
        this.sign = sign;
        this.operator = operator;
        this.geo = geo;
        this.last = last;
        this.allcon = allcon;
    }

    public PhoneBase(long id, String tnumber, String sign, String operator, String geo, String last, int allcon) {
        this.id = id;
        this.tnumber = tnumber;
        this.sign = sign;
        this.operator = operator;
        this.geo = geo;
        this.last = last;
        this.allcon = allcon;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTNumber(String tnumber) {
        this.tnumber = tnumber;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setGeo(String geo) {
        this.geo = geo;
    }

    public void setLast(String last) {
        this.last = last;
    }

    public void setAllcon(int allcon) {
        this.allcon = allcon;
    }

    public long getId() {
        return id;
    }

    public String getTNumber() {
        return tnumber;
    }

    public String getSign() {
        return sign;
    }

    public String getOperator() {
        return operator;
    }

    public String getGeo() {
        return geo;
    }

    public String getLast() {
        return last;
    }

    public int getAllcon() {
        return allcon;
    }
}
