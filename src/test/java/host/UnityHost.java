/*
 * A single Robolectric test prepares a game activity and the device's figures, then reads the
 * calls file one line at a time. Each line is echoed with "> " before it runs, and any error is
 * printed with "! ". runLine handles the built-in commands itself. Otherwise it finds a class and
 * then a constructor or method by reflection, and convert and value turn each text argument into
 * the parameter's type. Objects made by 'new' are kept by class name for later 'call' lines, and
 * interface parameters become proxies that print each call. The main looper runs after every line
 * and while an HTTP request waits, so work posted to the main thread happens in step with the
 * script.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.system.OsConstants;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.IBinder;
import androidx.browser.customtabs.CustomTabsService;
import browser.StandInBrowserService;
import org.robolectric.shadows.ShadowPackageManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Unity's part: creates the game activity, then runs the calls file (-Dcalls=path) the way
 * Unity's C# scripts call Java through AndroidJavaClass, AndroidJavaObject and AndroidJavaProxy.
 *
 * <pre>
 * static &lt;class&gt; | &lt;method&gt; | arg ...   a static call (a Kotlin object's INSTANCE too)
 * new &lt;class&gt; | arg ...                   a new instance, kept for 'call'
 * call &lt;class&gt; | &lt;method&gt; | arg ...     a call on the instance made by 'new'
 * wait &lt;ms&gt;                              runs the main looper that long, in real time too
 * launch &lt;activity class&gt;                starts an activity
 * click &lt;id name&gt;                        clicks a view of the latest dialog or activity
 * permissions grant|deny ...              answers the pending permission request (none: dismissed)
 * started                                 prints the activities started since the last look
 * trim &lt;level&gt; | trim low                 the OS signals memory pressure to the app
 * exited &lt;reason&gt; | &lt;description&gt;        the OS records an exit of the app's main process
 * http GET|POST &lt;url&gt;                    a client outside the app requests the url; prints status and body
 * crash &lt;report path&gt; | &lt;message&gt;         an Exception goes uncaught on a thread; when the
 *                                         process exits, the report file is printed
 * </pre>
 * $files in a line stands for the app's files folder. Lines starting with # are comments.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    /**
     * A plain activity whose content is an empty FrameLayout, so its window has a content view
     * from the start.
     */
    public static class GameActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(new FrameLayout(this));
        }
    }

    /**
     * One object per class name; a later 'new' of the same class replaces the earlier one.
     */
    private final Map<String, Object> instances = new HashMap<>();
    private Activity game;
    /**
     * game is the activity Unity would own. front is the latest launched activity, which click
     * searches when no dialog is showing.
     */
    private Activity front;

    @Test
    public void run() throws Exception {
        // The order below matters: UnityPlayer.currentActivity, the browser and the memory figures
        // are all set before the first line of the file runs.
        ShadowLog.stream = System.out;
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        front = game;
        UnityPlayer.currentActivity = game;
        installBrowser(game);
        setMemory(game);
        // The device's id, made once for it: 64 bits as 16 hex digits.
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID,
                String.format("%016x", new java.security.SecureRandom().nextLong()));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                runLine(line);
            } catch (Throwable e) {
                // The exception a reflective call wraps is unwrapped, so the printed cause is the
                // one the called code threw.
                Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                System.out.println("! " + cause);
            }
            // With 0 ms this runs what is already due on the looper, without sleeping, before the
            // next line.
            idle(0);
        }
    }

    private void runLine(String line) throws Exception {
        line = line.replace("$files", game.getFilesDir().getPath());
        String word = line.split("\\s+", 2)[0];
        String rest = line.substring(word.length()).trim();
        // The limit -1 keeps trailing empty fields, so "a | b | " gives three parts, the last one
        // empty. For example, "static p.C | m | 1" gives the word static and the parts [p.C, m,
        // 1].
        List<String> parts = new ArrayList<>(Arrays.asList(rest.split("\\s*\\|\\s*", -1)));
        switch (word) {
            case "wait":
                idle(Long.parseLong(rest));
                return;
            case "launch":
                front = Robolectric.buildActivity(Class.forName(rest).asSubclass(Activity.class)).setup().get();
                return;
            case "click":
                click(rest);
                return;
            case "permissions":
                // No answers at all means the dialog is dismissed.
                answerPermissions(rest.isEmpty() ? new String[0] : rest.split("\\s+"));
                return;
            case "started":
                Intent intent;
                // getNextStartedActivity removes each intent it returns, so each started intent is
                // printed once.
                while ((intent = shadowOf(game.getApplication()).getNextStartedActivity()) != null) {
                    // The OS's permission dialog is answered with 'permissions'.
                    if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) continue;
                    System.out.println("started " + intent + " " + intent.getData());
                }
                return;
            case "trim":
                // The application gets the signal first, then the game activity.
                for (android.content.ComponentCallbacks2 part : new android.content.ComponentCallbacks2[] {game.getApplication(), game}) {
                    if (rest.equals("low")) part.onLowMemory();
                    else part.onTrimMemory(Integer.parseInt(rest));
                }
                return;
            case "exited":
                // parts[0] must be an int reason code and parts[1] the description; the entry is
                // stamped with the current time.
                shadowOf(game.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                        ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(game.getPackageName())
                                .setTimestamp(System.currentTimeMillis()).setReason(Integer.parseInt(parts.get(0)))
                                .setDescription(parts.get(1)).build());
                return;
            case "http":
                // The text is split at its first space into the method and the URL.
                System.out.println("= " + request(rest.split(" ", 2)[0], rest.split(" ", 2)[1]));
                return;
            case "crash":
                crash(parts.get(0), parts.get(1));
                return;
            default:
        }
        // Every other word, such as new, static or call, reaches this point; parts[0] names the
        // class.
        Class<?> type = Class.forName(parts.remove(0));
        if (word.equals("new")) {
            // The first constructor, in reflection order, whose parameter count and types accept
            // the texts is used.
            for (java.lang.reflect.Constructor<?> c : type.getDeclaredConstructors()) {
                Object[] args = convert(c.getParameterTypes(), parts);
                if (args == null) continue;
                c.setAccessible(true);
                instances.put(type.getName(), c.newInstance(args));
                System.out.println("= new " + type.getSimpleName());
                return;
            }
            throw new NoSuchMethodException("constructor of " + type.getName() + " with " + parts.size() + " arguments");
        }
        String name = parts.remove(0);
        Object target = word.equals("call") ? instances.get(type.getName()) : null;
        // Declared methods include private ones, and getMethods adds inherited public ones.
        // Listing a method twice does no harm, because the first match returns.
        List<Method> methods = new ArrayList<>(Arrays.asList(type.getDeclaredMethods()));
        methods.addAll(Arrays.asList(type.getMethods()));
        for (Method m : methods) {
            if (!m.getName().equals(name)) continue;
            Object[] args = convert(m.getParameterTypes(), parts);
            if (args == null) continue;
            // A non-static method with no instance runs on the static INSTANCE field, as a Kotlin
            // object exposes it. This also applies to 'call' when no 'new' made an object of that
            // class.
            if (target == null && !Modifier.isStatic(m.getModifiers())) target = type.getField("INSTANCE").get(null);
            m.setAccessible(true);
            Object result = m.invoke(target, args);
            // Void methods print nothing; other methods print "= " and their result.
            if (m.getReturnType() != void.class) System.out.println("= " + show(result));
            return;
        }
        throw new NoSuchMethodException(type.getName() + "." + name + " with " + parts.size() + " arguments");
    }

    /** Unity's argument conversion: text to the parameter's type, or null when it doesn't fit. */
    private Object[] convert(Class<?>[] types, List<String> texts) {
        // The count must match exactly. NumberFormatException is an IllegalArgumentException, so
        // text such as "abc" for an int makes this overload fail to fit, and the search goes on to
        // the next one.
        if (types.length != texts.size()) return null;
        Object[] args = new Object[types.length];
        try {
            for (int i = 0; i < types.length; i++) args[i] = value(types[i], texts.get(i));
        } catch (IllegalArgumentException e) {
            return null;
        }
        return args;
    }

    private Object value(Class<?> t, String s) {
        // The text null becomes null only for object types; a primitive parameter still tries to
        // parse it and fails to fit.
        if (s.equals("null") && !t.isPrimitive()) return null;
        // Two quote characters give an empty string.
        if (t == String.class) return s.equals("\"\"") ? "" : s;
        if (t == int.class || t == Integer.class) return Integer.parseInt(s);
        if (t == long.class || t == Long.class) return Long.parseLong(s);
        if (t == float.class || t == Float.class) return Float.parseFloat(s);
        if (t == double.class || t == Double.class) return Double.parseDouble(s);
        if (t == short.class || t == Short.class) return Short.parseShort(s);
        if (t == boolean.class || t == Boolean.class) {
            if (!s.equals("true") && !s.equals("false")) throw new IllegalArgumentException(s);
            return Boolean.parseBoolean(s);
        }
        if (t == byte[].class) return s.getBytes(StandardCharsets.UTF_8);
        // Comma-separated values; an empty text gives an empty array, while an empty int[] text
        // fails to parse.
        if (t == String[].class) return s.isEmpty() ? new String[0] : s.split(",");
        if (t == int[].class) return Arrays.stream(s.split(",")).mapToInt(Integer::parseInt).toArray();
        // This must come before the interface check below, since Map is an interface and would
        // otherwise get a printing proxy. The text "a=1,b=2" gives {a=1, b=2}.
        if (Map.class.isAssignableFrom(t)) {
            Map<String, String> map = new HashMap<>();
            for (String pair : s.split(",")) {
                if (!pair.isEmpty()) map.put(pair.split("=", 2)[0], pair.split("=", 2)[1]);
            }
            return map;
        }
        // For these two cases the text is ignored: a context parameter gets the game activity when
        // it can hold it, and an interface gets a printing proxy.
        if (Context.class.isAssignableFrom(t) && t.isInstance(game)) return game;
        if (t.isInterface()) return proxy(t);
        // String is checked earlier, so only a parameter declared as Object receives the raw text
        // here.
        if (t == Object.class) return s;
        throw new IllegalArgumentException(t.getName());
    }

    /** The device's memory and disk figures, and its page size, are this machine's. */
    private static void setMemory(Context context) throws java.io.IOException {
        // KernelPageSize is in kB, so 4 becomes a page size of 4096 bytes. Only the first such
        // line is used.
        try (java.util.stream.Stream<String> smaps = Files.lines(Paths.get("/proc/self/smaps"))) {
            smaps.filter(line -> line.startsWith("KernelPageSize:")).findFirst().ifPresent(line ->
                    ShadowOs.setSysconfValue(OsConstants._SC_PAGESIZE, Long.parseLong(line.split("\\s+")[1]) * 1024));
        }
        java.io.File disk = new java.io.File("/");
        // StatFs takes block counts, so each byte total from the root file system is divided by
        // ShadowStatFs.BLOCK_SIZE.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), (int) (disk.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (disk.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (disk.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
            String[] f = line.split("\\s+");
            // /proc/meminfo gives kB, which are converted to bytes.
            if (f[0].equals("MemTotal:")) info.totalMem = Long.parseLong(f[1]) * 1024;
            if (f[0].equals("MemAvailable:")) info.availMem = Long.parseLong(f[1]) * 1024;
        }
        shadowOf(context.getSystemService(ActivityManager.class)).setMemoryInfo(info);
    }

    /** The device's browser: a package with a service for the Custom Tabs action, bound to the stand-in. */
    public static void installBrowser(Context context) {
        ComponentName component = new ComponentName(StandInBrowserService.PACKAGE, StandInBrowserService.class.getName());
        ShadowPackageManager packages = shadowOf(context.getPackageManager());
        // Registering the service and its Custom Tabs filter lets a query for that action find the
        // package.
        packages.addServiceIfNotPresent(component);
        packages.addIntentFilterForService(component, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        Intent bind = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(StandInBrowserService.PACKAGE);
        // The binder comes from a created StandInBrowserService. A bindService call with an intent
        // equal to bind receives that binder.
        IBinder binder = Robolectric.buildService(StandInBrowserService.class).create().get().onBind(bind);
        shadowOf((Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);
    }

    /** AndroidJavaProxy: every callback is printed with its arguments. */
    private Object proxy(Class<?> t) {
        return Proxy.newProxyInstance(t.getClassLoader(), new Class<?>[] {t}, (p, m, args) -> {
            switch (m.getName()) {
                // Object methods are answered without printing, so the proxy can be logged or used
                // as a map key quietly.
                case "toString": return "proxy " + t.getSimpleName();
                case "hashCode": return System.identityHashCode(p);
                case "equals": return p == args[0];
                default:
            }
            System.out.println("callback " + t.getSimpleName() + "." + m.getName() + "("
                    + (args == null ? "" : show(args).replaceAll("^\\[|\\]$", "")) + ")");
            Class<?> r = m.getReturnType();
            if (r == boolean.class) return false;
            // A one-element array of the return type holds its default value, so an int method
            // returns 0; void and object methods return null.
            if (r.isPrimitive() && r != void.class) return Array.get(Array.newInstance(r, 1), 0);
            return null;
        });
    }

    private static String show(Object o) {
        if (o instanceof byte[]) return new String((byte[]) o, StandardCharsets.UTF_8);
        if (o instanceof Object[]) return Arrays.deepToString((Object[]) o);
        // Primitive arrays other than byte[] are printed element by element, e.g. [1, 2].
        if (o != null && o.getClass().isArray()) {
            StringBuilder b = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(o); i++) b.append(i > 0 ? ", " : "").append(Array.get(o, i));
            return b.append("]").toString();
        }
        return String.valueOf(o);
    }

    private static void crash(String report, String message) throws InterruptedException {
        // Every permission is allowed. checkExit only prints the exit status and the report file,
        // and it does not stop the exit.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                System.out.println("process exit " + status);
                try {
                    System.out.println(report + ": " + new String(Files.readAllBytes(Paths.get(report)), StandardCharsets.UTF_8));
                } catch (java.io.IOException e) {
                    System.out.println("! " + e);
                }
            }
        });
        Thread thread = new Thread(() -> {
            throw new IllegalStateException(message);
        }, "crash");
        thread.start();
        // The join waits until the exception has gone through the thread's uncaught-exception
        // handling.
        thread.join();
    }

    /** An HTTP request from outside the app, served while the main looper runs: "status body". */
    public static String request(String method, String url) throws Exception {
        // The client runs on its own thread, because a server inside the app may need the main
        // looper to answer. Blocking here without running the looper could wait forever.
        java.util.concurrent.FutureTask<String> task = new java.util.concurrent.FutureTask<>(() -> {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            connection.setRequestMethod(method);
            if (method.equals("POST")) {
                connection.setDoOutput(true);
                // A POST sends an empty body by opening and closing the output stream.
                connection.getOutputStream().close();
            }
            int status = connection.getResponseCode();
            // Bodies of responses with status 400 or above come from the error stream. A null
            // stream gives an empty body, so the result reads as status, a space, then the body,
            // e.g. "200 ok".
            try (java.io.InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                return status + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        });
        new Thread(task).start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        return task.get();
    }

    private void idle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            // The loop runs at least once. Each pass moves looper time by up to 10 ms and sleeps
            // 10 ms of real time until the wall clock passes the end, so both clocks advance about
            // together.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(10, ms)));
            if (ms > 0) Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    private void click(String idName) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog counts only while it is showing; otherwise the front activity's window
        // is searched.
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : front.getWindow().getDecorView();
        int id = front.getResources().getIdentifier(idName, "id", front.getPackageName());
        // When the app has no view with that id name, the platform's android ids are tried
        // instead.
        if (id == 0 || root.findViewById(id) == null) id = front.getResources().getIdentifier(idName, "id", "android");
        View view = root.findViewById(id);
        if (view == null) throw new IllegalArgumentException("no view " + idName);
        System.out.println("= " + view.performClick());
    }

    /** The device's permission dialog: grant or deny each asked permission, or dismiss it. */
    private void answerPermissions(String[] answers) {
        ShadowActivity.IntentForResult request = shadowOf(game).getNextStartedActivityForResult();
        if (request == null) throw new IllegalStateException("no pending permission request");
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // With no answers, the result carries empty name and result arrays, which reads as a
        // dismissed dialog.
        if (answers.length == 0) names = new String[0];
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Answers pair with the requested names by position.
            boolean granted = answers[i].equals("grant");
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (granted) shadowOf(game.getApplication()).grantPermissions(names[i]);
            else shadowOf(game.getApplication()).denyPermissions(names[i]);
            // Android suggests a rationale for a permission that the user has denied.
            shadowOf(game.getPackageManager()).setShouldShowRequestPermissionRationale(names[i], !granted);
        }
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // The result is delivered to the game activity as if the OS dialog had returned it.
        shadowOf(game).receiveResult(request.intent, Activity.RESULT_OK, data);
        Log.i("UnityHost", "permissions answered " + Arrays.toString(names) + " " + Arrays.toString(results));
    }
}
