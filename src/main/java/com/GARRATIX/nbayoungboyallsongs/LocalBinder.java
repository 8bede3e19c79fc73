/*
 * Wraps a service instance for clients in the same process. The cast in clients is unchecked, so T
 * must match the service that created the binder.
 */
package com.GARRATIX.nbayoungboyallsongs;

import android.os.Binder;

/**
 * Returned by onBind, so that a client bound in the same process gets the service itself.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
