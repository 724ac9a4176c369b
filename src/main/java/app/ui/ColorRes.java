/*
 * Fixed integer color resource IDs for the UI.
 */
package app.ui;

// Color resource identifiers.
public abstract class ColorRes
{
    public static int color_2131099711 = 2131099711;
    public static int color_2131100457 = 2131100457;
}
