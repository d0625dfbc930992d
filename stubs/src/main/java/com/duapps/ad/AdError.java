/*
 * Stand-in for the ad SDK's AdError (an outside ad service that can't be had here): an error code
 * and message, with the constants this library reports.
 */
package com.duapps.ad;

public class AdError {
    public static final AdError NETWORK_ERROR = new AdError(1, "Network Error");
    public static final AdError NO_FILL = new AdError(2, "No Fill");
    public static final AdError INTERNAL_ERROR = new AdError(3, "Internal Error");
    public static final AdError IMAGE_DOWNLOAD_FAIL_ERROR = new AdError(4, "Image Download Fail");
    public static final AdError DL_STRATEGY_ERROR = new AdError(5, "Strategy Blocked");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
