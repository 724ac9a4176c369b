package app.ui;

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
}
