/*
 * Layout resource IDs. Some are integer literals and others are read from the generated R class
 * when this class initializes. The fields are public and non-final, so any code can reassign them.
 */
package app.ui;

import com.ralvabex.murat.R;

// Layout resource identifiers.
public abstract class LayoutRes {
    public static int layout_2131492892 = 2131492892;
    /**
     * ProjectFragment inflates its screen from this ID.
     */
    public static int fragment_project = 2131492893;
    public static int layout_2131492910 = 2131492910;
    public static int layout_2131492911 = 2131492911;
    /**
     * AboutFragment inflates its screen from this ID.
     */
    public static int fragment_about = 2131492912;
    public static int layout_2131492913 = 2131492913;
    public static int layout_2131492914 = 2131492914;
    public static int layout_2131492915 = 2131492915;
    public static int layout_2131492916 = 2131492916;
    public static int layout_2131492917 = 2131492917;
    public static int layout_2131492918 = 2131492918;
    public static int layout_2131492919 = 2131492919;
    public static int layout_2131492920 = 2131492920;
    public static int layout_2131492925 = 2131492925;
    /**
     * From here on, the values are copied from R.layout at class initialization, so they track the
     * generated IDs. The literal values above stay fixed at compile time.
     */
    public static int activityMain = R.layout.activity_main;
    public static int fragment_bandspectrum = R.layout.fragment_bandspectrum;
    public static int fragment_rflive = R.layout.fragment_rflive;
    public static int fragment_signal_log = R.layout.fragment_signal_log;
    public static int fragment_spectrum_ohm = R.layout.fragment_spectrum_ohm;
    public static int spectrumLayout = R.layout.spectrum_layout;
    public static int fragment_settings = R.layout.fragment_settings;
    public static int fragment_device_list = R.layout.fragment_device_list;
    public static int fragment_terminal = R.layout.fragment_terminal;
    public static int item_project = R.layout.item_project;
}
