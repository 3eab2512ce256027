/*
 * Holds the status code and body of a key verification reply, and reads fields from a body shaped
 * as server$validity$reseller.
 */
package de.blinkt.openvpn.activities;

class AuthResponse {
    int statusCode;
    String data;
    boolean passed;

    public AuthResponse(int statusCode, String response) {
        this.statusCode = statusCode;
        // Only exactly 200 counts as passed.
        if (statusCode == 200)
            passed = true;
        else
            passed = false;

        data = response;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getServer() {
        return data.split("\\$")[0];
    }

    public Long validity() {
        // Java split drops trailing empty parts, so "host$$" gives one part and validity returns
        // 0.
        String[] split = data.split("\\$");
        if (split.length >= 2) {
            // A non-numeric second part throws NumberFormatException.
            return Long.valueOf(split[1]);
        } else {
            return 0L;
        }
    }

    public String getReseller() {
        // For "host$5" there are two parts, so the reseller is null.
        String[] split = data.split("\\$");
        if (split.length >= 3) {
            return split[2];
        } else {
            return null;
        }
    }

    public String response() {
        return data;
    }
}
