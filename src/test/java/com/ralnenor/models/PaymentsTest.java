package com.ralnenor.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.a.a.AudioJackReader;
import com.a.a.HexUtil;
import com.ralnenor.interfaces.CardFlightAuthHandler;
import com.ralnenor.interfaces.CardFlightDecryptHandler;
import com.ralnenor.interfaces.CardFlightPaymentHandler;
import com.ralnenor.interfaces.CardFlightTokenizationHandler;

import hosts.PaymentGateway;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import testing.Wait;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Payments as an app makes them, against the gateway stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final List<Charge> charges = new CopyOnWriteArrayList<>();
    private PaymentGateway gateway;
    private Card card;

    class Handlers implements CardFlightTokenizationHandler, CardFlightPaymentHandler, CardFlightAuthHandler, CardFlightDecryptHandler {
        @Override public void tokenizationSuccessful(String token) { heard.add("token " + token); }
        @Override public void tokenizationFailed(String error, int code) { heard.add("failed " + error + " " + code); }
        @Override public void transactionSuccessful(Charge charge) { charges.add(charge); heard.add("charge " + charge.getStatus()); }
        @Override public void transactionFailed(String error, int code) { heard.add("failed " + error + " " + code); }
        @Override public void authValid(Charge charge) { charges.add(charge); heard.add("auth " + charge.getStatus()); }
        @Override public void authFailed(String error, int code) { heard.add("failed " + error + " " + code); }
        @Override public void decryptSuccess(HashMap data) { heard.add("decrypted " + new TreeMap(data)); }
        @Override public void decryptFailed(String error, int code) { heard.add("failed " + error + " " + code); }
    }

    private final Handlers handlers = new Handlers();

    @Before
    public void setUp() throws Exception {
        gateway = new PaymentGateway("key-1");
        new GatewayClient(gateway.baseUrl(), "key-1");
        byte[] trackKey = { 1, 2, 3, 4 };
        byte[] panKey = { 9, 8, 7, 6 };
        Hashtable<String, String> table = new Hashtable<>();
        table.put("ksn", "FFFF0000");
        table.put("encCardData", HexUtil.bytesToHex(AudioJackReader.mask("4111111111111111=2512".getBytes(StandardCharsets.US_ASCII), trackKey)));
        table.put("encCardRandomNumber", HexUtil.bytesToHex(trackKey));
        table.put("encPan", HexUtil.bytesToHex(AudioJackReader.mask("4111111111111111".getBytes(StandardCharsets.US_ASCII), panKey)));
        table.put("encPanRandomNumber", HexUtil.bytesToHex(panKey));
        table.put("expiryDate", "2512");
        card = new Card(table);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    private String await() throws InterruptedException {
        int before = heard.size();
        Wait.until(() -> heard.size() > before, 5000, "an answer");
        return heard.get(heard.size() - 1);
    }

    @Test
    public void tokenizeGivesATokenMadeFromTheCard() throws Exception {
        card.tokenize(handlers);
        String token = await();
        assertTrue(token.startsWith("token tok_"));
        card.tokenize(handlers);
        assertEquals(token, await());
    }

    @Test
    public void chargeCardCapturesAndVoidIsRefusedTheSecondTime() throws Exception {
        card.chargeCard(12.5, handlers);
        assertEquals("charge captured", await());
        Charge charge = charges.get(0);
        charge.voidCharge(handlers);
        assertEquals("charge voided", await());
        charge.voidCharge(handlers);
        assertEquals("failed charge already voided 409", await());

        new VoidChargeCallback(charge, handlers).onResponse(new JSONObject("{\"id\":\"x\",\"voided\":false}"));
        assertEquals("failed {\"id\":\"x\",\"voided\":false} -1", heard.get(3));
    }

    @Test
    public void authorizeThenCapture() throws Exception {
        card.authorizeCard(7, handlers);
        assertEquals("auth authorized", await());
        charges.get(0).capture(handlers);
        assertEquals("charge captured", await());
    }

    @Test
    public void chargeASavedToken() throws Exception {
        Charge.chargeToken("tok_saved", 3, handlers);
        assertEquals("charge captured", await());
    }

    @Test
    public void decryptGivesEveryValueAsAString() throws Exception {
        card.decrypt(handlers);
        assertEquals("decrypted {expiryDate=2512, pan=4111111111111111, panLength=, track=4111111111111111=2512}", await());
    }

    @Test
    public void refusalsReachTheHandlersWithTheGatewaysMessageAndCode() throws Exception {
        card.chargeCard(0, handlers);
        assertEquals("failed amount must be positive 400", await());
        charges.add(new Charge(new JSONObject("{\"id\":\"ch_unknown\"}")));
        charges.get(0).capture(handlers);
        assertEquals("failed no such charge ch_unknown 404", await());
        new GatewayClient(gateway.baseUrl(), "wrong");
        card.tokenize(handlers);
        assertEquals("failed invalid API key 401", await());
        new GatewayClient(gateway.baseUrl() + "/missing", "key-1");
        card.decrypt(handlers);
        assertEquals("failed no route /missing/decrypt -1", await());
    }

    @Test
    public void answersThatAreErrorsOrNotJsonGoToTheFailureMethod() {
        JsonResponseHandler handler = new JsonResponseHandler(GatewayClient.defaultClient, new TokenizeResponseCallback(card, handlers));
        handler.onSuccess("{\"error\": {\"message\": \"declined\", \"code\": 51}}");
        handler.onSuccess("{\"error\": {\"message\": \"no code\"}}");
        handler.onSuccess("<html>busy</html>");
        handler.onFailure(new RuntimeException("refused"), null);
        assertEquals(List.of("failed declined 51", "failed no code -1", "failed <html>busy</html> -1", "failed null -1"), heard);
    }

    @Test
    public void cardSurvivesAParcel() {
        Parcel parcel = Parcel.obtain();
        card.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Card copy = (Card) Card.CREATOR.createFromParcel(parcel);
        assertEquals(card.ksn, copy.ksn);
        assertEquals(card.encCardData, copy.encCardData);
        assertEquals(card.encCardRandomNumber, copy.encCardRandomNumber);
        assertEquals(card.encPan, copy.encPan);
        assertEquals(card.encPanRandomNumber, copy.encPanRandomNumber);
        assertEquals(card.expiryDate, copy.expiryDate);
    }
}
