/*
 * Menu resource IDs, either as integer literals or read from the generated R class.
 */
package app.ui;

import com.ralvabex.murat.R;

// Menu resource identifiers.
public abstract class MenuRes {
    public static int menu_2131623936 = 2131623936;
    public static int menu_2131623937 = 2131623937;
    public static int menu_2131623938 = 2131623938;
    public static int menu_2131623939 = 2131623939;
    public static int menu_2131623940 = 2131623940;
    public static int menu_2131623941 = 2131623941;
    public static int menu_2131623942 = 2131623942;
    public static int menu_2131623943 = 2131623943;
    /**
     * These named entries copy R.menu values at class initialization, unlike the numeric literal
     * fields above.
     */
    public static int frq_spectrum = R.menu.frq_spectrum;
    public static int menu_bandspectrum = R.menu.menu_bandspectrum;
    public static int menu_serial = R.menu.menu_serial;
    public static int signal_log_menu = R.menu.signal_log_menu;
    public static int spectrumMenu = R.menu.spectrum_menu;
    public static int menu_settings = R.menu.menu_settings;
}
