/*
 * Exercises BluetoothReader from a Robolectric Activity, with a DeviceHandler built as a dynamic
 * proxy that records each call by method name. The tests cover the audio path from plug through
 * swipe to unplug, how ReaderMessageHandler maps message codes onto handler methods, and the
 * linking wizard dialog. Wizard views are located by walking the dialog's content tree for a view
 * type and label.
 */
package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.a.a.AudioJackReader;
import com.ralnenor.interfaces.DeviceHandler;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import testing.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** BluetoothReader as an app uses it, from an Activity, with a DeviceHandler that records. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest {
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Every handler call is recorded as its method name, plus the expiry date of the first
     * argument when there are arguments. That argument is cast to Card, so a handler method whose
     * first parameter is not a Card would throw here.
     */
    private final DeviceHandler handler = (DeviceHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { DeviceHandler.class }, (proxy, method, args) -> {
                heard.add(method.getName() + (args == null ? "" : " " + ((Card) args[0]).getExpiryDate()));
                return null;
            });
    private Activity activity;
    private BluetoothReader reader;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        reader = new BluetoothReader(activity, handler);
    }

    private void await(String event) throws InterruptedException {
        Wait.until(() -> heard.contains(event), 5000, event, heard);
    }

    @Test
    public void audioReaderPluggedInAndSwipedReachesTheDeviceHandler() throws Exception {
        AudioJackReader standIn = new AudioJackReader();
        // Audio input is started before the AudioJackReader is plugged in, as in the driver test.
        reader.startAudio();
        standIn.plugIn(activity);
        await("readerIsConnected");
        Thread.sleep(400);
        standIn.swipe("4111111111111111=2512", "4111111111111111", "001", "2512");
        await("readerCardResponse 2512");
        // A failed swipe must reach the handler as deviceSwipeFailed.
        standIn.badSwipe();
        await("deviceSwipeFailed");
        // serialNumber is static; unplugging must reset it from "SN1" to the empty string.
        BluetoothReader.serialNumber = "SN1";
        standIn.unplug(activity);
        await("readerIsDisconnected");
        assertEquals("", BluetoothReader.serialNumber);
    }

    @Test
    public void eachMessageCodeCallsItsHandlerMethod() {
        ReaderMessageHandler messages = new ReaderMessageHandler(reader);
        // Each code must call one handler method, and the expected names follow the order of codes
        // here, so code 7 maps to deviceNotSupported and 14 to readerReset.
        int[] codes = { 0, 1, 2, 5, 6, 7, 8, 12, 13, 14 };
        for (int code : codes) {
            messages.handleMessage(Message.obtain(null, code));
        }
        assertEquals(List.of("readerIsConnecting", "readerIsConnected", "readerIsDisconnected", "deviceSwipeFailed", "deviceSwipeTimeout",
                "deviceNotSupported", "readerTimeout", "readerConnectionError", "deviceNotFound", "readerReset"), heard);
        // Codes with no mapping must raise an AssertionError whose message ends with ": " and the
        // code, for example ": 9".
        for (int unknown : new int[] { 3, 9, 10, 11 }) {
            try {
                messages.handleMessage(Message.obtain(null, unknown));
                fail("code " + unknown);
            } catch (AssertionError expected) {
                assertTrue(expected.getMessage().endsWith(": " + unknown));
            }
        }
    }

    /**
     * Searches depth-first and returns the first match or null. A null text matches any view of
     * the type; otherwise the view is cast to TextView, so a text is only given for TextView types
     * such as Button.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void wizardLinksThePairedReaderAndAsksBeforeClosing() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
        // One bonded device is listed, so the wizard has a paired reader to link.
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        reader.startLinkingWizard();
        View content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        TextView title = find(content, TextView.class, "Bluetooth Linking Wizard");
        ViewPager pager = find(content, ViewPager.class, null);
        // The wizard has two pages; Next moves to page 1, which shows a Close button and starts
        // the connection.
        assertEquals(2, pager.getAdapter().getCount());
        find(content, Button.class, "Next").performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(find(content, Button.class, "Close") != null);
        await("readerIsConnecting");
        await("readerIsConnected");
        // The title is expected to change once linking finishes, so it is polled for up to 3000
        // ms.
        Wait.until(() -> title.getText().toString().equals("Bluetooth reader linked"), 3000, "the linked title");

        find(content, Button.class, "Close").performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Linking has not completed. Do you wish to close the wizard?", shadowOf(question).getMessage().toString());
        // Answering no must keep the wizard open on page 1; the looper is idled so the dialog's
        // posted work runs first.
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, reader.wizPagerAdapter.currentPage);
        assertTrue(reader.wizard.isShowing());

        find(content, Button.class, "Close").performClick();
        // Answering yes must dismiss the wizard.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(reader.wizard.isShowing());
    }

    @Test
    public void wizardWithNoPairedReaderTellsTheApp() throws Exception {
        // With no bonded devices, moving past the first page must tell the app deviceNotFound.
        reader.startLinkingWizard();
        find(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), Button.class, "Next").performClick();
        await("deviceNotFound");
    }
}
