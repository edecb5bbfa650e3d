/*
 * Checks MicRouter through the caldevo/mics channel. list offers one built-in input plus the
 * external inputs, and select pins a device, linking Bluetooth as the communication device. Adding
 * or removing a device sends changed to Dart and drops a pin whose device is gone. The devices are
 * set on the AudioManager shadow before MainActivity starts.
 */
package com.caldevo.caldevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioSystem;

import java.util.List;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MicRouterTest {

    /**
     * Two built-in mics share a type and differ only by address; the FM tuner is an input that
     * list does not offer.
     */
    private final AudioDeviceInfo builtin = device(1, AudioSystem.DEVICE_IN_BUILTIN_MIC, "bottom");
    private final AudioDeviceInfo builtinBack = device(2, AudioSystem.DEVICE_IN_BUILTIN_MIC, "back");
    private final AudioDeviceInfo bluetooth = device(3, AudioSystem.DEVICE_IN_BLUETOOTH_SCO_HEADSET, "");
    private final AudioDeviceInfo wired = device(4, AudioSystem.DEVICE_IN_WIRED_HEADSET, "");
    private final AudioDeviceInfo usb = device(5, AudioSystem.DEVICE_IN_USB_DEVICE, "");
    private final AudioDeviceInfo tuner = device(6, AudioSystem.DEVICE_IN_FM_TUNER, "");
    private AudioManager audio;
    private DartExecutor dart;

    /** A device as Android reports it: AudioDeviceInfoBuilder leaves id, type and name unset. */
    private static AudioDeviceInfo device(int id, int internalType, String address) {
        // The builder leaves the port empty, so its handle id, internal type, name and address are
        // set by reflection, which depends on those private field names.
        AudioDeviceInfo d = AudioDeviceInfoBuilder.newBuilder().build();
        Object port = ReflectionHelpers.getField(d, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        ReflectionHelpers.setField(port, "mType", internalType);
        ReflectionHelpers.setField(port, "mName", "Mic " + id);
        ReflectionHelpers.setField(port, "mAddress", address);
        return d;
    }

    @Before
    public void setUp() {
        audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        shadowOf(audio).setInputDevices(List.of(builtin, builtinBack, bluetooth, wired, usb, tuner));
        // Only the Bluetooth headset is offered as a communication device.
        shadowOf(audio).setAvailableCommunicationDevices(List.of(bluetooth));
        dart = Host.dart(Host.start());
    }

    @Test
    public void listGivesOneBuiltinAndTheProposedInputs() {
        // Only the first built-in appears, named "" with rtcId microphone- plus its address. The
        // tuner is absent, bluetooth and wired get fixed rtcIds, and USB uses its id as text.
        assertEquals(List.of(
                Map.of("id", 1, "kind", "builtin", "name", "", "rtcId", "microphone-bottom"),
                Map.of("id", 3, "kind", "bluetooth", "name", "Mic 3", "rtcId", "bluetooth"),
                Map.of("id", 4, "kind", "wired", "name", "Mic 4", "rtcId", "wired-headset"),
                Map.of("id", 5, "kind", "usb", "name", "Mic 5", "rtcId", "5")),
                dart.call("caldevo/mics", "list", null).value);
    }

    @Test
    public void selectPinsAndLinksBluetoothOnly() {
        dart.call("caldevo/mics", "select", Map.of("id", 3));
        assertSame(bluetooth, MicRouter.INSTANCE.getPreferred());
        assertSame(bluetooth, audio.getCommunicationDevice());
        // Selecting the built-in clears both the pin and the communication device.
        dart.call("caldevo/mics", "select", Map.of("id", 1));
        assertNull(MicRouter.INSTANCE.getPreferred());
        assertNull(audio.getCommunicationDevice());
        dart.call("caldevo/mics", "select", Map.of("id", 4));
        // Only the pin is checked for wired.
        assertSame(wired, MicRouter.INSTANCE.getPreferred());
        // An argument map without id returns to automatic choice.
        dart.call("caldevo/mics", "select", Map.of());
        assertNull(MicRouter.INSTANCE.getPreferred());
    }

    @Test
    public void deviceChangesReachDartAndRemovingThePinnedOneGoesAutomatic() throws Exception {
        dart.call("caldevo/mics", "select", Map.of("id", 3));
        int[] told = {0};
        // Counts preferred-change callbacks; it is set after the select, so that select is not
        // counted.
        MicRouter.INSTANCE.setOnPreferredChanged(() -> {
            told[0]++;
            return kotlin.Unit.INSTANCE;
        });
        // Cleared so the sizes awaited below count only device-change messages.
        dart.received.clear();
        // The true flag notifies device callbacks; removing the unpinned wired mic leaves the pin
        // on bluetooth.
        shadowOf(audio).removeInputDevice(wired, true);
        Host.await(() -> dart.received.size() == 1);
        assertSame(bluetooth, MicRouter.INSTANCE.getPreferred());
        shadowOf(audio).removeInputDevice(bluetooth, true);
        Host.await(() -> dart.received.size() == 2);
        // Removing the pinned device returns to automatic and unlinks the communication device.
        assertNull(MicRouter.INSTANCE.getPreferred());
        assertNull(audio.getCommunicationDevice());
        // Only the pinned device's removal fired onPreferredChanged.
        assertEquals(1, told[0]);
        shadowOf(audio).addInputDevice(wired, true);
        Host.await(() -> dart.received.size() == 3);
        // Every message is the method changed with no arguments.
        assertTrue(dart.received.stream().allMatch(c -> c.toString().equals("caldevo/mics changed null")));
    }
}
