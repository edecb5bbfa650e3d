package com.caldevo.caldevo;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Micro d'entrée choisi par le Dart via le canal `caldevo/mics` : `list` renvoie les micros
 * proposables, `select` épingle l'un d'eux (ou rend la main à l'automatique).
 */
public final class MicRouter {

    private static final String TAG = "MicRouter";

    /**
     * All state is static and shared: a second attach replaces the manager and channel of the
     * first.
     */
    private static AudioManager am;

    /** Lien Bluetooth de communication ouvert par le routeur. */
    private static boolean bluetoothOn;

    private static MethodChannel channel;

    /** Rappel appelé quand l'appareil épinglé change. */
    private static volatile Function0<Unit> onPreferredChanged;

    /** L'appareil épinglé, écrit depuis {@link #select} et lu depuis d'autres threads. */
    private static volatile AudioDeviceInfo preferred;

    public static final MicRouter INSTANCE = new MicRouter();

    /**
     * Device callbacks are registered on this main-thread handler, and channel messages are posted
     * to it.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    private static final AudioDeviceCallback callback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            MicRouter.INSTANCE.notifyChanged();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            // Si le micro retiré était l'épinglé, on rend la main à l'automatique.
            AudioDeviceInfo p = MicRouter.INSTANCE.getPreferred();
            if (p != null) {
                for (AudioDeviceInfo d : removedDevices) {
                    // Matched by id, the same way select finds a device.
                    if (d.getId() == p.getId()) {
                        // Cleared before the listener runs, so the listener reads automatic mode.
                        MicRouter.preferred = null;
                        MicRouter router = MicRouter.INSTANCE;
                        // A no-op unless a Bluetooth link was opened.
                        router.stopBluetooth();
                        Function0<Unit> listener = router.getOnPreferredChanged();
                        if (listener != null) {
                            listener.invoke();
                        }
                        break;
                    }
                }
            }
            MicRouter.INSTANCE.notifyChanged();
        }
    };

    private MicRouter() {
    }

    private static void handleMethodCall(MethodCall call, MethodChannel.Result result) {
        if (call.method.equals("list")) {
            result.success(INSTANCE.list());
            return;
        }
        if (call.method.equals("select")) {
            // A missing id arrives as null and selects automatic mode; a non-integer id throws
            // ClassCastException.
            INSTANCE.select((Integer) call.argument("id"));
            result.success(null);
            return;
        }
        result.notImplemented();
    }

    /** Catégorie proposée au Dart (clé d'icône), ou null pour un périphérique non proposé. */
    private String kind(AudioDeviceInfo d) {
        // Order matters: a device counted as Bluetooth is never labelled wired. Any type not
        // tested here returns null and stays hidden.
        if (d.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
            return "builtin";
        }
        if (isBluetooth(d)) {
            return "bluetooth";
        }
        if (d.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
            return "wired";
        }
        if (d.getType() != AudioDeviceInfo.TYPE_USB_DEVICE
                && d.getType() != AudioDeviceInfo.TYPE_USB_HEADSET) {
            return null;
        }
        return "usb";
    }

    /** Les micros proposables : `id`, `kind`, `name` et `rtcId`, avec un seul micro intégré. */
    private List<Map<String, Object>> list() {
        AudioManager a = am;
        if (a == null) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> out = new ArrayList<>();
        boolean hasBuiltin = false;
        for (AudioDeviceInfo d : a.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
            String k = kind(d);
            if (k == null) {
                continue;
            }
            // Several built-in inputs collapse to the first one listed, so the list shows a single
            // built-in mic.
            if (k.equals("builtin")) {
                if (hasBuiltin) {
                    continue;
                }
                hasBuiltin = true;
            }
            // Built-in entries carry an empty name; other devices use their product name, or an
            // empty name if there is none.
            String name = "";
            if (!k.equals("builtin")) {
                CharSequence productName = d.getProductName();
                if (productName != null) {
                    name = productName.toString();
                }
            }
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", d.getId());
            entry.put("kind", k);
            entry.put("name", name);
            entry.put("rtcId", rtcId(d));
            out.add(entry);
        }
        return out;
    }

    private void notifyChanged() {
        // Posted to the main thread, where MethodChannel calls run. The channel is re-read there
        // because detach may have cleared it meanwhile.
        main.post(() -> {
            MethodChannel c = channel;
            if (c != null) {
                c.invokeMethod("changed", null, null);
            }
        });
    }

    /**
     * Identifiant de l'appareil côté WebRTC : `wired-headset` pour le filaire, `bluetooth`
     * pour le SCO, `microphone-<adresse>` pour l'intégré (adresse vide avant l'API 28),
     * sinon l'id numérique.
     */
    private String rtcId(AudioDeviceInfo d) {
        switch (d.getType()) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                return "wired-headset";
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                return "bluetooth";
            case AudioDeviceInfo.TYPE_BUILTIN_MIC:
                // Before Android 9 the address is not read, which gives plain "microphone-".
                return "microphone-" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? d.getAddress() : "");
            default:
                return String.valueOf(d.getId());
        }
    }

    /** Épingle le micro id (null ou absent ⇒ automatique) ; un micro intégré n'est pas épinglé.
     * Un micro Bluetooth ouvre le lien de communication, tout autre choix le ferme. */
    private void select(Integer id) {
        AudioManager a = am;
        if (a == null) {
            return;
        }
        AudioDeviceInfo device = null;
        if (id != null) {
            // An id that is no longer present leaves device null, which selects automatic mode.
            int v = id;
            for (AudioDeviceInfo d : a.getDevices(AudioManager.GET_DEVICES_INPUTS)) {
                if (d.getId() == v) {
                    device = d;
                    break;
                }
            }
        }
        // Choosing the built-in mic pins nothing, exactly like automatic, but any Bluetooth link
        // is still closed below.
        preferred = device != null && !"builtin".equals(kind(device)) ? device : null;
        if (device != null && isBluetooth(device)) {
            startBluetooth();
        } else {
            stopBluetooth();
        }
        Function0<Unit> listener = onPreferredChanged;
        if (listener != null) {
            listener.invoke();
        }
    }

    /** Ouvre le lien de communication Bluetooth (SCO avant Android 12). */
    @SuppressWarnings("deprecation")
    private void startBluetooth() {
        AudioManager a = am;
        if (a == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+: the first Bluetooth communication device found is used.
                for (AudioDeviceInfo d : a.getAvailableCommunicationDevices()) {
                    if (isBluetooth(d)) {
                        a.setCommunicationDevice(d);
                        break;
                    }
                }
            } else {
                a.startBluetoothSco();
                a.setBluetoothScoOn(true);
            }
            // Set only if no call above threw, so stopBluetooth undoes only a link that was
            // started.
            bluetoothOn = true;
        } catch (Throwable e) {
            Log.w(TAG, "liaison Bluetooth impossible", e);
        }
    }

    /** Défait le lien de communication Bluetooth, s'il a été ouvert. */
    @SuppressWarnings("deprecation")
    private void stopBluetooth() {
        if (!bluetoothOn) {
            return;
        }
        // Cleared before the calls, so a failure while closing does not leave the flag set.
        bluetoothOn = false;
        AudioManager a = am;
        if (a == null) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                a.clearCommunicationDevice();
            } else {
                a.setBluetoothScoOn(false);
                a.stopBluetoothSco();
            }
        } catch (Throwable ignored) {
        }
    }

    /** Câble le canal et enregistre l'AudioDeviceCallback (changements de micros). */
    public final void attach(Context ctx, BinaryMessenger messenger) {
        AudioManager audio = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        // Stored before the handler is installed, so list and select find the manager.
        am = audio;
        MethodChannel c = new MethodChannel(messenger, "caldevo/mics");
        c.setMethodCallHandler((call, result) -> handleMethodCall(call, result));
        channel = c;
        // Registering also reports the current devices through onAudioDevicesAdded, so Dart
        // receives "changed" right after attach.
        audio.registerAudioDeviceCallback(callback, main);
    }

    /** Libère au dispose du moteur : détache le callback, défait le lien Bluetooth et vide tout. */
    public final void detach() {
        AudioManager a = am;
        if (a != null) {
            a.unregisterAudioDeviceCallback(callback);
        }
        stopBluetooth();
        MethodChannel c = channel;
        if (c != null) {
            c.setMethodCallHandler(null);
        }
        channel = null;
        onPreferredChanged = null;
        // The next attach starts in automatic mode with no listener.
        preferred = null;
    }

    public final Function0<Unit> getOnPreferredChanged() {
        return onPreferredChanged;
    }

    public final AudioDeviceInfo getPreferred() {
        return preferred;
    }

    /**
     * BLE headsets count as Bluetooth only on Android 12+, where that type exists.
     */
    public final boolean isBluetooth(AudioDeviceInfo d) {
        return d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && d.getType() == AudioDeviceInfo.TYPE_BLE_HEADSET);
    }

    public final void setOnPreferredChanged(Function0<Unit> onPreferredChanged) {
        MicRouter.onPreferredChanged = onPreferredChanged;
    }
}
