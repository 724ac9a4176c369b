package com.ralvabex.murat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ui.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

    @Test
    public void startsOnTheModeSelector() {
        MainActivity activity = AppHost.launch();
        assertTrue(AppHost.currentFragment() instanceof SettingsFragment);
        assertEquals("mode_selector", AppHost.currentFragment().getTag());
        assertTrue(AppHost.texts(activity.getWindow().getDecorView()).contains("Band spectrum"));
    }
}
