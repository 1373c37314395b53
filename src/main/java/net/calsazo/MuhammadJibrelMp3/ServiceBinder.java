/*
 * Wraps a service in a Binder for clients in the same process, holding the service only weakly.
 */
package net.calsazo.MuhammadJibrelMp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. The clients read the service from serviceRef with
 * the raw type, ((ServiceBinder) binder).serviceRef.get(), and cast it. The reference is weak, so a
 * client holding the binder does not keep a destroyed service alive; get() may then return null.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    // Each binder gets its own WeakReference, which no longer keeps the service reachable once
    // nothing else refers to it.
    serviceRef = new WeakReference<T>(service);
  }
}
