// Stand-in for the device and the game engine that drive the app: under Robolectric it launches
// AppActivity from the app's own manifest, makes the bridge calls the game's C++ side makes, acts as
// the player (click, type, back, screen), lets background work and the main looper settle, and
// reports each toast, dialog and started activity. Shared by the start (Start) and the tests.
package com.dorderex.TinyColoroad.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderex.TinyColoroad.AppActivity;
import com.dorderex.sdk.android.code.DordeRexSDK;
import com.umeng.message.PushAgent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

public class Host extends ExternalResource {

    /**
     * The app's singletons, which outlive a test in this JVM; a new boot of the device (the next
     * test) starts without them.
     */
    private static final String[] SINGLETONS = {
        "com.dorderex.sdk.android.code.DordeRexSDK", "com.dorderex.sdk.android.code.SdkConfig",
        "com.dorderex.sdk.android.code.PushManager", "com.dorderex.sdk.android.code.ShareManager",
        "com.dorderex.sdk.android.code.PageStack", "com.dorderex.sdk.android.code.AvatarUploader",
        "com.dorderex.sdk.android.code.ChallengeManager", "com.dorderex.sdk.android.code.SdkActivity",
        "com.dorderex.sdk.android.code.RankDialog", "com.dorderex.sdk.android.code.util.SoundPlayer",
        "com.dorderex.sdk.android.code.util.CountdownHelper", "com.dorderex.sdk.android.code.util.LogFile",
        "com.dorderex.sdk.lifecycle.ActivityTracker", "com.vungle.publisher.VunglePub",
        "com.umeng.message.PushAgent", "com.nostra13.universalimageloader.core.ImageLoader",
        "com.umeng.socialize.UMShareAPI"};

    private final List<Boolean> stopped = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private int toastsSeen;
    private int dialogsSeen;
    private Dialog lastDialog;
    private PopupWindow lastPopup;
    private PlayBillingService store;
    private NetworkInfo network;
    /** The device's position, once set. */
    private Location position;
    private boolean gameFinished;
    /** The notifications seen so far. */
    private final List<Notification> notifications = new ArrayList<>();
    /** How far the device's wall clock is ahead of the host's, by the time passed for alarms. */
    private long timePassed;
    /** The activities that were started when the home key took the app to the background. */
    private List<Integer> startedBeforeHome;
    /** The processes the activity manager reported before the home key. */
    private List<ActivityManager.RunningAppProcessInfo> processesBeforeHome;
    /** Set by the start to print each event as it happens. */
    public boolean print;

    /** Starts the game-server and Play-store stand-ins and launches AppActivity. */
    public AppActivity launch() {
        GameServer.ensureStarted();
        store = PlayBillingService.install(RuntimeEnvironment.getApplication());
        // As on a device, the package manager gives the app's own launcher icon.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(),
                app.getDrawable(app.getApplicationInfo().icon));
        // The device has an accelerometer.
        shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        stack.add(Robolectric.buildActivity(AppActivity.class).setup());
        requestCodes.add(-1);
        stopped.add(false);
        settle();
        return (AppActivity) stack.get(0).get();
    }

    /**
     * The app's process ends and starts again, keeping what it stored (preferences, files,
     * databases): its activities close, its singletons go, the Application's onCreate runs again
     * and AppActivity is launched.
     */
    public AppActivity restart() {
        kill();
        RuntimeEnvironment.getApplication().onCreate();
        return launch();
    }

    /** The app's process ends (swiped away), keeping what it stored; its notifications stay. */
    public void kill() {
        after();
        if (startedBeforeHome != null) {
            // Its next start is in front.
            shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                    .setProcesses(processesBeforeHome);
            startedBeforeHome = null;
        }
        stack.clear();
        requestCodes.clear();
        stopped.clear();
        gameFinished = false;
    }

    public Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    /** What happened since the last call: toasts, dialogs and activities, one line each. */
    public List<String> events() {
        List<String> copy = new ArrayList<>(events);
        events.clear();
        return copy;
    }

    /**
     * Calls the bridge method of AppActivity by name, as the game does; each argument is converted
     * to the parameter's type, and the last parameter takes the rest of the words. Returns what the
     * method returns.
     */
    public Object call(String name, String... words) throws Exception {
        return invoke(stack.get(0).get(), name, words);
    }

    /**
     * Calls the DordeRexSDK instance's public method by name, as a game's code does: an Activity
     * parameter gets the top activity, a listener one that reports what it is answered with, and
     * the other parameters are read from the words as for call.
     */
    public Object sdk(String name, String... words) throws Exception {
        return invoke(DordeRexSDK.getInstance(), name, words);
    }

    private Object invoke(Object target, String name, String[] words) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            int read = 0;
            for (Class<?> type : types) {
                read += Activity.class.isAssignableFrom(type) || type.isInterface() ? 0 : 1;
            }
            if (!method.getName().equals(name) || (read == 0 ? words.length != 0 : words.length < read)) {
                continue;
            }
            Object[] args = new Object[types.length];
            int next = 0;
            for (int i = 0; i < types.length; i++) {
                if (Activity.class.isAssignableFrom(types[i])) {
                    args[i] = top();
                } else if (types[i].isInterface()) {
                    args[i] = listener(types[i]);
                } else {
                    String word = ++next < read ? words[next - 1]
                            : String.join(" ", java.util.Arrays.copyOfRange(words, next - 1, words.length));
                    args[i] = types[i] == int.class ? (Object) Integer.parseInt(word)
                            : types[i] == boolean.class ? (Object) Boolean.parseBoolean(word) : word;
                }
            }
            Object result = method.invoke(target, args);
            settle();
            return result;
        }
        throw new IllegalArgumentException("no method " + name + " taking " + words.length + " arguments");
    }

    /** A listener of that type that reports each answer, as "answer onSuccess(...)". */
    private Object listener(Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? (Object) (proxy == args[0])
                        : method.getName().equals("hashCode") ? (Object) System.identityHashCode(proxy) : type.getName();
            }
            report("answer " + method.getName() + "(" + (args == null ? ""
                    : java.util.Arrays.toString(args).replaceAll("^\\[|\\]$", "")) + ")");
            return null;
        });
    }

    public void click(String idName) {
        View view = find(idName);
        // A tap on a disabled view does nothing, as on a device.
        if (view.isEnabled()) {
            view.performClick();
        }
        settle();
    }

    /**
     * A tap on row N (from 0) of the list with that id, or else on the N-th view with that id that
     * shows (the rows of a list repeat their views' ids).
     */
    public void click(String idName, int index) {
        View view = find(idName);
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            View row = list.getChildAt(index - list.getFirstVisiblePosition());
            if (!row.performClick()) {
                list.performItemClick(row, index, list.getItemIdAtPosition(index));
            }
        } else {
            List<View> views = new ArrayList<>();
            collect(view.getRootView(), view.getId(), views);
            views.get(index).performClick();
        }
        settle();
    }

    private static void collect(View view, int id, List<View> out) {
        if (view.getId() == id && view.isShown()) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, out);
            }
        }
    }

    /** Text into a field, which (as the player taps it first) takes the focus. */
    public void type(String idName, String text) {
        TextView field = (TextView) find(idName);
        field.requestFocus();
        field.setText(text);
        settle();
    }

    /** The back key: closes the topmost dialog or popup, else goes to the top activity. */
    public void back() {
        Dialog dialog = showingDialog();
        PopupWindow popup = showingPopup();
        if (dialog != null) {
            dialog.onBackPressed();
        } else if (popup != null) {
            popup.dismiss();
        } else {
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
    }

    /**
     * Lets the clock run on by the given time, so that delayed work comes due. A java.util.Timer
     * keeps the real clock: while one has a task pending or running (its thread "Timer-N" has not
     * yet gone back to waiting without a timeout), the wait also lasts in real time, up to the
     * given time and a second's grace for a thread that wakes late.
     */
    public void waitFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idleUntil(() -> !timerPending(), millis + 1000);
        settle();
    }

    /**
     * Runs the main looper, letting other threads work between runs, until done holds or the real
     * clock has run on by the given time; then runs it once more and tells whether done holds.
     */
    public static boolean idleUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }

    private static boolean timerPending() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().matches("Timer-\\d+") && thread.getState() != Thread.State.WAITING) {
                return true;
            }
        }
        return false;
    }

    /** Turns the device's network off (no active network) or back on. */
    public void network(boolean on) {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity.getActiveNetworkInfo() != null) {
            network = connectivity.getActiveNetworkInfo();
        }
        shadowOf(connectivity).setActiveNetworkInfo(on ? network : null);
        settle();
    }

    /**
     * Lets the device's time run on by the given time and fires each alarm that comes due, earliest
     * first (wall-clock alarms against the host's clock plus all time passed so far).
     */
    public void passTime(long millis) {
        timePassed += millis;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        for (int fired = 0; fired < 1000; fired++) {
            ShadowAlarmManager.ScheduledAlarm due = null;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
                long now = wallClock ? System.currentTimeMillis() + timePassed : SystemClock.elapsedRealtime();
                if (alarm.triggerAtTime <= now && (due == null || alarm.triggerAtTime < due.triggerAtTime)) {
                    due = alarm;
                }
            }
            if (due == null) {
                break;
            }
            alarms.fireAlarm(due);
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
    }

    /** The home key: the app's activities stop and its process goes to the background. */
    public void home() {
        startedBeforeHome = new ArrayList<>();
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stopped.get(i)) {
                if (i == stack.size() - 1) {
                    stack.get(i).pause();
                }
                stack.get(i).stop();
                stopped.set(i, true);
                startedBeforeHome.add(i);
            }
        }
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        processesBeforeHome = new ArrayList<>();
        if (manager.getRunningAppProcesses() != null) {
            processesBeforeHome.addAll(manager.getRunningAppProcesses());
        }
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                RuntimeEnvironment.getApplication().getPackageName(), Process.myPid(), null);
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        processes.add(process);
        shadowOf(manager).setProcesses(processes);
        settle();
    }

    /** Taps the latest notification that shows, as the status bar does. */
    public void tapNotification() throws PendingIntent.CanceledException {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification latest = null;
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            if (latest == null || shown.getNotification().when >= latest.getNotification().when) {
                latest = shown;
            }
        }
        if (latest == null) {
            throw new IllegalStateException("no notification shows");
        }
        if ((latest.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            manager.cancel(latest.getTag(), latest.getId());
        }
        boolean cold = stack.isEmpty();
        if (cold) {
            // The app's process starts for the tap.
            RuntimeEnvironment.getApplication().onCreate();
        }
        latest.getNotification().contentIntent.send();
        if (cold) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (started != null) {
                report("activity " + started.getComponent().getClassName().replaceAll(".*\\.", ""));
                launch();
            }
        }
        settle();
    }

    /**
     * The push service delivers a message to the app, as the game server sends it: key1 the page
     * (e.g. 1000 rank reward, 1100 challenge), key2 its parameter (empty for none), and the text.
     */
    public void push(String key1, String key2, String text) {
        Application app = RuntimeEnvironment.getApplication();
        HashMap<String, String> extras = new HashMap<>();
        extras.put("key1", key1);
        if (!key2.isEmpty()) {
            extras.put("key2", key2);
        }
        app.sendBroadcast(new Intent(PushAgent.receiveAction(app)).setPackage(app.getPackageName())
                .putExtra("h", "msg" + SystemClock.uptimeMillis()).putExtra("o", text).putExtra("B", extras));
        settle();
    }

    /**
     * Installs an app of that package on the device (a share platform's client, another game),
     * with its launcher activity.
     */
    public void install(String packageName) throws PackageManager.NameNotFoundException {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packages.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addActivityIfNotPresent(main);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /** Writes a PNG picture of the topmost window. */
    public void screen(String file) throws IOException {
        View view = windows().get(0);
        int width = Math.max(view.getWidth(), 1);
        int height = Math.max(view.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        report("screen " + file + " " + width + "x" + height);
    }

    /**
     * Runs the main looper until background work (server calls, billing, timers due now) has
     * stopped posting to it for a while, launching each started activity and closing each finished
     * one on the way.
     */
    public void settle() {
        long deadline = System.currentTimeMillis() + 15000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 400) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= observe();
            // Server calls run in AsyncTasks: while one runs, its answer is still to come.
            busy |= ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
            // Image loads run on the image loader's own threads.
            busy |= imageLoading();
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static boolean imageLoading() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("uil-pool-") && thread.getState() == Thread.State.RUNNABLE) {
                return true;
            }
        }
        return false;
    }

    /**
     * The device's language changes (a tag such as "zh-CN"): the new locale, then the system's
     * broadcast.
     */
    public void locale(String tag) {
        Locale locale = Locale.forLanguageTag(tag);
        Locale.setDefault(locale);
        RuntimeEnvironment.setQualifiers("+" + locale.getLanguage()
                + (locale.getCountry().isEmpty() ? "" : "-r" + locale.getCountry()));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        settle();
    }

    /**
     * The device is at this position, with location on: its network location provider reports it
     * to each request of the app for locations, now and later.
     */
    public void location(double latitude, double longitude) {
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        position = new Location(LocationManager.NETWORK_PROVIDER);
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        position.setAccuracy(30);
        settle();
    }

    /**
     * Shakes the device: its accelerometer reports the swings of a hand, 60 ms apart, to the
     * app's listeners.
     */
    public void shake() throws InterruptedException {
        Sensor accelerometer = sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        float[][] swings = {{0, 0, 9.8f}, {25, 10, 9.8f}, {-25, -10, 9.8f}, {25, 10, 9.8f}, {0, 0, 9.8f}};
        for (float[] values : swings) {
            shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, values)
                    .setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
            Thread.sleep(60);
        }
        settle();
    }

    private static SensorManager sensors() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean observe() {
        boolean changed = false;
        if (position != null && !shadowOf(locations()).getLocationUpdateListeners(position.getProvider()).isEmpty()) {
            position.setTime(System.currentTimeMillis());
            position.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(locations()).simulateLocation(position);
            changed = true;
        }
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            Toast toast = ShadowToast.getLatestToast();
            String text = ShadowToast.getTextOfLatestToast();
            report("toast " + (text != null && !text.isEmpty() ? text : texts(toast.getView())));
            changed = true;
        }
        // Each dialog shown since, in order: one may show over another in the same step.
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
            Dialog dialog = dialogs.get(dialogsSeen);
            if (dialog != lastDialog && dialog.isShowing()) {
                lastDialog = dialog;
                report("dialog " + describe(dialog));
                changed = true;
            }
        }
        PopupWindow popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup != lastPopup && popup.isShowing()) {
            lastPopup = popup;
            report("popup " + texts(popup.getContentView()));
            changed = true;
        }
        NotificationManager notificationManager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification shown : notificationManager.getActiveNotifications()) {
            if (!notifications.contains(shown.getNotification())) {
                notifications.add(shown.getNotification());
                report("notification \"" + shown.getNotification().extras.getCharSequence(Notification.EXTRA_TITLE)
                        + "\" \"" + shown.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
                changed = true;
            }
        }
        if (store.answerPurchaseFlow(top())) {
            report("purchase screen answered");
            changed = true;
        }
        Intent intent;
        while ((intent = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            changed = true;
            start(intent);
        }
        for (int i = stack.size() - 1; i > 0; i--) {
            if (stack.get(i).get().isFinishing()) {
                changed = true;
                finish(i);
            }
        }
        if (!gameFinished && stack.get(0).get().isFinishing()) {
            gameFinished = true;
            report("finished " + stack.get(0).get().getClass().getSimpleName());
            changed = true;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        Class<? extends Activity> type = null;
        try {
            type = name == null ? null : (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            type = null;
        }
        // Every start is logged with its request code (-1 without a result), in order.
        ShadowActivity.IntentForResult forResult = shadowOf(top()).getNextStartedActivityForResult();
        if (type == null) {
            report("activity " + intent.getAction() + " " + intent.getDataString() + " (outside the app)");
            Gallery.answer(top(), intent);
            if (Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(intent.getAction())) {
                // The player comes straight back from the location settings (location turns on
                // with the device action location).
                shadowOf(top()).receiveResult(intent, Activity.RESULT_CANCELED, null);
            }
            return;
        }
        if (type == stack.get(0).get().getClass() && intent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
            // The launcher's intent brings the app's task to the front as it was; no new activity.
            report("activity " + type.getSimpleName() + " to front");
            front();
            return;
        }
        report("activity " + type.getSimpleName());
        ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
        below.pause();
        // The new top window takes the focus, as on a device.
        ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
        stack.add(started);
        requestCodes.add(forResult != null ? forResult.requestCode : -1);
        // What shows through a translucent activity stays started, as on a device.
        TypedArray theme = started.get().getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        boolean translucent = theme.getBoolean(0, false);
        theme.recycle();
        if (!translucent) {
            below.stop();
        }
        stopped.set(stopped.size() - 1, !translucent);
        stopped.add(false);
    }

    private void front() {
        if (startedBeforeHome == null) {
            return;
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(processesBeforeHome);
        for (int i = startedBeforeHome.size() - 1; i >= 0; i--) {
            int index = startedBeforeHome.get(i);
            stack.get(index).restart().start();
            stopped.set(index, false);
        }
        stack.get(stack.size() - 1).resume();
        startedBeforeHome = null;
    }

    private void finish(int index) {
        ActivityController<? extends Activity> done = stack.remove(index);
        int requestCode = requestCodes.remove(index);
        stopped.remove(index);
        report("finished " + done.get().getClass().getSimpleName());
        done.pause().stop().destroy();
        ActivityController<? extends Activity> below = stack.get(index - 1);
        if (requestCode >= 0) {
            ShadowActivity shadow = shadowOf(done.get());
            shadowOf(below.get()).receiveResult(done.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        }
        if (index == stack.size()) {
            if (stopped.get(index - 1)) {
                below.restart().start();
            }
            below.resume();
            stopped.set(index - 1, false);
        }
    }

    /** After a test: the activities close and the app's singletons go, as at a new boot. */
    @Override
    protected void after() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            stack.get(i).pause().stop().destroy();
        }
        // The receivers the process registered end with it.
        shadowOf((Application) RuntimeEnvironment.getApplication()).clearRegisteredReceivers();
        for (String name : SINGLETONS) {
            try {
                Class<?> type = Class.forName(name);
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                            && field.getType() == type) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void report(String event) {
        events.add(event);
        if (print) {
            System.out.println(event);
        }
    }

    private Dialog showingDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing() && !closed(shown.get(i).getContext())) {
                return shown.get(i);
            }
        }
        return null;
    }

    private PopupWindow showingPopup() {
        PopupWindow popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() && !closed(popup.getContentView().getContext()) ? popup : null;
    }

    /** Whether a window of this context went with its activity, which has closed, as on a device. */
    private static boolean closed(Context context) {
        while (!(context instanceof Activity) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity && ((Activity) context).isDestroyed();
    }

    /** The roots of the windows that show, topmost first. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = showingDialog();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        PopupWindow popup = showingPopup();
        if (popup != null) {
            roots.add(popup.getContentView().getRootView());
        }
        roots.add(top().getWindow().getDecorView());
        return roots;
    }

    private View find(String idName) {
        String[] packages = {"com.dorderex.TinyColoroad", "android"};
        for (View root : windows()) {
            for (String pkg : packages) {
                int id = root.getResources().getIdentifier(idName, "id", pkg);
                View view = id == 0 ? null : root.findViewById(id);
                if (view != null && view.isShown()) {
                    return view;
                }
            }
        }
        throw new IllegalArgumentException("no view " + idName + " shows");
    }

    private static String describe(Dialog dialog) {
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            StringBuilder text = new StringBuilder();
            text.append('"').append(shadowOf(alert).getTitle()).append("\" \"").append(shadowOf(alert).getMessage()).append('"');
            if (alert.getListView() != null && alert.getListView().getAdapter() != null) {
                for (int i = 0; i < alert.getListView().getAdapter().getCount(); i++) {
                    text.append(" [").append(alert.getListView().getAdapter().getItem(i)).append(']');
                }
            }
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                Button button = alert.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE && button.getText().length() > 0) {
                    text.append(" [").append(button.getText()).append(']');
                }
            }
            return text.toString();
        }
        return dialog.getClass().getSimpleName() + " " + texts(dialog.getWindow().getDecorView());
    }

    /** The texts of the views that show under root, each quoted, buttons in brackets. */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString();
            out.append(view instanceof Button ? " [" + text + "]" : " \"" + text + "\"");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
