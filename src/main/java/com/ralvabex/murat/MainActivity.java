/*
 * Hosts the app's fragment container behind a toolbar, keeping the screen on and drawing edge to
 * edge under the system bars. onCreate pads the content frame and fragment container by the bar
 * insets. On a fresh start it then opens SettingsFragment, passing the saved device address and
 * project id as arguments. The Up arrow follows the fragment back stack, and static helpers read
 * and write the default shared preferences.
 */
package com.ralvabex.murat;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.ui.IdRes;
import app.ui.LanguageUtils;
import app.ui.LayoutRes;
import app.ui.SettingsFragment;

public class MainActivity extends AppCompatActivity implements FragmentManager.OnBackStackChangedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashReporter.install(getApplicationContext());

        setContentView(LayoutRes.activityMain);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Lets the window draw behind the system bars; the insets listener below makes room for
        // them through padding.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        Toolbar toolbar = findViewById(IdRes.toolbar);
        View rootView = findViewById(IdRes.root);
        View contentFrame = findViewById(IdRes.content);
        View fragmentContainer = findViewById(IdRes.fragContainerView);
        // Layout padding is captured once so each insets pass adds to these base values, not to
        // its own earlier result: a top padding of 8 with a 24 px status bar stays 32 on every
        // pass.
        int contentLeft = contentFrame.getPaddingLeft();
        int contentTop = contentFrame.getPaddingTop();
        int contentRight = contentFrame.getPaddingRight();
        int contentBottom = contentFrame.getPaddingBottom();
        int containerLeft = fragmentContainer.getPaddingLeft();
        int containerTop = fragmentContainer.getPaddingTop();
        int containerRight = fragmentContainer.getPaddingRight();
        int containerBottom = fragmentContainer.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, windowInsets) -> applyInsets(
            contentFrame,
            contentLeft,
            contentTop,
            contentRight,
            contentBottom,
            fragmentContainer,
            containerLeft,
            containerTop,
            containerRight,
            containerBottom,
            v,
            windowInsets
        ));
        // Asks for an insets dispatch so the listener runs for the current window.
        ViewCompat.requestApplyInsets(rootView);
        // The toolbar must become the action bar before onBackStackChanged runs, since that method
        // calls getSupportActionBar.
        setSupportActionBar(toolbar);
        getSupportFragmentManager().addOnBackStackChangedListener(this);
        if (savedInstanceState == null) {
            Bundle bundle = new Bundle();
            String deviceAddress = getStringPref("deviceAddress", getApplicationContext());
            // A missing address becomes an empty string and a missing project id becomes "1", so
            // the fragment always receives both arguments.
            if (deviceAddress == null) deviceAddress = "";
            String projectId = getStringPref("varsayilanProje", getApplicationContext());
            if (projectId == null) projectId = "1";
            bundle.putString("device", deviceAddress);
            bundle.putString("projeId", projectId);
            Fragment modeSelector = new SettingsFragment();
            modeSelector.setArguments(bundle);
            // Added without addToBackStack, so this screen is the root and the Up arrow stays
            // hidden on it.
            getSupportFragmentManager().beginTransaction().add(IdRes.fragContainerView, modeSelector, "mode_selector").commit();
        } else {
            // The fragment manager restores its own fragments; this only resets the Up arrow from
            // the restored back stack.
            onBackStackChanged();
        }

        if (savedInstanceState == null) {
            // Offered only on a fresh start, not when the activity is recreated from saved state.
            CrashReporter.offerReportEmail(this);
        }
    }

    private static WindowInsetsCompat applyInsets(View contentFrame,
                                    int contentLeft,
                                    int contentTop,
                                    int contentRight,
                                    int contentBottom,
                                    View fragmentContainer,
                                    int containerLeft,
                                    int containerTop,
                                    int containerRight,
                                    int containerBottom,
                                    View view,
                                    WindowInsetsCompat windowInsets) {
        // Only system bar insets are used; other inset types play no part in the padding.
        Insets padInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        // The content frame takes the side and top insets, and the fragment container takes the side
        // and bottom insets. Returning CONSUMED stops the insets from reaching child views.
        contentFrame.setPadding(contentLeft + padInsets.left, contentTop + padInsets.top, contentRight + padInsets.right, contentBottom);
        fragmentContainer.setPadding(containerLeft + padInsets.left, containerTop, containerRight + padInsets.right, containerBottom + padInsets.bottom);
        return WindowInsetsCompat.CONSUMED;
    }

    public static void putIntPref(String key, int value, Context context) {
        android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor ed = sp.edit();
        ed.putInt(key, value);
        // commit writes synchronously, and its success result is discarded; every put helper here
        // works this way.
        ed.commit();
    }

    public static int getIntPref(String key, Context context) {
        android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 3 when the key is absent.
        return sp.getInt(key, 3);
    }

    public static String getStringPref(String key, Context context) {
        android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when the key is absent, which callers such as onCreate replace with their
        // own default.
        return sp.getString(key, null);
    }

    public static void putStringPref(String key, String value, Context context) {
        android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor ed = sp.edit();
        ed.putString(key, value);
        ed.commit();
    }

    public static boolean getBooleanPref(String key, Context context) {
        android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns false when the key is absent.
        return sp.getBoolean(key, false);
    }

    public static void putBooleanPref(String key, boolean value, Context context) {
        android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        android.content.SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(key, value);
        ed.commit();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The activity runs on the context LanguageUtils returns, so its resources come from that
        // wrapped context.
        super.attachBaseContext(LanguageUtils.applyLanguage(newBase));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Going up is handled as a back press, which pops the top fragment when the back stack
        // holds one.
        onBackPressed();
        return true;
    }

    public static int getDefaultIntPref(String key, Context context) {
        android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Same lookup as getIntPref, but with a default of 1.
        return sp.getInt(key, 1);
    }

    public static int getIntPrefWithFallback(String key, Context context) {
        android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to 31964 when the key is absent.
        return sp.getInt(key, 31964);
    }

    @Override
    public void onBackStackChanged() {
        // The Up arrow shows while the back stack holds a screen, and hides on the mode selector.
        getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Adds nothing beyond the superclass handling.
        super.onConfigurationChanged(newConfig);
    }
}
