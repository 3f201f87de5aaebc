/*
 * Mutable holder for one call record: a number with its sign, firm, country ISO code, geocoded
 * text, operator, location and subscription id, plus integer type, duration, info type and
 * last-sync values, a long date and a sort string. It has only the implicit no-argument
 * constructor, so callers create it empty and fill it through the setters. Every getter returns
 * its field exactly as stored, with no checks or conversion.
 */
package net.syrilio.callerid.data;

public class InfoCall {
    /**
     * Until its setter is called, each String field stays null, each int field 0 and date 0, so
     * readers of a partly filled record must expect those defaults.
     */
    private String subscription_id, geocoded, operator, location;
    private String number, country_iso, sign, firm, sort_date;
    private int type, duration, info_type, last_sync;
    private long date;

    public String getNumber() {
        return number;
    }

    public String getSign() {
        return sign;
    }

    public String getFirm() {
        return firm;
    }

    public int getType() {
        return type;
    }

    public String getCountryIso() {
        return country_iso;
    }

    public long getDate() {
        return date;
    }

    public int getDuration() {
        return duration;
    }

    public String getGeocoded() {
        return geocoded;
    }

    public String getSubScriptionId() {
        return subscription_id;
    }

    public String getOperator() {
        return operator;
    }

    public String getLocation() {
        return location;
    }

    public int getInfoType() {
        return info_type;
    }

    public int getLastSync() {
        return last_sync;
    }

    /**
     * The accessor pair uses the name SortData while the field it reads and writes is sort_date.
     */
    public String getSortData() {
        return sort_date;
    }


    public void setNumber(String number) {
        this.number = number;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public void setFirm(String firm) {
        this.firm = firm;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setCountryIso(String country_iso) {
        this.country_iso = country_iso;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setGeocoded(String geocoded) {
        this.geocoded = geocoded;
    }

    public void setSubScriptionId(String subscription_id) {
        this.subscription_id = subscription_id;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setInfoType(int info_type) {
        this.info_type = info_type;
    }

    public void setLastSync(int last_sync) {
        this.last_sync = last_sync;
    }

    public void setSortData(String sort_date) {
        this.sort_date = sort_date;
    }
}
