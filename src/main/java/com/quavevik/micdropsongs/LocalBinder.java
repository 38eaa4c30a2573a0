/*
 * Lets onBind return the service object itself; a caller in the same process casts the binder and
 * calls getService.
 */
package com.quavevik.micdropsongs;

import android.os.Binder;

/**
 * Hands a bound caller in the same process the service itself.
 */
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
