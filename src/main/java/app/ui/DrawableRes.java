/*
 * Fixed integer drawable resource IDs for the UI.
 */
package app.ui;

// Drawable resource identifiers.
public abstract class DrawableRes {
    public static int drawable_2131230892 = 2131230892;
    public static int drawable_2131230905 = 2131230905;
}
