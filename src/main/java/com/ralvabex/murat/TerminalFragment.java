/*
 * Connects to the device chosen for a project through the shared SerialService and shows the text
 * of each received frame. Text typed in the input line is sent followed by a carriage return. The
 * fragment binds to the service when attached and attaches itself as listener when the service
 * connects or when the fragment starts again. It detaches on stop unless the activity is only
 * changing configuration. The first connection attempt runs once, from whichever of
 * onServiceConnected and onResume finds the service bound and the fragment resumed.
 */
package com.ralvabex.murat;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayDeque;

import app.ui.IdRes;
import app.ui.LayoutRes;
import app.ui.ProjectDatabase;
import app.ui.ProjectRecord;
import app.ui.StringRes;

/** The direct view of a project's link: the text of each frame, and a line to send. */
public class TerminalFragment extends Fragment implements ServiceConnection, SerialListener {

    private String deviceAddress;
    private String projectId;
    private SerialService serialService;
    private boolean connected = false;
    /**
     * Cleared on the first connect attempt, so the device is connected at most once per fragment
     * instance.
     */
    private boolean autoConnect = true;
    /**
     * Holds received bytes as chars until a frame end arrives. It is kept across calls because a
     * frame may span several chunks.
     */
    private final StringBuilder rxBuffer = new StringBuilder(256);

    private TextView statusText, receivedText;
    private EditText inputText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The address saved by the device list is the fallback, and a device argument overrides
        // it.
        deviceAddress = MainActivity.getStringPref("deviceAddress", requireContext());
        if (getArguments() != null) {
            if (getArguments().getString("device") != null) deviceAddress = getArguments().getString("device");
            projectId = getArguments().getString("projeId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutRes.fragment_terminal, container, false);
        statusText = view.findViewById(IdRes.terminalStatus);
        receivedText = view.findViewById(IdRes.terminalText);
        receivedText.setMovementMethod(new ScrollingMovementMethod());
        inputText = view.findViewById(IdRes.terminalInput);
        view.findViewById(IdRes.terminalSend).setOnClickListener(v -> send());

        ProjectDatabase db = new ProjectDatabase(requireContext());
        // The project is looked up only to show its name. With no id or no match, the name is left
        // empty.
        ProjectRecord project = projectId != null ? db.findProject(projectId) : null;
        db.close();
        ((TextView) view.findViewById(IdRes.terminalProjectName)).setText(project != null ? project.name : "");
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        getActivity().bindService(new Intent(getActivity(), SerialService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // If the service is not bound yet, it is started so it keeps running, and attaching then
        // happens in onServiceConnected.
        if (serialService != null) serialService.attach(this);
        else getActivity().startService(new Intent(getActivity(), SerialService.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers the case where the binding finished before the fragment was resumed.
        if (autoConnect && serialService != null) {
            autoConnect = false;
            connectDevice();
        }
    }

    @Override
    public void onStop() {
        // Stays attached across a configuration change so that events are not queued in between.
        if (serialService != null && !getActivity().isChangingConfigurations()) serialService.detach();
        super.onStop();
    }

    @Override
    public void onDetach() {
        // Unbinding can throw if the binding was never made. That exception is ignored so
        // detaching continues.
        try { getActivity().unbindService(this); } catch (Exception ignored) {}
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        disconnect();
        // Leaving the terminal stops the service, which ends the link.
        getActivity().stopService(new Intent(getActivity(), SerialService.class));
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        serialService = ((SerialService.LocalBinder) binder).getService();
        serialService.attach(this);
        // When the fragment is not yet resumed, onResume makes the attempt instead.
        if (autoConnect && isResumed()) {
            autoConnect = false;
            connectDevice();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        serialService = null;
    }

    private void connectDevice() {
        try {
            // Each check writes its reason to the status line and returns without connecting.
            if (deviceAddress == null || deviceAddress.isEmpty()) {
                statusText.setText(getString(StringRes.no_device_selected)); return;
            }
            if (!BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
                statusText.setText(getString(StringRes.invalid_device_address)); return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && requireContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                statusText.setText(getString(StringRes.bluetooth_permission_missing)); return;
            }
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null) {
                statusText.setText(getString(StringRes.bluetooth_not_available)); return;
            }
            BluetoothDevice device = adapter.getRemoteDevice(deviceAddress);
            statusText.setText(getString(StringRes.connecting));
            // serialService is non-null here because both callers check it first. An exception
            // thrown from here lands in onSerialError.
            serialService.connect(new BluetoothConnectTask(getActivity().getApplicationContext(), device));
        } catch (Exception e) {
            onSerialError(e);
        }
    }

    private void disconnect() {
        connected = false;
        if (serialService != null) serialService.disconnect();
    }

    private void send() {
        if (!connected) {
            statusText.setText(getString(StringRes.not_connected));
            return;
        }
        try {
            // The line gets a carriage return appended and is encoded with the platform's default
            // charset.
            serialService.write((inputText.getText().toString() + "\r").getBytes());
            inputText.setText("");
        } catch (Exception e) {
            onConnectError(e);
        }
    }

    @Override
    public void onConnected() {
        connected = true;
        statusText.setText(getString(StringRes.connected));
    }

    @Override
    public void onSerialError(Exception e) {
        statusText.setText(getString(StringRes.connection_failed, e.getMessage()));
        disconnect();
    }

    @Override
    public void onConnectError(Exception e) {
        statusText.setText(getString(StringRes.connection_lost, e.getMessage()));
        disconnect();
    }

    @Override
    public void onSerialData(byte[] data) {
        ArrayDeque<byte[]> chunks = new ArrayDeque<>();
        chunks.add(data);
        onSerialChunks(chunks);
    }

    @Override
    public void onSerialChunks(ArrayDeque<byte[]> chunks) {
        for (byte[] data : chunks) for (byte b : data) rxBuffer.append((char) (b & 0xFF));
        // Frames are 0xFA 0xFA, text, 0xFB 0xFB; each frame's text becomes one line.
        while (true) {
            // An end marker is looked for only after a start marker. Everything up to and
            // including the end marker is deleted, including any bytes before the start marker.
            // For example, a buffer of stray bytes, then FA FA, then " ok ", then FB FB appends
            // "ok" and leaves the buffer empty.
            int start = rxBuffer.indexOf("\u00fa\u00fa");
            int end = start < 0 ? -1 : rxBuffer.indexOf("\u00fb\u00fb", start + 2);
            if (end < 0) break;
            receivedText.append(rxBuffer.substring(start + 2, end).trim() + "\n");
            rxBuffer.delete(0, end + 2);
        }
        // The buffer is emptied when it grows past 512 chars with no start marker, so stray bytes
        // cannot pile up. A frame that has started is kept however long it gets.
        if (rxBuffer.indexOf("\u00fa\u00fa") < 0 && rxBuffer.length() > 512) rxBuffer.setLength(0);
    }
}
