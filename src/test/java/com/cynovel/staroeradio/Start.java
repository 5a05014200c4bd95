/*
 * Boots the app under Robolectric as a device launcher would, then drives it with scripted steps
 * and prints what it shows. start picks screen qualifiers from start.device, sets up TV mode and
 * Wi-Fi, resolves the launcher activity and launches it. It then runs each start.steps entry,
 * calling settle and report after each one. Robolectric does not move between activities, so the
 * class keeps its own controller stack: settle launches what the app started, finishes what it
 * ended and resumes the activity below. HostContext gives services their create, start, bind and
 * stop lifecycle. report prints texts, the dialog, the toast and the services, and saves a
 * screenshot.
 */
package com.cynovel.staroeradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.UiModeManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start in its host, Robolectric: it does what Android would do for the app and prints what the app shows.
 * mvn -B test -Dtest=Start -Dstart.device=phone|tablet|tv -Dstart.steps="tap:idName;type:idName=text;back;wait:3"
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Start.HostContext.class)
public class Start {
    /**
     * Static because HostContext's static methods use it. It is keyed by service class name, so
     * each service has one running instance, as on a device.
     */
    static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The front activity is the last entry.
     */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Marks activities that were launched for a result. When one finishes, settle delivers its
     * result to the activity below it.
     */
    final Map<Activity, Integer> requestCodes = new HashMap<>();
    /**
     * The first activity launched. settle polls it for activities the app asks to start.
     */
    Activity first;
    /**
     * Numbers the screenshots start-0.png, start-1.png and so on, in step order.
     */
    int shot;

    @Test
    public void start() throws Exception {
        // The local servers start before the launch, so the app's first requests find them.
        stubserver.LocalServers.start();
        String device = System.getProperty("start.device", "phone");
        // phone, tablet and tv map to fixed qualifier strings. Any other value is used as the
        // qualifiers themselves.
        RuntimeEnvironment.setQualifiers(device.equals("phone") ? "w360dp-h640dp-normal-port-mdpi"
                : device.equals("tablet") ? "w1024dp-h768dp-xlarge-land-mdpi"
                : device.equals("tv") ? "w960dp-h540dp-xlarge-land-television-mdpi" : device);
        Application app = RuntimeEnvironment.getApplication();
        // The device is treated as a TV when the qualifiers set the television uiMode. The next
        // line reports the same mode through UiModeManager, which app code may ask instead.
        boolean tv = (app.getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        if (tv) shadowOf((UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        network(true);
        // A TV's home screen lists the activities of the leanback launcher category
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(tv ? Intent.CATEGORY_LEANBACK_LAUNCHER : Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The launcher activity has no caller, so no result is tracked for it.
        launch(new Intent(main).setClassName(app, app.getPackageManager().resolveActivity(main, 0).activityInfo.name), null);
        settle();
        report("launch");
        String steps = System.getProperty("start.steps", "");
        // For example, "tap:play;wait:3" runs two steps. Blank pieces are skipped, so a trailing
        // ';' does no harm.
        for (String step : steps.split(";")) {
            if (step.trim().isEmpty()) continue;
            step(step.trim());
            settle();
            report(step.trim());
        }
    }

    /** The alarm manager sends each alarm that falls due, by the wall clock or by the time since boot. */
    static void sendDueAlarms() throws Exception {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // RTC alarms are compared with the wall clock, and every other type with the time
            // since boot.
            boolean wall = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.operation != null && alarm.triggerAtTime <= (wall ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
                // Cancelling before sending keeps an alarm from firing again on the next tick. A
                // receiver can still schedule it again.
                alarms.cancel(alarm.operation);
                alarm.operation.send();
            }
        }
    }

    void step(String step) throws Exception {
        // The verb is the text before the first ':' and the argument is the rest. "type:search=hi"
        // gives type and "search=hi"; "back" gives an empty argument.
        String verb = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.substring(verb.length()).replaceFirst("^:", "");
        if (verb.equals("back")) {
            // A showing dialog takes Back before the activity does.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) dialog.onBackPressed();
            // Android hands Back to the activity, which pops its fragment pages first
            else front().onBackPressed();
        } else if (verb.equals("wait")) {
            // Each tick sleeps 100 ms of real time and advances the main looper by as much.
            // "wait:3" runs 30 ticks, and "wait:0.25" runs 3 ticks (i = 0, 1, 2 are all below
            // 2.5).
            for (int i = 0; i < Double.parseDouble(arg) * 10; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                sendDueAlarms();
            }
        } else if (verb.equals("type")) {
            // The argument is split at the first '=', so the typed text may contain '=' itself.
            TextView view = (TextView) find(arg.substring(0, arg.indexOf('=')));
            view.setText(arg.substring(arg.indexOf('=') + 1));
            // Sends the action named in the view's imeOptions, as the keyboard's action key would.
            view.onEditorAction(view.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
        } else if (verb.equals("tap") || verb.equals("longtap")) {
            View view = find(arg);
            // Climbs to the ancestor that is a direct child of an AdapterView, if there is one.
            View row = view;
            while (row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) row = (View) row.getParent();
            // A list row gets an item click when the tapped view is the row itself or cannot take
            // clicks. A clickable button inside a row gets its own click instead.
            if (row.getParent() instanceof AdapterView && (row == view || !view.isClickable())) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                if (verb.equals("tap")) list.performItemClick(row, position, list.getItemIdAtPosition(position));
                else row.showContextMenu();
            } else if (verb.equals("tap")) {
                // A touch goes to the nearest view that takes clicks, such as a RecyclerView row
                while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
                view.performClick();
            } else view.performLongClick();
        } else if (verb.equals("touch")) {
            View view = find(arg);
            // Down and up arrive at (1, 1) in the view's coordinates, 50 ms apart, for views that
            // react to touches rather than clicks.
            long now = android.os.SystemClock.uptimeMillis();
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
        } else if (verb.equals("key")) {
            // Key events go to the window with focus, so focus is given first.
            if (!front().hasWindowFocus()) stack.get(stack.size() - 1).windowFocusChanged(true);
            // The argument names a key without the KEYCODE_ prefix, as in "key:DPAD_CENTER".
            for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP})
                front().getWindow().getDecorView().getViewRootImpl().dispatchInputEvent(new KeyEvent(action, KeyEvent.keyCodeFromString("KEYCODE_" + arg)));
        } else throw new IllegalArgumentException("unknown step " + step);
    }

    /**
     * A view by its id name, "name#n" for the n-th one, looked up in the dialog in front, then in the activity; a name
     * that is no id but a string's names the views with that text as content description (image buttons without id).
     */
    View find(String name) {
        // "play#1" picks the second matching view; without '#', the first one is used.
        int n = name.contains("#") ? Integer.parseInt(name.substring(name.indexOf('#') + 1)) : 0;
        name = name.contains("#") ? name.substring(0, name.indexOf('#')) : name;
        Context context = RuntimeEnvironment.getApplication();
        int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
        // Falls back to the platform's own ids, such as list.
        if (id == 0) id = context.getResources().getIdentifier(name, "id", "android");
        // The name is tried as a string resource only when no id matches.
        int text = id == 0 ? context.getResources().getIdentifier(name, "string", context.getPackageName()) : 0;
        String description = text == 0 ? null : context.getString(text);
        List<View> found = new ArrayList<>();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Views in the dialog are collected first, so #0 prefers the dialog over the activity
        // behind it.
        if (dialog != null && dialog.isShowing()) collect(dialog.getWindow().getDecorView(), id, description, found);
        collect(front().getWindow().getDecorView(), id, description, found);
        if (found.size() <= n) throw new IllegalArgumentException("no view " + name + " #" + n);
        return found.get(n);
    }

    static void collect(View view, int id, String description, List<View> found) {
        // Both sides are compared as strings, so a CharSequence description matches the resource
        // text.
        boolean described = description != null && description.equals(String.valueOf(view.getContentDescription()));
        // Only shown views count, so hidden pages don't shift the #n numbering.
        if ((view.getId() == id || described) && view.isShown()) found.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), id, description, found);
    }

    Activity front() {
        return stack.get(stack.size() - 1).get();
    }

    void launch(Intent intent, Activity caller) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        int mode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        // For a singleTask activity already in the stack, no new instance is built.
        for (int i = 0; i < stack.size() && mode == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TASK; i++)
            if (stack.get(i).get().getClass() == type) { // the task's one instance comes to the front, those above it end
                // Activities above it are only marked as finishing here; settle removes them.
                for (int j = i + 1; j < stack.size(); j++) stack.get(j).get().finish();
                stack.get(i).newIntent(intent);
                return;
            }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        // The activity below loses focus, as it does when a new window covers it.
        if (!stack.isEmpty()) front().onWindowFocusChanged(false);
        stack.add(controller);
        if (first == null) first = controller.get();
        // setup runs create, start, postCreate, resume and visible in order.
        controller.setup();
        // Only the key matters; its presence makes settle deliver the result to the caller.
        if (caller != null) requestCodes.put(controller.get(), 0);
    }

    /** Lets the app's threads and main looper run; starts what the app started, and ends what it finished. */
    void settle() throws Exception {
        // Twenty rounds of a 50 ms sleep and a looper idle give background threads about a second
        // to post their results back.
        for (int round = 0; round < 20; round++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            org.robolectric.shadows.ShadowActivity.IntentForResult next;
            while ((next = shadowOf(first).getNextStartedActivityForResult()) != null) {
                // An intent without a component, such as a share chooser, is printed as "asked:"
                // and not launched.
                if (next.intent.getComponent() == null) { System.out.println("asked: " + next.intent.getAction()); continue; }
                Activity caller = stack.isEmpty() ? null : front();
                // A negative request code means a plain startActivity, so no result is tracked.
                launch(next.intent, next.requestCode >= 0 ? caller : null);
            }
            HostContext.dropSelfStopped();
            // Walking from the top means a removal never shifts the entries still to be checked.
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity activity = stack.get(i).get();
                if (!activity.isFinishing()) continue;
                ActivityController<? extends Activity> done = stack.remove(i);
                // The activity just below a finished one is its caller, and it receives the
                // finished activity's result code and data.
                if (requestCodes.containsKey(activity) && i > 0)
                    shadowOf(stack.get(i - 1).get()).receiveResult(activity.getIntent(),
                            shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
                done.pause().stop().destroy();
                // i == stack.size() means the removed activity was at the front. The one below is
                // restarted and regains focus unless it is finishing too.
                if (!stack.isEmpty() && i == stack.size() && !stack.get(i - 1).get().isFinishing()) stack.get(i - 1).restart().resume().visible().windowFocusChanged(true);
            }
        }
    }

    void report(String step) throws Exception {
        System.out.println("== after " + step + ": " + (stack.isEmpty() ? "no activity" : front().getClass().getName()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) texts("dialog: ", dialog.getWindow().getDecorView());
        if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        for (String name : services.keySet()) System.out.println("service: " + name);
        if (stack.isEmpty()) return;
        View root = front().getWindow().getDecorView();
        texts("", root);
        // The size is at least 1x1 because createBitmap rejects zero sizes, which a view has
        // before layout.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            // The dialog is drawn centred over the activity, where its window appears on a device.
            canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        // The path is relative to the working directory, which under Maven is the module folder.
        File file = new File("target/start-" + (shot++) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }

    static void texts(String prefix, View view) {
        // A hidden view's whole subtree is skipped.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = "";
            try {
                // getResourceEntryName throws for a view with no id or an unnamed id, and the id
                // is then printed blank.
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (Exception e) {
                // a view without an id name
            }
            // Newlines are replaced so that each text prints as one line.
            System.out.println(prefix + "[" + id + "] " + ((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(prefix, ((ViewGroup) view).getChildAt(i));
    }

    /** The device's Wi-Fi (connected or not) and mobile networks, named as a device names them. */
    public static void network(boolean wifiConnected) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // The mobile network is always disconnected; Wi-Fi follows the argument.
            boolean connected = type == ConnectivityManager.TYPE_WIFI && wifiConnected;
            NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
            // getTypeName reads this field, and newInstance offers no parameter for it.
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            shadowOf(manager).setNetworkInfo(type, info);
            // The active network is Wi-Fi when it is connected, and none otherwise.
            if (type == ConnectivityManager.TYPE_WIFI) shadowOf(manager).setActiveNetworkInfo(connected ? info : null);
        }
    }

    /** Android creates, starts, binds and stops the app's services on the main thread; Robolectric leaves that to its host. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class HostContext extends ShadowContextImpl {
        /** A service that stopped itself is destroyed, as Android does when no binding creates it. */
        static void dropSelfStopped() {
            // Iterating over a copy of the keys lets entries be removed during the loop.
            for (String name : new ArrayList<>(services.keySet()))
                if (shadowOf(services.get(name).get()).isStoppedBySelf()) services.remove(name).destroy();
        }

        /**
         * Returns the running controller for the intent's class, or builds one. A new controller's
         * create is posted to the main looper, so it runs on the main thread after the caller
         * returns.
         */
        static ServiceController<? extends Service> service(Intent intent) throws Exception {
            dropSelfStopped();
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent);
                services.put(name, controller);
                ServiceController<? extends Service> created = controller;
                new Handler(Looper.getMainLooper()).post(created::create);
            }
            return controller;
        }

        @Implementation
        protected ComponentName startService(Intent intent) {
            try {
                ServiceController<? extends Service> controller = service(intent);
                // Posted after create on the same looper, so onStartCommand follows onCreate. Each
                // start passes flags 0 and start id 1.
                new Handler(Looper.getMainLooper()).post(() -> controller.withIntent(intent).startCommand(0, 1));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            // super still records the start, for the shadow's own queries.
            return super.startService(intent);
        }

        @Implementation
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            try {
                ServiceController<? extends Service> controller = service(intent);
                // Registers the service's binder for this intent, so that the super call hands it
                // to the connection.
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                        intent, intent.getComponent(), controller.get().onBind(intent));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return super.bindService(intent, connection, flags);
        }

        @Implementation
        protected boolean stopService(Intent intent) {
            // Removing the controller means the next start or bind builds a fresh instance. Its
            // destroy is posted to the main looper.
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) new Handler(Looper.getMainLooper()).post(controller::destroy);
            return super.stopService(intent);
        }
    }
}
