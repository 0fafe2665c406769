package com.ixlerel.dev16586.app809315;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part of a run under Robolectric, which does not run services by itself: serves the
 * playlists' http://localhost:8080/ entries from src/test/host, tells the media player shadow that
 * each source plays for a second, mounts the external storage, binds the app's services and runs
 * the services the app starts, as Android would.
 */
final class Host implements AutoCloseable {
    private static final String AUDIO_ACTION = "com.ixlerel.dev16586.app809315.audio.action.";
    final Application app = RuntimeEnvironment.getApplication();
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    private final Set<String> bound = new HashSet<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final HttpServer server;

    Host() throws IOException {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
        server.createContext("/", exchange -> {
            Path file = Paths.get("src/test/host", exchange.getRequestURI().getPath());
            if (Files.isRegularFile(file)) {
                String name = file.toString();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                        : name.endsWith(".html") ? "text/html" : "audio/ogg");
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.start();
        // Robolectric records a binding as a start too; Android does not start a service it binds.
        bindOnly.add(new Intent.FilterComparison(bind(new Intent(AUDIO_ACTION + "START", null, app, AudioService.class))));
        bindOnly.add(new Intent.FilterComparison(bind(new Intent(app, AudioCacheService.class))));
        bind(new Intent(AUDIO_ACTION + "PLAY", null, app, AudioService.class));
    }

    private Intent bind(Intent intent) {
        bound.add(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service(intent.getComponent().getClassName()).get().onBind(intent));
        return intent;
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Adds each local broadcast that the filter matches to the list, as a screen's receiver hears it. */
    static void listen(Context context, IntentFilter filter, List<Intent> into) {
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent);
            }
        }, filter);
    }

    <T extends Service> T get(Class<T> type) {
        return type.cast(service(type.getName()).get());
    }

    /** Runs the main looper, the services the app started and their workers until all is done. */
    void settle() {
        Looper main = Looper.getMainLooper();
        while (true) {
            // a worker's looper may look idle while it still handles a message: wait for each
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != main) shadowOf(looper).idle();
            }
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null) {
                String name = started.getComponent().getClassName();
                ServiceController<? extends Service> running = services.get(name);
                // as Android does, a service that stopped itself and is not bound is ended; a start makes it anew
                if (running != null && !bound.contains(name) && shadowOf(running.get()).isStoppedBySelf()) {
                    services.remove(name).destroy();
                }
                if (!bindOnly.contains(new Intent.FilterComparison(started))) {
                    service(name).withIntent(started).startCommand(0, 0);
                }
            } else if (shadowOf(main).isIdle()) {
                return;
            } else {
                shadowOf(main).idle();
            }
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
