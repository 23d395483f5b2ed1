/*
 * Forwards analytics calls to an EventConnector that arrives later through a DeferredValue. The
 * delegate field first holds the deferred source, and it is replaced by the connector once
 * whenAvailable fires. Until then, logEvent and setUserProperty drop their calls. registerListener
 * instead returns a DeferredRegistration, which buffers event names and hands them to the real
 * listener handle once it can register. The conditional and max user property methods do not
 * forward, and return zero, an empty list or nothing.
 */
package analytics;

import android.os.Bundle;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import connector.EventConnector;
import inject.DeferredValue;
import inject.ValueProvider;

public class AnalyticsDelegate implements EventConnector {

  private static class DeferredRegistration implements ListenerHandle {

    /**
     * Sentinel value for the listener field; while the field holds it, registration and name
     * forwarding are skipped.
     */
    private static final Object ABSENT = new Object();

    // Null until the connector is available, then the connector's handle.
    private volatile Object listener;

    @GuardedBy("this")
    private Set<String> pendingEvents = new HashSet<>();

    @Override
    public void registerEventNames(@NonNull Set<String> eventNames) {
      // Reads the volatile field once, so the checks below all see the same value.
      Object obj = listener;

      if (obj == ABSENT) {
        return;
      } else if (obj != null) {
        ((ListenerHandle) obj).registerEventNames(eventNames);
        return;
      }

      // The connector is not ready yet, so the names are kept until registerWithDelegate drains
      // them.
      synchronized (this) {
        pendingEvents.addAll(eventNames);
      }
    }

    private void registerWithDelegate(
      String name, Listener listener, ValueProvider<EventConnector> provider) {

      if (this.listener == ABSENT) {
        return;
      }

      ListenerHandle registration =
          provider.get().registerListener(name, listener);

      // Published before the drain, so later calls forward directly instead of buffering.
      this.listener = registration;

      // Hand over the event names collected before the connector was ready.
      synchronized (this) {
        if (!pendingEvents.isEmpty()) {
          registration.registerEventNames(pendingEvents);
          // Assigning a fresh set rather than calling clear() leaves the set just passed to the
          // handle untouched by this class.
          pendingEvents = new HashSet<>();
        }
      }
    }

    private DeferredRegistration(
      String name, Listener listener, DeferredValue<EventConnector> provider) {

      provider.whenAvailable(ready -> registerWithDelegate(name, listener, ready));
    }
  }

  // Holds the deferred source until the connector is available, then the connector itself.
  private volatile Object delegate;

  public AnalyticsDelegate(DeferredValue<EventConnector> deferred) {
    // Set before the callback is registered, so a callback that runs at once is not overwritten by
    // the deferred source.
    delegate = deferred;
    deferred.whenAvailable(ready -> onDelegateReady(ready));
  }

  private EventConnector getDelegate() {
    Object obj = delegate;
    if (obj instanceof EventConnector) {
      return (EventConnector) obj;
    }
    return null;
  }

  @Override
  public int getMaxUserProperties(@NonNull String origin) {
    return 0;
  }

@NonNull
  @Override
  public List<ConditionalProperty> getConditionalUserProperties(
      @NonNull String origin, @Nullable String name) {
    return Collections.emptyList();
  }

  @Override
  public void clearConditionalUserProperty(
    @NonNull String origin, @Nullable String type,
    @Nullable Bundle bundle) {

  }

  @NonNull
  @Override
  public ListenerHandle registerListener(@NonNull String type, @NonNull Listener listener) {
    Object obj = delegate;
    if (obj instanceof EventConnector) {
      return ((EventConnector) obj).registerListener(type, listener);
    }
    // Anything that is not a connector is taken to be the deferred source set in the constructor.
    DeferredValue<EventConnector> provider = (DeferredValue<EventConnector>) obj;
    return new DeferredRegistration(type, listener, provider);
  }

  @Override
  public void logEvent(@NonNull String origin, @NonNull String name,
                @NonNull Bundle bundle) {
     EventConnector analyticsConnector = getDelegate();
    if (analyticsConnector != null) {
      analyticsConnector.logEvent(origin, name, bundle);
    }

  }

  @Override
  public void setConditionalUserProperty(
    @NonNull
    ConditionalProperty property) {

  }

  @Override
  public void setUserProperty(
    @NonNull String origin,
    @NonNull String name,
    @NonNull Object obj) {

     EventConnector analyticsConnector = getDelegate();
    if (analyticsConnector != null) {
      analyticsConnector.setUserProperty(origin, name, obj);
    }

  }

  private void onDelegateReady(ValueProvider<EventConnector> provider) {
    delegate = provider.get();
  }

}
