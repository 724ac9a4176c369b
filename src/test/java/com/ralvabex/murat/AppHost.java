package com.ralvabex.murat;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.ui.IdRes;
import device.MeasuringDevice;
import device.ShadowSerialDevice;

/** Runs the app under Robolectric as the launcher would, with the measuring device paired. */
final class AppHost {

    /**
     * The activity and service of the latest launch. Every helper reads these, so only one app
     * runs at a time, and close() clears the controller.
     */
    static ActivityController<MainActivity> controller;
    static SerialService service;

    private AppHost() {
    }

    /** Grants BLUETOOTH_CONNECT, pairs the device, makes SerialService bindable and starts MainActivity. */
    static MainActivity launch(boolean grantBluetooth) {
        Application app = RuntimeEnvironment.getApplication();
        // FileProvider keeps its roots statically, but each test's app has new data directories.
        ((java.util.Map<?, ?>) org.robolectric.util.ReflectionHelpers.getStaticField(
                androidx.core.content.FileProvider.class, "sCache")).clear();
        // Left out for launch(false), so that a screen has to ask for the permission.
        if (grantBluetooth) shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Reset before pairing, so each launch starts from the device's initial state.
        MeasuringDevice.reset();
        ShadowSerialDevice.bond();
        // The app binds to this same instance, so the test and the app share one service.
        service = Robolectric.setupService(SerialService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SerialService.class), service.onBind(null));
        // The launcher's intent, so that MainActivity starts as it would from the home screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Runs what setup() posted, so the first screen is in place on return.
        idle();
        return controller.get();
    }

    static MainActivity launch() {
        return launch(true);
    }

    /** Destroys the activity, so its screens stop their links and tone threads. */
    static void close() {
        // Skipped when a test has already ended the activity, so its lifecycle is not driven a
        // second time.
        if (controller != null && !controller.get().isDestroyed()) controller.pause().stop().destroy();
        controller = null;
        MeasuringDevice.reset();
    }

    /** Runs the main thread's due tasks, at most a thousand, so a device that keeps talking cannot hold the test. */
    static void idle() {
        org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // isIdle is checked before each task, so an idle looper runs nothing.
        for (int i = 0; i < 1000 && !looper.isIdle(); i++) looper.runOneTask();
    }

    /** Lets the link and device threads run, handing their events to the main thread, until the condition holds. */
    static void waitFor(String what, BooleanSupplier condition) {
        // A real-time deadline of 10 s. The looper's clock does not move here; only advance moves
        // it.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            // Checked after idle, so events the threads have just handed to the main thread count.
            if (condition.getAsBoolean()) return;
            // Checked after the condition, so a condition that holds at the last moment still
            // passes.
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                // Short, so that the app answers a streamed reading before the stream's next one.
                Thread.sleep(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Moves the main looper's clock on, running what falls due, as time would on a device. */
    static void advance(long ms) {
        // With Robolectric's paused looper, tasks due by the new time run only in the idle() that
        // follows.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(ms));
        idle();
    }

    /** Like waitFor, with the main looper's clock moving stepMs at each look, for posted delays. */
    static void waitAdvancing(long stepMs, String what, BooleanSupplier condition) {
        // Each look moves the clock stepMs. For example, 100 ms steps let a 300 ms posted delay
        // fall due by the third look, within the 10 s real-time deadline.
        waitFor(what, () -> {
            advance(stepMs);
            return condition.getAsBoolean();
        });
    }

    /** Runs an action that ends the process, and returns the status it asked for instead of exiting. */
    @SuppressWarnings("removal")
    static int exitStatusOf(Runnable action) {
        // A SecurityException, so it is what checkExit may throw and it unwinds out of
        // System.exit. Only this method catches it.
        class Exit extends SecurityException {
            final int status;
            Exit(int status) {
                this.status = status;
            }
        }
        // Restored in finally, whatever the action does.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) {
                throw new Exit(status);
            }
            // Allows every other check, including the setSecurityManager call in finally that puts
            // the previous manager back.
            @Override public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            action.run();
            // An AssertionError is not an Exit, so this reaches the caller.
            throw new AssertionError("the process did not end");
        } catch (Exit exit) {
            return exit.status;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    /** Waits until the screen has connected and sent its opening commands. */
    static void waitForLink() {
        // current() stays null until a connection is made. "I?" is among the screen's opening
        // commands.
        waitFor("the link", () -> MeasuringDevice.current() != null && MeasuringDevice.current().commands().contains("I?"));
    }

    /** Lets real time pass with the main looper running. */
    static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more pass after the deadline, so tasks that became due during the last sleep still
        // run.
        idle();
    }

    static Fragment currentFragment() {
        return controller.get().getSupportFragmentManager().findFragmentById(IdRes.fragContainerView);
    }

    /** Picks a mode on the mode selector, then the measuring device on the device list. */
    static Fragment openMode(String mode) {
        // Order of the entries in the mode list. indexOf gives -1 for a name not listed here.
        List<String> modes = List.of("3dgraphics", "terminal", "fft3d", "bandspectrum", "frqohmterra", "magneticlive", "signallog");
        clickItem(IdRes.modeList, modes.indexOf(mode));
        clickItem(IdRes.deviceList, 0);
        return currentFragment();
    }

    /** Picks an item of the options menu on the activity's Toolbar. */
    static void menu(int itemId) {
        androidx.appcompat.widget.Toolbar toolbar = controller.get().findViewById(IdRes.toolbar);
        // Runs work posted by the last screen change before the menu is used.
        idle();
        toolbar.getMenu().performIdentifierAction(itemId, 0);
        idle();
    }

    /** Opens a mode's screen with the device refusing the link, so that no reading arrives. */
    static Fragment openUnlinked(String mode) {
        launch();
        // Set after launch and before the screen opens, because opening the screen is what
        // connects.
        MeasuringDevice.refuseConnections(true);
        return openMode(mode);
    }

    /** Picks a screen's devices item and returns the mode that the device list was opened with. */
    static String devicesMenuMode(int itemId) {
        menu(itemId);
        if (!(currentFragment() instanceof app.ui.DeviceListFragment)) throw new AssertionError("no device list");
        // The mode is read from the list fragment's "mode" argument.
        return currentFragment().getArguments().getString("mode");
    }

    static void clickItem(int listId, int position) {
        ListView list = controller.get().findViewById(listId);
        shadowOf(list).performItemClick(position);
        idle();
    }

    static void click(int viewId) {
        controller.get().findViewById(viewId).performClick();
        idle();
    }

    /** Runs the page-loaded callbacks of the WebView, as a loaded page would. */
    static android.webkit.WebView loadPage(int webViewId) {
        android.webkit.WebView webView = controller.get().findViewById(webViewId);
        // Robolectric's WebView loads nothing, so the page-finished callback is called by hand
        // with the last requested URL.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        idle();
        return webView;
    }

    /** Gives a WebView the size that a device's layout would: under Robolectric its frame stays 0 x 0. */
    static void layOut(int viewId, int width, int height) {
        View view = controller.get().findViewById(viewId);
        // The size is right minus left. For example, left 0 and width 600 give mRight 600.
        org.robolectric.util.ReflectionHelpers.setField(view, "mRight", view.getLeft() + width);
        org.robolectric.util.ReflectionHelpers.setField(view, "mBottom", view.getTop() + height);
    }

    static String lastScript(int webViewId) {
        return shadowOf((android.webkit.WebView) controller.get().findViewById(webViewId)).getLastEvaluatedJavascript();
    }

    /** The stream of the share chooser that the screen started. */
    static String sharedStream() {
        // getNextStartedActivity takes the intent off the queue, so a second call sees the next
        // one.
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        // The latest toast is put in the failure message, to show why no chooser was started.
        if (chooser == null) throw new AssertionError("no chooser; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getParcelableExtra(Intent.EXTRA_STREAM).toString();
    }

    /** The alpha of the shared image's top-left pixel, read back through the FileProvider. */
    static int sharedCornerAlpha(String uri) throws java.io.IOException {
        try (java.io.InputStream in = controller.get().getContentResolver().openInputStream(android.net.Uri.parse(uri))) {
            // 255 means an opaque pixel.
            return android.graphics.Color.alpha(android.graphics.BitmapFactory.decodeStream(in).getPixel(0, 0));
        }
    }

    static String text(int viewId) {
        return ((TextView) controller.get().findViewById(viewId)).getText().toString();
    }

    static void type(int viewId, String value) {
        ((TextView) controller.get().findViewById(viewId)).setText(value);
    }

    /** The texts of every visible TextView under the view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // A view that is not visible hides its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
