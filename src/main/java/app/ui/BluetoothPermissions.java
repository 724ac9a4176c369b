/*
 * Helpers a fragment uses for the BLUETOOTH_CONNECT runtime permission on API S and later, plus a
 * sort order for Bluetooth devices. The caller runs checkConnectPermission first. If it returns
 * false, the caller passes its launcher's result to handlePermissionResult. That method runs the
 * callback, explains the permission again in a dialog, or sends the user to the app's settings.
 * Below API S, checkConnectPermission returns true and handlePermissionResult returns without
 * calling the callback.
 */
package app.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;

public abstract class BluetoothPermissions {
    /**
     * Action that runs once the permission flow allows the pending operation.
     */
    interface PermissionCallback {
        void call();
    }

    // Orders devices: named ones first by name, then by address
    static int compareDevices(BluetoothDevice a, BluetoothDevice b) {
        //region null check
        String nameA = a.getName();
        String nameB = b.getName();

        // A name counts only if it is non-null and non-empty, so an empty name sorts the same as a
        // missing one.
        boolean aHasName = nameA != null && !a.getName().isEmpty();
        boolean bHasName = nameB != null && !b.getName().isEmpty();

        // Example: names "A" and "B" give a negative result. Equal names fall back to address
        // order, so the result is 0 only when both name and address match.
        if (aHasName && bHasName) {
            int nameCompare = a.getName().compareTo(b.getName());
            if (nameCompare != 0)
                return nameCompare;
            return a.getAddress().compareTo(b.getAddress()); // same pair-name, unusual
        }
        // When exactly one device has a name, that device sorts first. When neither has a name,
        // control falls through to address order.
        if (aHasName)
            return -1; // devices with names come first
        if (bHasName)
            return 1;
        //endregion
        return a.getAddress().compareTo(b.getAddress()); // no names, unusual
    }

    /**
     * Returns true when the caller may proceed now. False means a rationale dialog or a permission
     * request has started, and the outcome arrives later through the launcher. The fragment must
     * be attached, because getActivity() is dereferenced.
     */
    static boolean checkConnectPermission(Fragment fragment, ActivityResultLauncher requestPermissionLauncher) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return true;
        boolean denied = fragment.getActivity().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED;
        boolean showRationale = fragment.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT);
        if (denied) {
            // When the system says a rationale should be shown, the dialog's Continue button
            // launches the request and Cancel does nothing.
            if (showRationale) {
                DialogInterface.OnClickListener action = (dialog, whichButton) -> requestPermissionOnClick(requestPermissionLauncher, dialog, whichButton);
                showPermissionDialog(fragment, action);
            } else {
                requestPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
            }
            return false;
        }
        return true;
    }

    private static void requestPermissionOnClick(ActivityResultLauncher requestPermissionLauncher, DialogInterface dialog, int whichButton) {
        requestPermissionLauncher.launch(Manifest.permission.BLUETOOTH_CONNECT);
    }

    /**
     * Takes the launcher's result. If the permission was denied but a rationale can still be
     * shown, the dialog's Continue runs the callback directly and does not request again. If no
     * rationale can be shown, which follows a denial the system no longer prompts for, the
     * settings dialog opens.
     */
    static void handlePermissionResult(Fragment fragment, boolean granted, PermissionCallback action) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            return;
        boolean showRationale = fragment.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT);
        if (granted) {
            action.call();
        } else if (showRationale) {
            DialogInterface.OnClickListener continueButtonClicked = (dialog, whichButton) -> runCallbackOnClick(action, dialog, whichButton);
            showPermissionDialog(fragment, continueButtonClicked);
        } else {
            showSettingsDialog(fragment);
        }
    }

    private static void runCallbackOnClick(PermissionCallback action, DialogInterface dialog, int whichButton) {
        action.call();
    }

    /**
     * Both flows share this dialog, and the listener passed in decides what Continue does.
     */
    private static void showPermissionDialog(Fragment fragment, DialogInterface.OnClickListener continueButtonClicked) {
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(fragment.getString(StringRes.permission_title));
        builder.setMessage(fragment.getString(StringRes.permission_rationale_message));
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Continue", continueButtonClicked);
        builder.show();
    }

    private static void showSettingsDialog(Fragment fragment) {
        // Resolves the platform's nearby-devices permission group label by its resource name, and
        // formats it into the settings message as the first argument.
        String name = fragment.getResources().getString(fragment.getResources().getIdentifier("@android:string/permgrouplab_nearby_devices", null, null));
        Object[] args = {name};
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
        builder.setTitle(fragment.getString(StringRes.permission_title));
        builder.setMessage(String.format(fragment.getString(StringRes.permission_settings_message), args));
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Settings", (dialog, whichButton) -> openAppSettings(fragment, dialog, whichButton));
        builder.show();
    }

    /**
     * Opens the app's details page in system settings, where the user can grant the permission by
     * hand.
     */
    private static void openAppSettings(Fragment fragment, DialogInterface dialog, int whichButton) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + "com.ralvabex.murat"));
        fragment.startActivity(intent);
    }
}
