package com.mivorio.dev640835.app635264;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the screens that bind a local service; they reach the service through
 * serviceReference. The reference is weak so a kept binder does not keep a destroyed service.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
