// Stand-in for the device and the game engine that drive the app: under Robolectric it launches
// AppActivity from the app's own manifest, makes the bridge calls the game's C++ side makes, acts as
// the player (click, type, back, screen), lets background work and the main looper settle, and
// reports each toast, dialog and started activity. Shared by the start (Start) and the tests.
package com.dorderex.TinyColoroad.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dorderex.TinyColoroad.AppActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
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
        "com.dorderex.sdk.lifecycle.ActivityTracker"};

    private final List<Boolean> stopped = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private int toastsSeen;
    private Dialog lastDialog;
    private PopupWindow lastPopup;
    private PlayBillingService store;
    /** Set by the start to print each event as it happens. */
    public boolean print;

    /** Starts the game-server and Play-store stand-ins and launches AppActivity. */
    public AppActivity launch() {
        GameServer.ensureStarted();
        store = PlayBillingService.install(RuntimeEnvironment.getApplication());
        stack.add(Robolectric.buildActivity(AppActivity.class).setup());
        requestCodes.add(-1);
        stopped.add(false);
        settle();
        return (AppActivity) stack.get(0).get();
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
        AppActivity game = (AppActivity) stack.get(0).get();
        for (Method method : AppActivity.class.getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name)
                    || (types.length == 0 ? words.length != 0 : words.length < types.length)) {
                continue;
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                String word = i < types.length - 1 ? words[i]
                        : String.join(" ", java.util.Arrays.copyOfRange(words, i, words.length));
                args[i] = types[i] == int.class ? (Object) Integer.parseInt(word)
                        : types[i] == boolean.class ? (Object) Boolean.parseBoolean(word) : word;
            }
            Object result = method.invoke(game, args);
            settle();
            return result;
        }
        throw new IllegalArgumentException("no bridge method " + name + " taking " + words.length + " arguments");
    }

    public void click(String idName) {
        find(idName).performClick();
        settle();
    }

    public void type(String idName, String text) {
        ((TextView) find(idName)).setText(text);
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

    /** Lets the clock run on by the given time, so that delayed work comes due. */
    public void waitFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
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

    private boolean observe() {
        boolean changed = false;
        if (ShadowToast.shownToastCount() > toastsSeen) {
            toastsSeen = ShadowToast.shownToastCount();
            Toast toast = ShadowToast.getLatestToast();
            String text = ShadowToast.getTextOfLatestToast();
            report("toast " + (text != null ? text : texts(toast.getView())));
            changed = true;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
            lastDialog = dialog;
            report("dialog " + describe(dialog));
            changed = true;
        }
        PopupWindow popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup != lastPopup && popup.isShowing()) {
            lastPopup = popup;
            report("popup " + texts(popup.getContentView()));
            changed = true;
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
        if (type == null) {
            report("activity " + intent.getAction() + " " + intent.getDataString() + " (outside the app)");
            return;
        }
        report("activity " + type.getSimpleName());
        ShadowActivity.IntentForResult forResult = shadowOf(top()).getNextStartedActivityForResult();
        ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
        below.pause();
        ActivityController<? extends Activity> started = Robolectric.buildActivity(type, intent).setup();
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
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    private PopupWindow showingPopup() {
        PopupWindow popup = shadowOf((Application) RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup != null && popup.isShowing() ? popup : null;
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
