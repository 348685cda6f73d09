/*
 * Wraps a service in a weak reference; serviceRef.get() gives null once the service has been
 * collected, so callers check it before use.
 */
package com.torvevio.ray.suonolires;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. Clients read the service from serviceRef. The
 * reference is weak, so a client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder
{
	final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
