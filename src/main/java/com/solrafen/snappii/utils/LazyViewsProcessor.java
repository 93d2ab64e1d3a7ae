/*
 * Gathers values from the views that implement LazyView into the given form value, then runs the
 * callback once. The callback runs once every such view has answered, or at once when there are
 * none. Each view is recorded as pending and asked for its value asynchronously. Each answer adds
 * any non-null value to the form and removes its view. The answer that leaves the pending list
 * empty runs the callback.
 */
package com.solrafen.snappii.utils;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.solrafen.snappii.interfaces.LazyView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SValue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class LazyViewsProcessor {
    private static final String TAG = LazyViewsProcessor.class.getSimpleName();

    public static void process(List<SView> views, final SFormValue formValue, final Runnable processCallback) {
        if (processCallback == null) {
            throw new IllegalArgumentException("ProcessCallback can not be null");
        }

        // Collections2.filter returns a live view over views, so each loop below reapplies the
        // instanceof test instead of reading a copy.
        Collection<SView> lazyViews = Collections2.filter(views, new Predicate<SView>() {
            @Override public boolean apply(SView sView) {
                return sView instanceof LazyView;
            }
        });

        if (lazyViews.isEmpty()) {
            processCallback.run();
        }

        // The list is filled before any request is sent, so a view that answers synchronously
        // cannot find it empty while other views are still unrequested.
        final List<LazyView> pendedValueRequests = new ArrayList<>();
        for (SView sView : lazyViews) {
            pendedValueRequests.add((LazyView) sView);
        }
        for (SView v : lazyViews) {
            final SView lazyView = v;
            ((LazyView) v).getLazyValue(new LazyView.LazyValueCallback() {

                // The callback holds its view only weakly, and removal happens only while get()
                // still returns it.
                private WeakReference<LazyView> viewReference = new WeakReference<LazyView>((LazyView) lazyView);

                @Override
                public void onValueReceived(SValue value) {
                    if (value != null) {
                        formValue.addControlValue(value);
                    }
                    synchronized (pendedValueRequests) {
                        if (viewReference.get() != null) {
                            pendedValueRequests.remove(viewReference.get());
                        }
                    }
                    if (pendedValueRequests.isEmpty() && processCallback != null) {
                        processCallback.run();
                    }
                }
            });
        }
    }
}
