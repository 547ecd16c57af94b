// Stand-in for android.support.v7.media.MediaRouter (mediarouter-v7): RouteInfo with the getters the app calls, callbacks for the cast manager stand-in, and addRoute so a test or launcher can make routes known (no network discovery).
package android.support.v7.media;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The routes media can be sent to. There is one router per process. Routes are not discovered:
 * they are made known with {@link #addRoute}, and each callback is told of every route added.
 */
public final class MediaRouter {

    /** A destination for media, such as a cast device. */
    public static final class RouteInfo {
        private final String mId;
        private final String mName;
        private final String mDescription;
        private final Bundle mExtras;

        RouteInfo(String id, String name, String description, Bundle extras) {
            mId = id;
            mName = name;
            mDescription = description;
            mExtras = extras == null ? new Bundle() : new Bundle(extras);
        }

        public String getId() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getDescription() {
            return mDescription;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        @Override
        public String toString() {
            return "RouteInfo{" + mId + ", " + mName + "}";
        }
    }

    /** Told when a route becomes known. */
    public abstract static class Callback {
        public void onRouteAdded(MediaRouter router, RouteInfo route) {
        }
    }

    private static MediaRouter sInstance;

    private final List<RouteInfo> mRoutes = new ArrayList<RouteInfo>();
    private final List<Callback> mCallbacks = new CopyOnWriteArrayList<Callback>();

    private MediaRouter() {
    }

    public static synchronized MediaRouter getInstance(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context must not be null");
        }
        if (sInstance == null) {
            sInstance = new MediaRouter();
        }
        return sInstance;
    }

    /** The routes known so far, in the order they were added. */
    public List<RouteInfo> getRoutes() {
        synchronized (mRoutes) {
            return Collections.unmodifiableList(new ArrayList<RouteInfo>(mRoutes));
        }
    }

    public void addCallback(Callback callback) {
        if (!mCallbacks.contains(callback)) {
            mCallbacks.add(callback);
        }
    }

    public void removeCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Makes a route known and tells the callbacks on the calling thread. A route whose id is known
     * already is returned as it is, without telling anyone.
     *
     * @param extras route data, e.g. a cast device put in with CastDevice.putInBundle; copied
     */
    public RouteInfo addRoute(String id, String name, String description, Bundle extras) {
        if (id == null) {
            throw new IllegalArgumentException("id must not be null");
        }
        RouteInfo route;
        synchronized (mRoutes) {
            for (RouteInfo known : mRoutes) {
                if (known.getId().equals(id)) {
                    return known;
                }
            }
            route = new RouteInfo(id, name, description, extras);
            mRoutes.add(route);
        }
        for (Callback callback : mCallbacks) {
            callback.onRouteAdded(this, route);
        }
        return route;
    }
}
