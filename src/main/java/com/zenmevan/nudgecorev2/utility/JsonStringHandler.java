package com.zenmevan.nudgecorev2.utility;

/** Result of a request whose body is handed over as text. */
public interface JsonStringHandler {
    void onSuccess(String response);

    void onFailure(String error);
}
