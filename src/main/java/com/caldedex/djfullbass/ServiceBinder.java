package com.caldedex.djfullbass;

import android.os.Binder;

/**
 * Hands a bound client the service itself, which runs in the same process.
 *
 * @param <T> the service's type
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
