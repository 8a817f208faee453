/*
 * Drives the SDK under Robolectric through four stages in one test: audio-jack swipes, payments
 * with the swiped card, a Bluetooth 2.0 link exchange, and the linking wizard with a bonded LE
 * reader. Each SDK callback goes to a proxy from printing(), which logs it, records the method
 * name and keeps the latest Card and Charge. Later stages read those fields, so the stages must
 * run in this order. waitFor() pumps the main looper until the named calls arrive, then forgets
 * them.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.a.a.AudioJackReader;
import com.bluetooth.link.ConnectionType;
import com.bluetooth.link.DefaultCallback;
import com.bluetooth.link.DeviceCallback;
import com.ralnenor.interfaces.CardFlightAuthHandler;
import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.interfaces.CardFlightTokenizationHandler;
import com.ralnenor.interfaces.DeviceHandler;
import com.ralnenor.models.BluetoothReader;
import com.ralnenor.models.Card;
import com.ralnenor.models.Charge;
import com.ralnenor.models.GatewayClient;

import hosts.BluetoothReaderDevice;
import hosts.PaymentGateway;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * An app using the SDK, with Robolectric as its host and the stand-ins of stubs/hosts as the
 * reader devices and the payment gateway. Run: mvn -B test -Pexample
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * Written by the proxies on whichever thread the SDK calls them from and polled by waitFor on
     * the test thread.
     */
    private final List<String> said = new CopyOnWriteArrayList<>();
    /**
     * The last Card any handler received; it stays null until the first swipe, so stage 2 needs
     * stage 1.
     */
    private Card card;
    private Charge charge;

    /** A handler of any of the SDK's interfaces that prints each call and keeps the card and charge. */
    private <T> T printing(Class<T> type) {
        // The handler answers null for every method, so it suits only methods that return void or
        // an object.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
            for (Object arg : args == null ? new Object[0] : args) {
                // An argument of another type keeps the earlier value; with several Cards in one
                // call the last wins.
                card = arg instanceof Card ? (Card) arg : card;
                charge = arg instanceof Charge ? (Charge) arg : charge;
            }
            String line = method.getName() + (args == null ? "" : " " + Arrays.deepToString(args));
            System.out.println("  " + type.getSimpleName() + "." + line);
            // Only the name is kept, so a wait matches whichever interface made the call.
            said.add(method.getName());
            return null;
        }));
    }

    private void waitFor(String... calls) throws InterruptedException {
        // After ten seconds it gives up without failing the test and clears the list just the
        // same.
        long end = System.currentTimeMillis() + 10000;
        while (!said.containsAll(Arrays.asList(calls)) && System.currentTimeMillis() < end) {
            // Runs callbacks posted to the main thread; the sleep lets worker threads progress
            // between passes.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Clearing also drops extra calls that came with the awaited ones, such as a second
        // onResultCode.
        said.clear();
    }

    private static void click(View view, String text) {
        // Searches the whole view tree depth first and clicks every Button whose text matches
        // exactly, not only the first.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);

        System.out.println("1. Audio reader: plugged in, one good swipe, one bad one");
        // This reader and its handler serve stage 1 and again the linking wizard in stage 4.
        BluetoothReader reader = new BluetoothReader(activity, printing(DeviceHandler.class));
        reader.startAudio();
        AudioJackReader audioReader = new AudioJackReader();
        audioReader.plugIn(activity);
        waitFor("readerIsConnected");
        Thread.sleep(400);
        audioReader.swipe("4111111111111111=2512101", "4111111111111111", "001", "2512");
        waitFor("readerCardResponse");
        System.out.println("  card expiry: " + card.getExpiryDate());
        audioReader.badSwipe();
        waitFor("deviceSwipeFailed");

        System.out.println("2. Payments with that card");
        PaymentGateway gateway = new PaymentGateway("example-key");
        new GatewayClient(gateway.baseUrl(), "example-key");
        CardFlightPaymentHandler payments = printing(CardFlightPaymentHandler.class);
        card.tokenize(printing(CardFlightTokenizationHandler.class));
        waitFor("tokenizationSuccessful");
        // The result is read from the charge field, the last Charge any handler received.
        card.chargeCard(12.50, payments);
        waitFor("transactionSuccessful");
        System.out.println("  charge " + charge.getId() + ": " + charge.getStatus());
        // After authValid, charge holds the last Charge received, which the capture and void below
        // act on.
        card.authorizeCard(30, printing(CardFlightAuthHandler.class));
        waitFor("authValid");
        System.out.println("  charge " + charge.getId() + ": " + charge.getStatus());
        charge.capture(payments);
        waitFor("transactionSuccessful");
        System.out.println("  charge " + charge.getId() + ": " + charge.getStatus());
        charge.voidCharge(payments);
        waitFor("transactionSuccessful");
        System.out.println("  charge " + charge.getId() + ": " + charge.getStatus());
        // A zero amount is expected to end in transactionFailed.
        card.chargeCard(0, payments);
        waitFor("transactionFailed");
        gateway.stop();

        System.out.println("3. Bluetooth link to a Bluetooth 2.0 reader");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        BluetoothReaderDevice btReader = new BluetoothReaderDevice();
        btReader.attachSocket(device);
        DefaultCallback link = new DefaultCallback();
        // start() must come first: it sets the callback, main handler and event target that
        // connect() uses.
        link.start(activity, printing(DeviceCallback.class));
        link.connect(ConnectionType.BLUETOOTH_2, device);
        waitFor("onConnected");
        // send() returns whether the packet was accepted; the reader's answer comes later as
        // onResultCode.
        System.out.println("  send 0x31: " + link.send((byte) 0x31, new byte[] { 1, 2, 3 }));
        waitFor("onResultCode");
        // The 25 bytes go as chunks of 10, 10 and 5, each sent only after the reader answers the
        // one before; the sleep gives them time to pass.
        link.sendData("a block of data in chunks".getBytes(), 10);
        Thread.sleep(1500);
        waitFor("onResultCode");
        System.out.println("  the reader heard " + btReader.heard.size() + " frames");
        link.disconnect();
        waitFor("onDisconnected");
        btReader.close();

        System.out.println("4. Linking wizard with the paired reader, a Bluetooth 4.0 one, and a swipe on it");
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:44:66");
        // Made LE and bonded, and set as the adapter's only bonded device, before the wizard
        // starts.
        shadowOf(paired).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        BluetoothReaderDevice linked = new BluetoothReaderDevice();
        linked.attachGatt(paired, UUID.fromString("0000FFA2-0000-1000-8000-00805F9B34FB"));
        reader.startLinkingWizard();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View wizard = dialog.getWindow().getDecorView();
        System.out.println("  wizard showing: " + dialog.isShowing());
        // Next starts the connection; waitFor checks that both calls arrived but not their order.
        click(wizard, "Next");
        waitFor("readerIsConnecting", "readerIsConnected");
        // The card frame the LE reader writes is reported as readerCardResponse with a new Card.
        linked.write(AudioJackReader.cardFrame("5500000000000004=2605", "5500000000000004", "002", "2605"));
        waitFor("readerCardResponse");
        System.out.println("  card expiry: " + card.getExpiryDate());
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        click(wizard, "Close");
        // Close asks for confirmation; the alert's positive button confirms, and the idle lets the
        // dismissal run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("  wizard showing after Close and Yes: " + dialog.isShowing());
    }
}
