package com.mivorio.dev94720.app323790;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service; the reference does not keep the service alive.
 */
public class LocalBinder<S extends Service> extends Binder
{
	public final WeakReference<S> serviceReference;

	public LocalBinder(S service)
	{
		serviceReference = new WeakReference<S>(service);
	}
}
