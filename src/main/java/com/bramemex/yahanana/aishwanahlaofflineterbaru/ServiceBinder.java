/*
 * A Binder that holds one service reference, fixed at construction, and returns it unchanged from
 * getService.
 */
package com.bramemex.yahanana.aishwanahlaofflineterbaru;

import android.os.Binder;

/**
 * The binder a bound service returns, handing the service itself to a client in the same process.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
