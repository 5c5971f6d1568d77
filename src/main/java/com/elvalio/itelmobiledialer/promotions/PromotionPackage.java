/*
 * Holds one promotion package as plain strings and parses the server's text responses into lists
 * of them. Both parsers split a response on "<br/>" into lines and each line into comma-separated
 * fields. Each parser clears the caller's list first, so the list holds only this response's
 * result. parseFirstResponse reads a status line and a list of offered packages, and
 * parseSecondResponse reads one package with its expiry and minute details. computeMd5 hashes
 * three concatenated strings into a lowercase hex digest.
 */
package com.elvalio.itelmobiledialer.promotions;

import android.util.Log;

import java.security.MessageDigest;
import java.util.ArrayList;

public class PromotionPackage {
    String code;
    String id;
    String price;
    String duration;
    /**
     * Unlike the other fields, these default to an empty string, so rows lacking these columns
     * give "" instead of null.
     */
    String extra = "";
    String availableMinutes = "";
    String expiry, deactivateTime;
    String token;

    public String getExpiry() {
        return expiry;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getDeactivateTime() {
        return deactivateTime;
    }

    public void setDeactivateTime(String deactivateTime) {
        this.deactivateTime = deactivateTime;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getAvailableMinutes() {
        return availableMinutes;
    }

    public void setAvailableMinutes(String availableMinutes) {
        this.availableMinutes = availableMinutes;
    }

    /**
     * Returns true only when the first line's value after "=" is "0", as in "status=0". A line
     * without "=" gives an empty status and false, and on false the list stays empty.
     */
    public static boolean parseFirstResponse(String s, ArrayList<PromotionPackage> promoPacks) {
        promoPacks.clear();
        System.out.println("1st " + s);
        String[] promotionLines = s.split("<br/>");
        String[] statusField = promotionLines[0].split("=");
        String status = statusField.length > 1 ? statusField[1] : "";
        Log.d("", "Status for second req= " + status);
        if (status.equals("0")) {
            // Rows start at index 2, so the second line is skipped. Every row adds a package, and
            // a row with fewer than four fields leaves code, id, price and duration null. Example:
            // "A,1,5,30" gives code A, id 1, price 5, duration 30.
            for (int i = 2; i < promotionLines.length; i++) {
                PromotionPackage promotionPackage = new PromotionPackage();
                String[] promotionRow = promotionLines[i].split(",");
                if (promotionRow.length > 3) {
                    promotionPackage.setCode(promotionRow[0]);
                    promotionPackage.setId(promotionRow[1]);
                    promotionPackage.setPrice(promotionRow[2]);
                    promotionPackage.setDuration(promotionRow[3]);
                    if (promotionRow.length > 4)
                        promotionPackage.setExtra(promotionRow[4]);
                    // Expiry and deactivation time are read only when both columns exist, so a
                    // six-field row sets extra but no expiry; an eighth field adds the token.
                    if(promotionRow.length>=7)
                    {
                        promotionPackage.setExpiry(promotionRow[5]);
                        promotionPackage.setDeactivateTime(promotionRow[6]);
                        if (promotionRow.length > 7)
                            promotionPackage.setToken(promotionRow[7]);
                    }

                }
                promoPacks.add(promotionPackage);
            }
            return true;
        } else {
            return false;
        }

    }


    /**
     * Only the third line is parsed, in the order id, duration, expiry, deactivation time, extra
     * and available minutes. With fewer than three lines or fewer than four fields, the list is
     * left empty.
     */
    public static void parseSecondResponse(String s, ArrayList<PromotionPackage> promoPacks) {
        promoPacks.clear();
        System.out.println("2nd " + s);
        String[] promotionLines = s.split("<br/>");
        if (promotionLines.length > 2) {
            String[] promotionRow = promotionLines[2].split(",");
            if (promotionRow.length < 4) return;
            PromotionPackage promotionPackage = new PromotionPackage();
            promotionPackage.setId(promotionRow[0]);
            promotionPackage.setDuration(promotionRow[1]);
            promotionPackage.setExpiry(promotionRow[2]);
            promotionPackage.setDeactivateTime(promotionRow[3]);
            System.out.println("setingDeactTime " + promotionRow[3]);
            if (promotionRow.length > 4)
                promotionPackage.setExtra(promotionRow[4]);
            if (promotionRow.length > 5)
                promotionPackage.setAvailableMinutes(promotionRow[5]);
            String packages = "";
            // Lines after the third are joined with "\n\r\t" and, when the result is not empty,
            // replace the sixth-field minutes; extra lines "X" and "Y" give "X\n\r\tY".
            for (int i = 3; i < promotionLines.length; i++) {
                packages += promotionLines[i] + (promotionLines.length - 1 == i ? "" : "\n\r\t");
            }
            if (!packages.equals("")) {
                promotionPackage.setAvailableMinutes(packages);
                Log.d("PackageSelection", "AvaiableMinutes: " + packages);
            }

            promoPacks.add(promotionPackage);
        }
    }

    public static String computeMd5(String first, String second, String third) {
        String stringToHash = first + second + third;
        Log.d("http", "String to be md5 " + stringToHash);
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");

            md.update(stringToHash.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte byteData[] = md.digest();
        StringBuffer hexString = new StringBuffer();
        for (byte aByteData : byteData) {
            // Adding 0x100 forces three hex digits and substring(1) keeps the last two, so each
            // byte gives two lowercase digits. For example, 0x0A becomes 266, then "10a", then
            // "0a", and the whole digest is 32 characters.
            String hex = Integer.toString((aByteData & 0xff) + 0x100, 16).substring(1);
            hexString.append(hex);
        }
        return hexString.toString();
    }

}
