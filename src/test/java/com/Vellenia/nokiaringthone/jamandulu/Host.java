/*
 * Test host shared by all the tests; each test builds one. Building it resets local broadcasts,
 * fakes media and external storage, and binds AudioService to a single instance, so screens and
 * tests reach the same player. Intents the app starts pile up in Robolectric's shadow application
 * until runStartedServices drains them. An IntentService gets a fresh instance per intent, while a
 * plain Service reuses the one instance kept in running. Static helpers work the UI (row menus,
 * text views), the main looper (idle, idleUntil) and a loopback HTTP server (serve, url, answer).
 */
package com.Vellenia.nokiaringthone.jamandulu;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part that Robolectric leaves out: it hands the services the intents that the app
 * started (one running instance per service, an IntentService per intent) and idles the main
 * looper, where local broadcasts are delivered. Also a server on 127.0.0.1 for remote things.
 */
final class Host {
    /**
     * The Robolectric application of the current test.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per plain Service class, created lazily by service() and never destroyed.
     */
    private final Map<Class<?>, Service> running = new HashMap<Class<?>, Service>();
    /** Every intent handed to a service so far. */
    final List<Intent> handedOver = new ArrayList<Intent>();
    /**
     * Each onStartCommand call gets the next id: 1, 2, 3, and so on.
     */
    private int startId;

    Host() {
        // This must happen before any Broadcasts registers, or that receiver would be attached to
        // the old instance.
        forgetLocalBroadcasts();
        // Every track lasts two seconds; an asset's tags are found by its place in the app's assets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The file descriptor is ignored; only the offset turns into the fake path
        // "asset@<offset>".
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Reports external storage as mounted, so code that writes there goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A bind to AudioService receives the binder of the instance in running, which later calls
        // to service(AudioService.class) return too.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
    }

    /** Starts the screen as the app does, and hands its services what it asked of them. */
    <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume until it is visible, and only
        // then are its service requests handed over.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        runStartedServices();
        return controller;
    }

    /** Long-presses a row of the screen's list and picks the context menu entry of that title. */
    static void pickFromRowMenu(Activity screen, int row, String title) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Builds the context menu directly, as a long press would, then searches it by title.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row must be laid out: findViewHolderForAdapterPosition gives null for a row that
        // isn't, and this line then throws NullPointerException.
        recycler.findViewHolderForAdapterPosition(row).itemView.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                screen.onContextItemSelected(menu.getItem(i));
                return;
            }
        }
        // Only reached when no entry has that exact title; fail throws AssertionError.
        fail("no " + title + " in the menu of row " + row);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** LocalBroadcastManager is a process-wide singleton; each run starts with a new one. */
    static void forgetLocalBroadcasts() {
        try {
            // The singleton is held in the static field mInstance; clearing it makes the next
            // getInstance build a new manager without the receivers of earlier tests.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Repeated calls for one class return the same instance, so its state lasts through the
        // whole test.
        Service service = running.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            running.put(type, service);
        }
        return (T) service;
    }

    /** Hands every started intent to its service until none is left; returns those handled. */
    @SuppressWarnings("unchecked")
    List<Intent> runStartedServices() {
        List<Intent> handled = new ArrayList<Intent>();
        // Idles first, so service starts made by posted work are already queued.
        idle();
        // Handling one intent can start further services (the cache service starts FileDownloader,
        // for instance); the loop takes them up too until the queue is empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            handled.add(intent);
            handedOver.add(intent);
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                // An IntentService gets a fresh instance that handles the intent at once; any
                // other service gets onStartCommand on its shared instance with flags 0.
                if (IntentService.class.isAssignableFrom(type)) {
                    Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent();
                } else {
                    service(type).onStartCommand(intent, 0, ++startId);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Delivers the broadcasts from this intent before the next intent is handed over.
            idle();
        }
        return handled;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (work on other threads may be running). */
    static void idleUntil(Callable<Boolean> condition) {
        // A deadline of 10 seconds; polls sleep 10 ms so other threads can make progress in
        // between.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    /** Records the local broadcasts of the given actions (category DEFAULT, as the app sends). */
    static final class Broadcasts extends BroadcastReceiver {
        final List<Intent> received = new ArrayList<Intent>();

        Broadcasts(Context context, String... actions) {
            IntentFilter filter = new IntentFilter();
            for (String action : actions) {
                filter.addAction(action);
            }
            // An intent matches only if the filter holds each of its categories, so without
            // DEFAULT the app's broadcasts would not match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }

        /** The last word of each received action, in order. */
        List<String> names() {
            List<String> names = new ArrayList<String>();
            for (Intent intent : received) {
                // The part after the last dot: "...FileDownloader.broadcast.PROGRESS" gives
                // "PROGRESS".
                names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
            return names;
        }

        /**
         * Searches newest first and matches on "." plus the name, so a name that only ends another
         * word is not found; null when nothing matches.
         */
        Intent last(String name) {
            for (int i = received.size() - 1; i >= 0; i--) {
                if (received.get(i).getAction().endsWith("." + name)) {
                    return received.get(i);
                }
            }
            return null;
        }
    }

    static HttpServer serve(HttpHandler handler) throws IOException {
        // Port 0 lets the system pick a free port, and url reads it back; a backlog of 0 means the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context at "/" catches every request path.
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers every request with the body, typed <code>contentType</code>. */
    static HttpHandler answer(final String contentType, final byte[] body) {
        return exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The length is sent up front. An empty body gives 0, which HttpServer takes as
            // chunked encoding; closing the stream then ends it with no bytes.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }
}
