/*
 * Shows the phone's paired Bluetooth devices as a list. When one is tapped, it saves that device's
 * address and opens the screen named by the mode argument. Listing waits until the connect
 * permission is confirmed, either directly in onViewCreated or later through the permission
 * launcher's callback. listDevices builds the devices list and the shown rows together in the same
 * order, so a tapped row position indexes straight into devices. The project id received in the
 * arguments is passed on unchanged to the opened screen.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.ralvabex.murat.BandSpectrumFragment;
import com.ralvabex.murat.MainActivity;
import com.ralvabex.murat.OhmTerraSpectrumFragment;
import com.ralvabex.murat.RfLiveFragment;
import com.ralvabex.murat.SignalLogFragment;
import com.ralvabex.murat.SpectrumFragment;
import com.ralvabex.murat.Surface3DFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices; tapping one opens the screen of the chosen mode with its
 * address.
 */
public class DeviceListFragment extends Fragment {

    /**
     * Filled only by listDevices. Its order is the order of the rows shown, so a row position is
     * also an index into this list.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();
    private ListView deviceList;
    private TextView message;
    private String mode;
    private String projectId;

    /**
     * Registered as a field initializer so the launcher exists before the fragment starts. On the
     * permission result it hands over to BluetoothPermissions, with listDevices as the step to run
     * next.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            granted -> BluetoothPermissions.handlePermissionResult(this, granted, this::listDevices));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mode = getArguments().getString("mode");
            // Read under the key "projeId", the same key that openDevice and SettingsFragment use
            // to pass the id on.
            projectId = getArguments().getString("projeId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_device_list, container, false);
        message = view.findViewById(IdRes.deviceListMessage);
        deviceList = view.findViewById(IdRes.deviceList);
        deviceList.setOnItemClickListener((parent, item, position, id) -> openDevice(devices.get(position)));
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // If the permission is not there yet, the check is given the launcher to request it, and
        // listing then happens from the launcher's callback instead.
        if (BluetoothPermissions.checkConnectPermission(this, requestPermissionLauncher)) listDevices();
    }

    @SuppressLint("MissingPermission") // checked before listing
    private void listDevices() {
        // Cleared first so that a missing or disabled adapter leaves an empty list, and the
        // adapter set at the end then empties the shown rows.
        devices.clear();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            showMessage(getString(StringRes.bluetooth_not_available));
        } else if (!adapter.isEnabled()) {
            showMessage(getString(StringRes.bluetooth_off));
        } else {
            devices.addAll(adapter.getBondedDevices());
            // Sorted before the rows are built, so both the rows and the list follow the order of
            // BluetoothPermissions.compareDevices.
            devices.sort(BluetoothPermissions::compareDevices);
            // A null message hides the text view, so the message shows only when no paired devices
            // were found.
            showMessage(devices.isEmpty() ? getString(StringRes.no_bonded_devices) : null);
        }
        List<String> rows = new ArrayList<>();
        for (BluetoothDevice device : devices) {
            // A device without a name shows an empty first line, with its address on the second
            // line.
            rows.add((device.getName() != null ? device.getName() : "") + "\n" + device.getAddress());
        }
        deviceList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, rows));
    }

    private void showMessage(String text) {
        message.setText(text);
        message.setVisibility(text != null ? View.VISIBLE : View.GONE);
    }

    private void openDevice(BluetoothDevice device) {
        // Saved before the mode is checked, so the address is kept even when the mode is unknown
        // and nothing opens. TerminalFragment falls back to this preference when its arguments
        // carry no device.
        MainActivity.putStringPref("deviceAddress", device.getAddress(), requireContext());
        Bundle bundle = new Bundle();
        bundle.putString("device", device.getAddress());
        bundle.putString("projeId", projectId);
        Fragment fragment;
        if ("3dgraphics".equals(mode)) {
            fragment = new Surface3DFragment();
        } else if ("terminal".equals(mode)) {
            // Only the terminal route sets a mode argument, so ProjectFragment receives "terminal"
            // here.
            bundle.putString("mode", "terminal");
            fragment = new ProjectFragment();
        } else if ("fft3d".equals(mode)) {
            fragment = new SpectrumFragment();
        } else if ("bandspectrum".equals(mode)) {
            fragment = new BandSpectrumFragment();
        } else if ("frqohmterra".equals(mode)) {
            fragment = new OhmTerraSpectrumFragment();
        } else if ("magneticlive".equals(mode)) {
            fragment = new RfLiveFragment();
        } else if ("signallog".equals(mode)) {
            fragment = new SignalLogFragment();
        } else {
            // A missing or unrecognised mode opens nothing.
            return;
        }
        fragment.setArguments(bundle);
        // The mode string also serves as the fragment tag, and the back stack entry lets back
        // return to this list.
        getParentFragmentManager().beginTransaction()
                .replace(IdRes.fragContainerView, fragment, mode)
                .addToBackStack(null)
                .commit();
    }
}
