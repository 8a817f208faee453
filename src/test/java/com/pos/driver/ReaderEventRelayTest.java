/*
 * Checks that each ReaderEventRelay method taking a library enum hands the controller the driver
 * constant with the same name, and passes null on as null. The anonymous controller's overridden
 * hooks append whatever they receive to heard. assertMapsByName walks every constant of one
 * library enum, delivers each through a relay method, and compares names with the first item
 * recorded.
 */
package com.pos.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pos.reader.BatteryStatus;
import com.pos.reader.CardDetectCode;
import com.pos.reader.CardEntryType;
import com.pos.reader.DisplayPrompt;
import com.pos.reader.EmvOutcomeCode;
import com.pos.reader.ErrorCode;
import com.pos.reader.PhoneErrorCode;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each library enum reaches the controller as the driver constant of the same name, and null as null. */
@RunWith(RobolectricTestRunner.class)
public class ReaderEventRelayTest {
    private final List<Object> heard = new ArrayList<>();
    private ReaderEventRelay relay;

    @Before
    public void setUp() {
        relay = new ReaderEventRelay(new ReaderController(RuntimeEnvironment.getApplication()) {
            @Override public void reportError(ReaderError error) { heard.add(error); }
            @Override public void reportPhoneError(PhoneError error) { heard.add(error); }
            @Override public void reportBatteryLevel(BatteryLevel level) { heard.add(level); }
            @Override public void reportDisplayMessage(DisplayMessage message) { heard.add(message); }
            @Override public void cardDetected(CardDetectResult result, Hashtable data) { heard.add(result); }
            @Override public void cardOutcome(EmvOutcome outcome) { heard.add(outcome); }
            @Override public void interfaceType(CardEntryMode mode) { heard.add(mode); }
        });
    }

    /**
     * heard is cleared before each delivery so index 0 holds that call's value. Comparing name()
     * lets constants of two unrelated enum types be matched. Null is sent last and must arrive as
     * null rather than as a default constant.
     */
    private <E extends Enum<E>> void assertMapsByName(E[] values, Consumer<E> deliver) {
        for (E value : values) {
            heard.clear();
            deliver.accept(value);
            assertEquals(value.name(), ((Enum<?>) heard.get(0)).name());
        }
        heard.clear();
        deliver.accept(null);
        assertNull(heard.get(0));
    }

    @Test
    public void errorsMapByName() {
        // Printer error codes are expected to reach reportError.
        assertMapsByName(ErrorCode.values(), relay::onPrinterError);
    }

    @Test
    public void phoneErrorsMapByName() {
        assertMapsByName(PhoneErrorCode.values(), relay::onPhoneError);
    }

    @Test
    public void batteryStatusesMapByName() {
        assertMapsByName(BatteryStatus.values(), relay::onBatteryStatus);
    }

    @Test
    public void displayPromptsMapByName() {
        assertMapsByName(DisplayPrompt.values(), relay::onDisplayPrompt);
    }

    @Test
    public void cardDetectCodesMapByName() {
        // Only the result is recorded, so an empty Hashtable serves as the data.
        assertMapsByName(CardDetectCode.values(), code -> relay.onCardDetected(code, new Hashtable()));
    }

    @Test
    public void emvOutcomesMapByName() {
        // The outcome code is recorded through cardOutcome and the data map is ignored, so an
        // empty Hashtable is enough.
        assertMapsByName(EmvOutcomeCode.values(), code -> relay.onCardOutcome(code, new Hashtable()));
    }

    @Test
    public void cardEntryTypesMapByName() {
        assertMapsByName(CardEntryType.values(), relay::onInterfaceType);
    }
}
