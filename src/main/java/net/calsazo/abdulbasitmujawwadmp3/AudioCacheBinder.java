/*
 * Carries one service instance of type T to its bound clients, who call serviceReference.get() and
 * cast the result, as AudioService does.
 */
package net.calsazo.abdulbasitmujawwadmp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder AudioService and AudioCacheService return from onBind. Bound clients take the
 * service from serviceReference; the reference is weak, so it may yield null.
 */
public class AudioCacheBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public AudioCacheBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
