/*
 * Handler.Callback base that holds its object through a weak reference, so it does not keep that
 * object alive.
 */
package com.alradex.android.app;

import android.os.Handler;

import java.lang.ref.WeakReference;

public abstract class WeakReferencedHandler extends WeakReference<Object> implements Handler.Callback {
	public WeakReferencedHandler(Object object) {
		super(object);
	}
}
