/*
 * Stand-in for the RootManager library's command result (see RootManager): the exit status and
 * output of a command run through su.
 */
package com.chrisplus.rootmanager.container;

public class Result {

    private final boolean result;
    private final int statusCode;
    private final String message;

    public Result(boolean result, int statusCode, String message) {
        this.result = result;
        this.statusCode = statusCode;
        this.message = message;
    }

    public boolean getResult() {
        return result;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }
}
