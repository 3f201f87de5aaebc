/*
 * Holds one lookup result: a Boolean success flag, an Integer result code, and sign, rating and
 * level strings. Because success and resultCode use wrapper types, they are null when no value was
 * set, and unboxing them needs a null check first.
 */
package net.syrilio.callerid.data;

public class RealtorInfo {
    private Boolean success;
    private Integer resultCode;
    private String sign;
    private String rating;
    private String level;



    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) { this.success = success; }

    public Integer getResultCode() {
        return resultCode;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getRating() {
        return rating;
    }

    public void setLevel(String level) { this.level = level; }

    public String getLevel() {
        return level;
    }
}
