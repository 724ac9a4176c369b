/*
 * Checks the app's navigation and start-up paths: the mode selector shown first, the device list
 * each mode passes through, the toolbar's up arrow and menu items, the permission and language
 * dialogs, the terminal screen and the crash report offered on the next start. Tests act through
 * AppHost helpers and Robolectric shadows, running the main looper after each step so fragment
 * changes and dialogs have settled before the checks.
 */
package com.ralvabex.murat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.Map;

import app.ui.AboutFragment;
import app.ui.DeviceListFragment;
import app.ui.IdRes;
import app.ui.ProjectFragment;
import app.ui.SettingsFragment;
import device.MeasuringDevice;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends AppTest {

    @Test
    public void startsOnTheModeSelector() {
        MainActivity activity = AppHost.launch();
        assertTrue(AppHost.currentFragment() instanceof SettingsFragment);
        // The selector is found by its tag and by the Band spectrum item among the window's texts.
        assertEquals("mode_selector", AppHost.currentFragment().getTag());
        assertTrue(AppHost.texts(activity.getWindow().getDecorView()).contains("Band spectrum"));
    }

    @Test
    public void theUpArrowShowsOffTheModeSelectorAndLeadsBackToIt() {
        AppHost.launch();
        androidx.appcompat.widget.Toolbar toolbar = AppHost.controller.get().findViewById(IdRes.toolbar);
        // The selector is the top screen, so the Toolbar has no up arrow until a mode is picked.
        assertNull(toolbar.getNavigationIcon());
        AppHost.clickItem(IdRes.modeList, 0);
        assertNotNull(toolbar.getNavigationIcon());
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            // The up arrow is the Toolbar's ImageButton child; a click on it goes back.
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) toolbar.getChildAt(i).performClick();
        }
        AppHost.idle();
        assertTrue(AppHost.currentFragment() instanceof SettingsFragment);
        assertNull(toolbar.getNavigationIcon());
    }

    @Test
    public void eachModeListsTheDeviceAndOpensItsScreenWithTheAddress() {
        AppHost.launch();
        // Map.of gives no fixed order, so each pass must return to the selector before the next.
        Map<String, Class<?>> screens = Map.of(
                "3dgraphics", Surface3DFragment.class, "terminal", ProjectFragment.class,
                "fft3d", SpectrumFragment.class, "bandspectrum", BandSpectrumFragment.class,
                "frqohmterra", OhmTerraSpectrumFragment.class, "magneticlive", RfLiveFragment.class,
                "signallog", SignalLogFragment.class);
        for (Map.Entry<String, Class<?>> screen : screens.entrySet()) {
            // Positions come from the same mode order that AppHost.openMode uses.
            AppHost.clickItem(IdRes.modeList, List.of("3dgraphics", "terminal", "fft3d", "bandspectrum",
                    "frqohmterra", "magneticlive", "signallog").indexOf(screen.getKey()));
            assertTrue(AppHost.currentFragment() instanceof DeviceListFragment);
            // The device list's first text joins the device's name and address with a newline.
            assertEquals(MeasuringDevice.NAME + "\n" + MeasuringDevice.ADDRESS,
                    AppHost.texts(AppHost.currentFragment().getView()).get(0));

            AppHost.clickItem(IdRes.deviceList, 0);
            Fragment opened = AppHost.currentFragment();
            assertEquals(screen.getValue(), opened.getClass());
            assertEquals(MeasuringDevice.ADDRESS, opened.getArguments().getString("device"));
            // The chosen address is also saved as the deviceAddress preference.
            assertEquals(MeasuringDevice.ADDRESS, MainActivity.getStringPref("deviceAddress", opened.requireContext()));
            // Two pops undo the screen and then the device list, back to the selector.
            AppHost.controller.get().getSupportFragmentManager().popBackStackImmediate();
            AppHost.controller.get().getSupportFragmentManager().popBackStackImmediate();
            AppHost.idle();
        }
    }

    @Test
    public void aDeniedPermissionWithARationaleShowsThePermissionDialog() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, true);
        // The permission is not granted and a rationale is due, so picking a mode shows the
        // dialog.
        AppHost.launch(false);
        // Position 3 is bandspectrum.
        AppHost.clickItem(IdRes.modeList, 3);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Bluetooth permission", shadowOf(dialog).getTitle().toString());
        // No device is listed behind the dialog.
        assertTrue(AppHost.texts(AppHost.currentFragment().getView()).isEmpty());
    }

    @Test
    public void theDeviceModeAndCountReadBack() {
        MainActivity activity = AppHost.launch();
        // Before any choice the mode reads single and the count 1.
        assertEquals("single", SettingsFragment.readDeviceMode(activity));
        assertEquals(1, SettingsFragment.readDeviceCount(activity));
        AppHost.click(IdRes.multiDeviceButton);
        AppHost.type(IdRes.deviceCountInput, "4");
        assertEquals("multi", SettingsFragment.readDeviceMode(activity));
        assertEquals(4, SettingsFragment.readDeviceCount(activity));
        AppHost.type(IdRes.deviceCountInput, "0");
        // A count of 0 is not taken; the last valid count, 4, stays.
        assertEquals(4, SettingsFragment.readDeviceCount(activity));
    }

    @Test
    public void aLanguageChoiceIsSavedAndAppliedOnRecreate() {
        MainActivity before = AppHost.launch();
        AppHost.menu(IdRes.menu_language);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the language list is German.
        assertEquals("🇩🇪  Deutsch", dialog.getListView().getAdapter().getItem(1).toString());
        shadowOf(dialog).clickOnItem(1);
        AppHost.idle();
        assertEquals("de", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("app_language", ""));
        // Applying the language recreates the activity, so the controller now holds a new one.
        assertNotSame(before, AppHost.controller.get());
        assertEquals("de", AppHost.controller.get().getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void aboutShowsTheVersion() {
        AppHost.launch();
        AppHost.menu(IdRes.menu_about);
        assertTrue(AppHost.currentFragment() instanceof AboutFragment);
        assertEquals("v2.2", AppHost.text(IdRes.versionText));
    }

    @Test
    public void theTerminalShowsFramesAndSendsTypedCommands() {
        AppHost.launch();
        MeasuringDevice.addPeak(250, 10, 40);
        AppHost.openMode("terminal");
        AppHost.click(IdRes.editButton);
        assertTrue(AppHost.currentFragment() instanceof TerminalFragment);
        assertEquals("Sample Project", AppHost.text(IdRes.terminalProjectName));
        // Typed commands are sent only once the terminal reports Connected.
        AppHost.waitFor("the link", () -> AppHost.text(IdRes.terminalStatus).equals("Connected"));

        AppHost.type(IdRes.terminalInput, "F:250");
        AppHost.click(IdRes.terminalSend);
        AppHost.waitFor("the reply", () -> AppHost.text(IdRes.terminalText).contains("I:7F:250A:100"));
        // The only recorded command is the typed one: the terminal sends no opening commands of
        // its own.
        assertEquals(List.of("F:250"), MeasuringDevice.current().commands());
        // The input is cleared after sending.
        assertEquals("", AppHost.text(IdRes.terminalInput));
    }

    @Test
    public void aCrashReportIsOfferedOnTheNextStartAndSent() throws Exception {
        // A no-op handler is installed before launch; the app's handler, read back after launch,
        // is called directly with a made-up exception.
        Thread.UncaughtExceptionHandler previous = (t, e) -> { };
        Thread.setDefaultUncaughtExceptionHandler(previous);
        AppHost.launch();
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        File report = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crash/pending_crash_report.txt");
        assertTrue(report.exists());

        // A second activity, built as the next start would be, finds the pending report and offers
        // it.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.idle();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        ((androidx.appcompat.app.AlertDialog) offer).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        Intent chooser = shadowOf(next).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The report goes out through the FileProvider's crash path, and its content names the
        // exception.
        assertEquals("content://com.ralvabex.murat.fileprovider/crash/pending_crash_report.txt", stream.toString());
        try (java.io.InputStream shared = next.getContentResolver().openInputStream(stream)) {
            assertTrue(new String(shared.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).contains("IllegalStateException: boom"));
        }
        // The default handler is cleared so the app's handler does not carry into later tests in
        // the same JVM.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }
}
