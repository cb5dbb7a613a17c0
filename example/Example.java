/*
 * Drives the location module and the map component from a script, inside a Robolectric
 * application, the way the JS side would. run builds the app, the activity and both objects, then
 * reads one call per line. Each line is split into a kind, a name and the rest, and run(kind, …)
 * sends it either to reflection in call or to a host action. idle follows every line so that
 * posted main-thread work and started services catch up. Returns, callbacks, events and exceptions
 * all go through print, and the answered request and the services map carry state from line to
 * line.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;
import com.amap.api.location.AMapLocationClient;
import com.ralvodex.nativeLocation.LocationAliveModule;
import com.ralvodex.nativeLocation.LocationAliveProxy;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.uts.JSON;
import io.dcloud.uts.UTSJSONObject;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import uts.sdk.modules.powAmapall.IndexKt;
import uts.sdk.modules.powAmapall.PowAmapallComponent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The start: plays the app and its JS page. It starts the app's hook, creates the location module
 * and the map component on an activity as uni-app does, then runs the JS calls of example/calls.txt
 * (or -Dcalls=FILE), one a line, and prints everything that comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private Application app;
    private Activity activity;
    private LocationAliveModule module;
    private PowAmapallComponent map;
    /**
     * The permission request already answered, kept so that a second grant or deny cannot answer
     * the same request again.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * Services started during the run, keyed by class name; idle adds an entry on a service's
     * first start and removes it on stop.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new LocationAliveProxy().onCreate(app);
        // The user has agreed to AMap's privacy terms; the host app tells AMap so.
        AMapLocationClient.updatePrivacyShow(app, true, true);
        AMapLocationClient.updatePrivacyAgree(app, true);
        // The device has both GPS and network location on.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UniSDKInstance instance = new UniSDKInstance(activity);
        module = new LocationAliveModule();
        // The module and the map share the one instance built on the activity.
        module.mUniSDKInstance = instance;
        map = new PowAmapallComponent(instance, new AbsVContainer<>(), new AbsComponentData<>());
        // Every event the map emits is printed with its name and detail.
        map.setEmitListener((name, detail) -> print("event " + name + ": " + detail));
        map.load();
        String calls = System.getProperty("calls", "example/calls.txt");
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            print("> " + line);
            // The split stops at three parts so the rest keeps its spaces: "host fix gps 39.9
            // 116.4" gives kind host, name fix and rest "gps 39.9 116.4".
            String[] words = line.split("\\s+", 3);
            try {
                run(words[0], words.length > 1 ? words[1] : "", words.length > 2 ? words[2] : "");
                // One pass of idle after each call runs what the call posted to the main thread
                // and handles any service it started.
                idle(0);
            } catch (InvocationTargetException e) {
                print("exception " + words[1] + ": " + e.getCause());
            } catch (Exception e) {
                print("exception " + line + ": " + e);
            }
        }
        // Unloads the map and stops the shared location client, then idles once more so posted
        // work and service stops are handled.
        map.unload();
        IndexKt.stopLocation();
        idle(0);
    }

    private void run(String kind, String name, String rest) throws Exception {
        // module and map call instance methods; uts calls IndexKt's static functions with a null
        // target, since Kotlin top-level functions compile to statics.
        switch (kind) {
            case "module": call(module, module.getClass(), name, rest); break;
            case "map": call(map, map.getClass(), name, rest); break;
            case "uts": call(null, IndexKt.class, name, rest); break;
            case "host": host(name, rest.split("\\s+")); break;
            default: print("unknown call " + kind);
        }
    }

    private void host(String what, String[] args) throws Exception {
        switch (what) {
            case "grant":
            case "deny":
                // Grant also marks the permission as held by the app, so later permission checks
                // see it; deny only answers the request.
                if ("grant".equals(what)) {
                    shadowOf(app).grantPermissions(args[0]);
                }
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if (request == null || request == answered) {
                    print("no permission request is open");
                    return;
                }
                answered = request;
                // Only the named permission is granted: for a request of [fine, background] and
                // "grant fine", results are [PERMISSION_GRANTED, PERMISSION_DENIED]; deny gives
                // PERMISSION_DENIED for all.
                int[] results = new int[request.requestedPermissions.length];
                for (int i = 0; i < results.length; i++) {
                    boolean granted = "grant".equals(what) && request.requestedPermissions[i].equals(args[0]);
                    results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                }
                // Passes the request's own code and permission list, with the built results,
                // straight to the module.
                module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            case "fix":
                // Arguments are provider, latitude, longitude and an optional accuracy in metres
                // (default 10); the fix is stamped with the current wall-clock and elapsed times.
                Location location = new Location(args[0]);
                location.setLatitude(Double.parseDouble(args[1]));
                location.setLongitude(Double.parseDouble(args[2]));
                location.setAccuracy(args.length > 3 ? Float.parseFloat(args[3]) : 10f);
                location.setTime(System.currentTimeMillis());
                location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                // Delivered to the listeners registered on the shadow location manager; the idle
                // after this line runs what they post.
                shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
                break;
            case "broadcast":
                app.sendBroadcast(new Intent(args[0]));
                idle(0);
                break;
            case "wait":
                idle(Long.parseLong(args[0]));
                break;
            default:
                print("unknown host call " + what);
        }
    }

    private void call(Object target, Class<?> type, String name, String rest) throws Exception {
        Method method = null;
        // Only public methods are found, inherited ones included; if overloads share the name, the
        // last one getMethods lists is used.
        for (Method candidate : type.getMethods()) {
            if (candidate.getName().equals(name)) {
                method = candidate;
            }
        }
        if (method == null) {
            print("unknown method " + name);
            return;
        }
        Class<?>[] types = method.getParameterTypes();
        Object[] args = new Object[types.length];
        // A single String parameter takes the rest verbatim, so text with spaces or text that is
        // not JSON can be passed.
        if (types.length == 1 && types[0] == String.class) {
            args[0] = rest;
        } else {
            List<Object> values = new ArrayList<>();
            // The rest is read as a sequence of JSON values, one parse per value, until the lexer
            // reaches end of input.
            DefaultJSONParser parser = new DefaultJSONParser(rest);
            while (parser.lexer.token() != JSONToken.EOF) {
                values.add(parser.parse());
            }
            int next = 0;
            // Callback parameters take no value from the list. Every other parameter takes the
            // next value in order, or null once the values run out, cast by fastjson to the
            // parameter's type.
            for (int i = 0; i < types.length; i++) {
                // UniJSCallback and Function1 parameters get printers labelled with the called
                // method's name.
                if (types[i] == UniJSCallback.class) {
                    args[i] = callback(name);
                } else if (types[i] == Function1.class) {
                    args[i] = (Function1<Object, Unit>) data -> print("callback " + name + ": " + text(data));
                } else {
                    Object value = next < values.size() ? values.get(next++) : null;
                    args[i] = TypeUtils.cast(value, types[i], ParserConfig.getGlobalInstance());
                }
            }
        }
        Object result = method.invoke(target, args);
        if (method.getReturnType() != void.class) {
            print("return " + name + ": " + text(result));
        }
    }

    /** A JS callback that prints each payload it is given. */
    private UniJSCallback callback(String method) {
        return new UniJSCallback() {
            public void invoke(Object data) {
                print("callback " + method + ": " + text(data));
            }

            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    private static String text(Object value) {
        return value instanceof UTSJSONObject ? JSON.INSTANCE.stringify(value) : String.valueOf(value);
    }

    /** Lets time pass while the main thread runs its work, then runs what is due. */
    private void idle(long millis) throws Exception {
        // The loop body runs at least once, so idle(0) is a single pass with no sleep.
        long end = System.currentTimeMillis() + millis;
        do {
            // Each pass sleeps at most 20 ms of real time, so threads outside the main looper can
            // progress, then advances the main looper's clock by 20 ms.
            Thread.sleep(Math.min(20, Math.max(0, end - System.currentTimeMillis())));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent started;
            // A service is created only on its first start; every start, first or repeated, then
            // gets its own startCommand with that start's intent.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                String service = started.getComponent().getClassName();
                if (!services.containsKey(service)) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(service);
                    services.put(service, Robolectric.buildService(type, started).create());
                }
                services.get(service).withIntent(started).startCommand(0, 1);
            }
            Intent stopped;
            while ((stopped = shadowOf(app).getNextStoppedService()) != null) {
                // A stop removes and destroys the controller; a stop for a service not started
                // here is ignored.
                ServiceController<? extends Service> controller = services.remove(stopped.getComponent().getClassName());
                if (controller != null) {
                    controller.destroy();
                }
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Synchronized so lines printed from different threads do not interleave; returns Unit so the
     * Kotlin-typed lambdas in run and call can return it directly.
     */
    private static synchronized Unit print(String line) {
        System.out.println(line);
        return Unit.INSTANCE;
    }
}
