// Stand-in for the base SDK's ErrorResponse (outside package, not available here); written from the library's calls.
package com.payu.base.models;

/** An error: its message and code, and the error object it came from, if any. */
public class ErrorResponse {
    private String errorType;
    private String errorMessage;
    private Integer errorCode;
    private Object payUError;

    public ErrorResponse() {
    }

    public ErrorResponse(String errorMessage, Integer errorCode) {
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
    }

    public ErrorResponse(String errorType, Integer errorCode, String errorMessage, Object payUError) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.payUError = payUError;
    }

    public String getErrorType() { return errorType; }
    public void setErrorType(String errorType) { this.errorType = errorType; }

    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }

    public Integer getErrorCode() { return errorCode; }
    public void setErrorCode(Integer errorCode) { this.errorCode = errorCode; }

    public Object getPayUError() { return payUError; }
    public void setPayUError(Object payUError) { this.payUError = payUError; }
}
