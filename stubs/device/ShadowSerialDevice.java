/*
 * Only the serial port profile UUID gets the simulated device; a socket for any other UUID is
 * still returned, but its connect() fails with an IOException naming that service.
 */
package device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.Collections;
import java.util.UUID;

/**
 * Stand-in for a paired Bluetooth device (Robolectric shadow, set in robolectric.properties): each
 * RFCOMM socket it opens has a MeasuringDevice on its far end.
 */
@Implements(BluetoothDevice.class)
public class ShadowSerialDevice extends ShadowBluetoothDevice {

    private static final UUID SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /** Turns the host's Bluetooth on with the measuring device as its only paired device. */
    public static BluetoothDevice bond() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(MeasuringDevice.ADDRESS);
        ShadowBluetoothDevice shadowDevice = Shadow.extract(device);
        shadowDevice.setName(MeasuringDevice.NAME);
        shadowDevice.setBondState(BluetoothDevice.BOND_BONDED);
        shadowAdapter.setBondedDevices(Collections.singleton(device));
        return device;
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket shadowSocket = Shadow.extract(socket);
        if (SERIAL_PORT_PROFILE.equals(uuid)) {
            MeasuringDevice.attach(socket, shadowSocket);
        } else {
            MeasuringDevice.refuse(socket, shadowSocket, "service " + uuid + " not offered");
        }
        return socket;
    }
}
