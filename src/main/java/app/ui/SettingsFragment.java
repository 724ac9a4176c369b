/*
 * Offers the list of modes, the single or multi device choice, the device count, and an options
 * menu with about and language entries. Tapping a mode opens DeviceListFragment with that mode and
 * any project id this fragment received. The device mode and count live in the default shared
 * preferences under deviceMode and deviceCount. They are written as soon as the user changes them,
 * and the two static readers let other screens read them with their defaults. Choosing a language
 * saves it and recreates the activity.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.ralvabex.murat.R;

/**
 * The mode selector: lists the screens, and keeps whether the band spectrum polls one device or
 * several, and how many.
 */
public class SettingsFragment extends Fragment {

    /**
     * Read by list position, so its order must match the order of the R.array.mode_names strings
     * shown in the list.
     */
    private static final String[] MODES = {
            "3dgraphics", "terminal", "fft3d", "bandspectrum", "frqohmterra", "magneticlive", "signallog"
    };

    /** "multi" for the multi-device rounds, "single" otherwise. */
    public static String readDeviceMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("deviceMode", "single");
    }

    /** The number of devices polled in the multi-device rounds, 1 or more. */
    public static int readDeviceCount(Context context) {
        // Clamped so that a stored 0 or negative number is read as 1. With nothing stored, the
        // default is also 1.
        return Math.max(1, PreferenceManager.getDefaultSharedPreferences(context).getInt("deviceCount", 1));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_settings, container, false);

        ListView modeList = view.findViewById(IdRes.modeList);
        modeList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.mode_names)));
        modeList.setOnItemClickListener((parent, item, position, id) -> openDeviceList(MODES[position]));

        RadioGroup modeGroup = view.findViewById(IdRes.deviceModeGroup);
        // Checked before the listener below is set, so restoring the saved choice writes nothing
        // back.
        modeGroup.check("multi".equals(readDeviceMode(requireContext())) ? IdRes.multiDeviceButton : IdRes.singleDeviceButton);
        // Each change is written at once, and any checked button other than the multi one stores
        // "single".
        modeGroup.setOnCheckedChangeListener((group, checkedId) -> PreferenceManager.getDefaultSharedPreferences(requireContext())
                .edit().putString("deviceMode", checkedId == IdRes.multiDeviceButton ? "multi" : "single").apply());

        EditText countInput = view.findViewById(IdRes.deviceCountInput);
        countInput.setText(String.valueOf(readDeviceCount(requireContext())));
        countInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Parsed on every edit. Empty or non-numeric text throws and is ignored, and
                    // values below 1 are not saved, so the last valid count stays stored. For
                    // example, typing 12 from empty stores 1 and then 12. Deleting both digits
                    // stores 1 again and then leaves it.
                    int count = Integer.parseInt(s.toString().trim());
                    if (count >= 1) {
                        PreferenceManager.getDefaultSharedPreferences(requireContext()).edit().putInt("deviceCount", count).apply();
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        });
        return view;
    }

    private void openDeviceList(String mode) {
        Bundle bundle = new Bundle();
        bundle.putString("mode", mode);
        // The project id is forwarded only when this fragment was given arguments; otherwise the
        // device list receives none.
        if (getArguments() != null) bundle.putString("projeId", getArguments().getString("projeId"));
        Fragment fragment = new DeviceListFragment();
        fragment.setArguments(bundle);
        getParentFragmentManager().beginTransaction()
                .replace(IdRes.fragContainerView, fragment, "Devices")
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(MenuRes.menu_settings, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == IdRes.menu_about) {
            getParentFragmentManager().beginTransaction()
                    .replace(IdRes.fragContainerView, new AboutFragment(), "About")
                    .addToBackStack(null)
                    .commit();
            return true;
        } else if (item.getItemId() == IdRes.menu_language) {
            showLanguageDialog();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showLanguageDialog() {
        String[] items = new String[LanguageUtils.LANGUAGE_NAMES.length];
        for (int i = 0; i < items.length; i++) {
            // Row i stands for LANGUAGE_CODES[i], so the tapped index picks the code from that
            // same array.
            items[i] = LanguageUtils.getFlagForCode(LanguageUtils.LANGUAGE_CODES[i]) + "  " + LanguageUtils.LANGUAGE_NAMES[i];
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(getString(StringRes.language))
                .setItems(items, (dialog, which) -> {
                    // MainActivity.attachBaseContext applies the saved language to the new activity.
                    LanguageUtils.saveLanguage(requireContext(), LanguageUtils.LANGUAGE_CODES[which]);
                    // Recreating the activity rebuilds this screen under the newly saved language.
                    requireActivity().recreate();
                })
                .show();
    }
}
