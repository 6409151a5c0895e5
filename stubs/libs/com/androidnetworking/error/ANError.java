// Stand-in for Fast Android Networking's ANError (com.amitshekhar.android:android-networking),
// which no registry serves. Java, like the library, so that listeners may declare it nullable or not.
package com.androidnetworking.error;

public class ANError extends Exception {

    private final int errorCode;
    private final String errorBody;
    private final String errorDetail;

    /**
     * errorCode is the HTTP status (0 when no answer came), errorBody the answer's text and
     * errorDetail one of "responseFromServerError", "parseError", "connectionError" or
     * "requestCancelledError".
     */
    public ANError(int errorCode, String errorBody, String errorDetail) {
        super(errorDetail);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
        this.errorDetail = errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
