/*
 * Fans each EventListener callback out to the registered observers by posting a Runnable to this
 * Handler, so observers run on the thread of the Looper the handler was created on rather than on
 * the caller's thread. Producers call the handler as if it were a single listener, while
 * registerObserver and unregisterObserver maintain a concurrent map keyed by each observer's tag.
 * Each callback follows the same pattern: capture the argument, post, then loop over the map's
 * current values on the handler's thread.
 */
package com.draratix.control.model.service;

import android.os.Handler;

import com.draratix.control.model.entity.Group;
import com.draratix.control.model.rest.CustomResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Posted runnables pass through the Handler's message queue, so callbacks invoked from one thread
 * reach observers in the order they were called.
 */
public class UINotifierHandler extends Handler  implements EventListener{

    private static final String TAG = "UINotifierHandler";

    /**
     * ConcurrentHashMap lets registration happen from any thread while a posted runnable iterates;
     * it holds one entry per tag and rejects a null tag or listener with a NullPointerException.
     */
    private final Map<String, EventListener> eventObservers = new ConcurrentHashMap<String, EventListener>();

    /**
     * The no-argument Handler constructor binds to the calling thread's Looper, so the instance
     * must be created on the thread that should deliver events, and construction throws if that
     * thread has no Looper.
     */
    protected UINotifierHandler() {}

    /**
     * A listener whose tag is already present replaces the previous one, which then stops
     * receiving events.
     */
    public void registerObserver(EventListener eventListener) {
        eventObservers.put(eventListener.getTAG(), eventListener);
    }

    /**
     * Removes the entry under this listener's tag only while it is this same listener.
     */
    public void unregisterObserver(EventListener eventListener) {
        eventObservers.remove(eventListener.getTAG(), eventListener);
    }

    @Override
    public void onInterfaceConfigurationUpdated(final CustomResponse customResponse) {
        // Delivery is deferred, so a listener unregistered before the runnable runs is skipped and
        // one registered in between still receives this event.
        post(new Runnable() {
            @Override
            public void run() {
                // The values view is weakly consistent: observers may register or unregister
                // during the loop without a ConcurrentModificationException, and the order follows
                // the hash map, not registration order.
                for (EventListener eventObserver : eventObservers.values()) {
                    // Every observer gets the same CustomResponse instance, and an exception
                    // thrown here propagates on the handler thread and skips the observers not yet
                    // reached.
                    eventObserver.onInterfaceConfigurationUpdated(customResponse);
                }
            }
        });
    }

    @Override
    public void onChannelListDataChanged(final CustomResponse customResponse) {
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener eventObserver : eventObservers.values()) {
                    eventObserver.onChannelListDataChanged(customResponse);
                }
            }
        });
    }

    @Override
    public void onUnitDetailsDataChanged(final CustomResponse customResponse) {
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener eventObserver : eventObservers.values()) {
                    eventObserver.onUnitDetailsDataChanged(customResponse);
                }
            }
        });
    }

    @Override
    public void onCapabilitiesDataChanged(final CustomResponse customResponse) {
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener eventObserver : eventObservers.values()) {
                    eventObserver.onCapabilitiesDataChanged(customResponse);
                }
            }
        });
    }

    @Override
    public void onUnitListDataChanged(final CustomResponse customResponse) {
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener eventObserver : eventObservers.values()) {
                    eventObserver.onUnitListDataChanged(customResponse);
                }
            }
        });
    }

    @Override
    public void onLoginResponse(final CustomResponse customResponse) {
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener eventObserver : eventObservers.values()) {
                    eventObserver.onLoginResponse(customResponse);
                }
            }
        });
    }

    @Override
    public void onNewPasswordResponse(final CustomResponse customResponse) {
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener eventObserver : eventObservers.values()) {
                    eventObserver.onNewPasswordResponse(customResponse);
                }
            }
        });
    }

    /**
     * The map reference is captured, not copied, so changes made to it between this call and the
     * runnable running are what observers see.
     */
    @Override
    public void onGroupListDataChanged(final HashMap<String, Group> groups) {
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener eventObserver : eventObservers.values()) {
                    eventObserver.onGroupListDataChanged(groups);
                }
            }
        });
    }

    @Override
    public void onUpdateWifiInterfaceChangeNetwork(final CustomResponse customResponse) {
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener eventObserver : eventObservers.values()) {
                    eventObserver.onUpdateWifiInterfaceChangeNetwork(customResponse);
                }
            }
        });
    }

    @Override
    public void onDeleteWifiInterfaceNetwork(final CustomResponse customResponse) {
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener eventObserver : eventObservers.values()) {
                    eventObserver.onDeleteWifiInterfaceNetwork(customResponse);
                }
            }
        });
    }

    @Override
    public void onUpdateWifiInterfaceStatus(final CustomResponse customResponse) {
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener eventObserver : eventObservers.values()) {
                    eventObserver.onUpdateWifiInterfaceStatus(customResponse);
                }
            }
        });

    }

    @Override
    public void onGetWifiInterfaceStatus(final CustomResponse customResponse) {
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener eventObserver : eventObservers.values()) {
                    eventObserver.onGetWifiInterfaceStatus(customResponse);
                }
            }
        });
    }

    @Override
    public void onInternetConnectionStatusUpdated(final boolean isConnected) {
        // The flag is captured by value when posting, so each post delivers the status as it was
        // at call time.
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener eventObserver : eventObservers.values()) {
                    eventObserver.onInternetConnectionStatusUpdated(isConnected);
                }
            }
        });
    }

    @Override
    public void onGetMetadata(final CustomResponse customResponse) {
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener eventObserver : eventObservers.values()) {
                    eventObserver.onGetMetadata(customResponse);
                }
            }
        });
    }

    @Override
    public void onInsertOrUpdateUnitMetadata(final CustomResponse customResponse) {
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener eventObserver : eventObservers.values()) {
                    eventObserver.onInsertOrUpdateUnitMetadata(customResponse);
                }
            }
        });
    }

    @Override
    public void onVRListUpdatedForGroup(final CustomResponse customResponse) {
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener eventObserver : eventObservers.values()) {
                    eventObserver.onVRListUpdatedForGroup(customResponse);
                }
            }
        });
    }

    @Override
    public void onUnitConfigurationUpdated(final CustomResponse customResponse) {
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener eventObserver : eventObservers.values()) {
                    eventObserver.onUnitConfigurationUpdated(customResponse);
                }
            }
        });
    }

    @Override
    public String getTAG() {
        return TAG;
    }
}
