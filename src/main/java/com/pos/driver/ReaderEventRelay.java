/*
 * Adapts the reader library's ReaderListener callbacks to the driver's ReaderController. Most
 * callbacks pass their arguments straight to the controller given at construction. Enum arguments
 * are translated by looking up the library value's ordinal in a ReaderEnumMapper case table and
 * switching on the number found. A null value or an unlisted number therefore reaches the
 * controller as null. Records and card info go through ReaderEnumMapper converters, and loose
 * arguments such as APDU or ATR fields are packed into Hashtables keyed by name.
 */
package com.pos.driver;

import com.pos.reader.BatteryStatus;
import com.pos.reader.CardDetectCode;
import com.pos.reader.CardEntryType;
import com.pos.reader.CardInfo;
import com.pos.reader.DisplayPrompt;
import com.pos.reader.EmvOutcomeCode;
import com.pos.reader.EmvRecord;
import com.pos.reader.ErrorCode;
import com.pos.reader.PhoneErrorCode;
import com.pos.reader.RawPacketType;
import com.pos.reader.ReaderListener;
import com.pos.reader.TransactionOutcome;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Relays reader library events to the controller, converting library enums to driver enums.
 */
final class ReaderEventRelay implements ReaderListener{
    /**
     * Target for forwarded events. The exceptions are onDeviceReady and onTransactionApproved,
     * which use the static ReaderController.active, so the two can differ.
     */
    private ReaderController controller;
    
    /**
     * Set true by onOpened and never reset here. onDeviceOpened does not touch it; that callback
     * calls controller.open instead.
     */
    protected boolean opened = false;

    protected ReaderEventRelay(ReaderController terminal) {
        super();
        controller = terminal;
    }

    

    /**
     * Forwards a log message to the controller.
     * 
     * @param isError whether the message reports an error
     * @param log the message text
     */
    @Override
    public void notifyLog(boolean isError, String log) {
        controller.notifyLog(isError, log);
    }

    @Override
    public void onPhoneError( PhoneErrorCode phoneError ) {
        // Starts as null, so a null phoneError or an unmatched case still produces exactly one
        // reportPhoneError call, with null.
        PhoneError mapped = null;
        if ( phoneError != null ) {
            // The mapper's array turns the library ordinal into a case number. Only 1 and 2
            // produce a PhoneError; any other number leaves mapped null.
            switch ( ReaderEnumMapper.phoneErrorCases()[phoneError.ordinal()] ) {
                case 1:
                    mapped = PhoneError.PHONE_NOT_SUPPORTED;
                    break;
                case 2:
                    mapped = PhoneError.INTERRUPTED;
                    break;
                default:
                    break;
            }
        }
        controller.reportPhoneError( mapped );
    }

    // Progress is kept below 100 and only moves forward
    @Override
    public void onProgress( double progress ) {
        // An incoming value below the stored ReaderController.progress is replaced by the stored
        // value plus one. When that reaches 100 it steps back, capping it at 99. Example: stored
        // 50 with incoming 30 reports 51. Stored 99 with incoming 10 climbs to 100, drops to 99,
        // and reports 99.
        if( progress < ReaderController.progress ) {
            ReaderController.progress++;
            if( ReaderController.progress >= 100 ) {
                ReaderController.progress--;
            }
            controller.reportProgress( ReaderController.progress );
        } else {
            // A value at or above the stored one is reported as it is, and the stored value is
            // left unchanged. Later lower values are still compared against the old stored value.
            controller.reportProgress( progress );
        }
    }
    
    @Override
    public void onBatteryStatus( BatteryStatus status ) {
        BatteryLevel level = null;
        if ( status != null ) {
            // Only case numbers 1 and 2 produce a level. Any other number, or a null status, is
            // reported as a null BatteryLevel.
            switch ( ReaderEnumMapper.batteryStatusCases()[status.ordinal()] ) {
                case 1:
                    level = BatteryLevel.LOW;
                    break;
                case 2:
                    level = BatteryLevel.CRITICALLY_LOW;
                    break;
                default:
                    break;
            }
        }
        controller.reportBatteryLevel( level );
    }

    @Override
    public void onOpened() {
        // Only records that the library opened; the controller is not called for this event.
        opened = true;
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onPrinterError( ErrorCode error ) {
        ReaderError mapped = null;
        if ( error != null ) {
            // Several case numbers fold into one driver error: 6 through 10 all become
            // INPUT_INVALID. A number with no case, such as 4, leaves mapped null.
            switch ( ReaderEnumMapper.errorCases()[error.ordinal()] ) {
                case 1:
                    mapped = ReaderError.UNKNOWN;
                    break;
                case 2:
                    mapped = ReaderError.CMD_NOT_AVAILABLE;
                    break;
                case 3:
                    mapped = ReaderError.TIMEOUT;
                    break;
                case 5:
                    mapped = ReaderError.DEVICE_BUSY;
                    break;
                case 6:
                    mapped = ReaderError.INPUT_INVALID;
                    break;
                case 7:
                    mapped = ReaderError.INPUT_INVALID;
                    break;
                case 8:
                    mapped = ReaderError.INPUT_INVALID;
                    break;
                case 9:
                    mapped = ReaderError.INPUT_INVALID;
                    break;
                case 10:
                    mapped = ReaderError.INPUT_INVALID;
                    break;
                case 11:
                    mapped = ReaderError.CRC_ERROR;
                    break;
                case 12:
                    mapped = ReaderError.COMM_ERROR;
                    break;
                case 13:
                    mapped = ReaderError.VOLUME_WARNING_NOT_ACCEPTED;
                    break;
                case 14:
                    mapped = ReaderError.FAIL_TO_START_AUDIO;
                    break;
                default:
                    break;
            }
        }
        // Called once per event even when mapped is null, so the controller's reportError must
        // accept null.
        controller.reportError( mapped );
    }

    @Override
    public void onCardEntered() {
        controller.cardEntered();
    }

    @Override
    public void onPrintDone() {
    }

    @Override
    public void onDeviceReady() {
        // Goes through the static ReaderController.active field rather than the controller passed
        // to the constructor.
        ReaderController.active.setEnabled(true);
    }

    @Override
    public void onDisconnect() {
        controller.disconnect();
    }
    
    @Override
    public void onDisplayPrompt( DisplayPrompt prompt ){
        DisplayMessage message = null;
        if ( prompt != null ) {
            // Case numbers 1 through 36 each map to one DisplayMessage. Any other number, or a
            // null prompt, reports a null message.
            switch ( ReaderEnumMapper.displayPromptCases()[prompt.ordinal()] ) {
                case 1:
                    message = DisplayMessage.AMOUNT;
                    break;
                case 2:
                    message = DisplayMessage.AMOUNT_OK_OR_NOT;
                    break;
                case 3:
                    message = DisplayMessage.APPROVED;
                    break;
                case 4:
                    message = DisplayMessage.CALL_YOUR_BANK;
                    break;
                case 5:
                    message = DisplayMessage.CANCEL_OR_ENTER;
                    break;
                case 6:
                    message = DisplayMessage.CARD_ERROR;
                    break;
                case 7:
                    message = DisplayMessage.DECLINED;
                    break;
                case 8:
                    message = DisplayMessage.ENTER_AMOUNT;
                    break;
                case 9:
                    message = DisplayMessage.ENTER_PIN;
                    break;
                case 10:
                    message = DisplayMessage.INCORRECT_PIN;
                    break;
                case 11:
                    message = DisplayMessage.INSERT_CARD;
                    break;
                case 12:
                    message = DisplayMessage.NOT_ACCEPTED;
                    break;
                case 13:
                    message = DisplayMessage.PIN_OK;
                    break;
                case 14:
                    message = DisplayMessage.PLEASE_WAIT;
                    break;
                case 15:
                    message = DisplayMessage.PROCESSING_ERROR;
                    break;
                case 16:
                    message = DisplayMessage.REMOVE_CARD;
                    break;
                case 17:
                    message = DisplayMessage.USE_CHIP_READER;
                    break;
                case 18:
                    message = DisplayMessage.USE_MAG_STRIPE;
                    break;
                case 19:
                    message = DisplayMessage.TRY_AGAIN;
                    break;
                case 20:
                    message = DisplayMessage.REFER_TO_YOUR_PAYMENT_DEVICE;
                    break;
                case 21:
                    message = DisplayMessage.TRANSACTION_TERMINATED;
                    break;
                case 22:
                    message = DisplayMessage.TRY_ANOTHER_INTERFACE;
                    break;
                case 23:
                    message = DisplayMessage.ONLINE_REQUIRED;
                    break;
                case 24:
                    message = DisplayMessage.PROCESSING;
                    break;
                case 25:
                    message = DisplayMessage.WELCOME;
                    break;
                case 26:
                    message = DisplayMessage.PRESENT_ONLY_ONE_CARD;
                    break;
                case 27:
                    message = DisplayMessage.CAPK_LOADING_FAILED;
                    break;
                case 28:
                    message = DisplayMessage.LAST_PIN_TRY;
                    break;
                case 29:
                    message = DisplayMessage.INSERT_OR_TAP_CARD;
                    break;
                case 30:
                    message = DisplayMessage.SELECT_ACCOUNT;
                    break;
                case 31:
                    message = DisplayMessage.APPROVED_PLEASE_SIGN;
                    break;
                case 32:
                    message = DisplayMessage.TAP_CARD_AGAIN;
                    break;
                case 33:
                    message = DisplayMessage.AUTHORISING;
                    break;
                case 34:
                    message = DisplayMessage.INSERT_OR_SWIPE_CARD_OR_TAP_ANOTHER_CARD;
                    break;
                case 35:
                    message = DisplayMessage.INSERT_OR_SWIPE_CARD;
                    break;
                case 36:
                    message = DisplayMessage.MULTIPLE_CARDS_DETECTED;
                    break;
                default:
                    break;
            }
        }
        controller.reportDisplayMessage( message );
    }

    @Override
    public void onSessionEnd() {
        controller.endSession();
    }

    @Override
    public void onDataReceived( String str ) {
        controller.dataReceived(str);
    }

    @Override
    public void onInterfaceSelected() {
        // Every interface selection from the library is reported as PaymentInterface.PHONE, since
        // the callback carries no argument that says which interface was chosen.
        controller.selectInterface(PaymentInterface.PHONE);
    }

    @Override
    public void onTransactionApproved() {
        // Uses the static active controller, as onDeviceReady does. It always reports APPROVED in
        // the library's own TransactionOutcome type, with no conversion.
        ReaderController.active.approve(TransactionOutcome.APPROVED);
    }

    @Override
    public void onTagsRead( ArrayList list ) {
        // This relay always passes false as the second argument.
        controller.tagsRead(list, false);
    }

    @Override
    public void onDeviceOpened() {
        controller.open();
    }

    @Override
    public void onClosed() {
        controller.close();
    }
    
    @Override
    public void onErrorText(String str) {
        controller.errorText( str );        
    }

    @Override
    public void onApduResponse( boolean isSuccess, String dataIn, int statusIn ) {
        // Packs the arguments under the keys apdu and apduLength, storing the integer status as a
        // decimal string; for example, 144 becomes "144". Hashtable rejects null values, so a null
        // dataIn throws NullPointerException here.
        Hashtable data = new Hashtable();
        data.put("apdu", dataIn);
        data.put( "apduLength", String.valueOf( statusIn ) );
        
        controller.apduResponse( isSuccess, data );
    }
   
    @Override
    public void onStatusText(String str) {
        controller.statusText(str);
    }
    
    @Override
    public void onRecordRead( EmvRecord record ) {
        // Converted by ReaderEnumMapper before forwarding; onRecordsRead applies the same
        // conversion to each list element.
        controller.recordRead( ReaderEnumMapper.convertRecord( record ) );
    }
    
    @Override
    public void onRecordsRead( List innerRecords ) {
        // Converts each element, in order, into a new list, and the controller receives that list
        // rather than innerRecords. Every element must be an EmvRecord or the cast fails, and an
        // empty input gives an empty list.
        List records = new ArrayList();
        for(int i = 0; i < innerRecords.size(); i++) {
            records.add( ReaderEnumMapper.convertRecord( ( EmvRecord )innerRecords.get(i) ) );
        }
        controller.recordsRead( records );
    }
    
    @Override
    public void onInfo(String str) {
        controller.info( str );
    }
 
    @Override
    public void onEnabledChanged( boolean check ) {
        controller.enabledChanged( check );
    }      
    
    @Override
    public void onCardDetected( CardDetectCode code, Hashtable carddt ) {
        CardDetectResult result = null;
        if ( code != null ) {
            // Case numbers 5 and 8 both become MCR. Numbers with no case, such as 7 and 9, leave
            // result null. The carddt table is passed on unchanged.
            switch ( ReaderEnumMapper.cardDetectCases()[code.ordinal()] ) {
                case 1:
                    result = CardDetectResult.NO_CARD;
                    break;
                case 2:
                    result = CardDetectResult.ICC;
                    break;
                case 3:
                    result = CardDetectResult.NOT_ICC;
                    break;
                case 4:
                    result = CardDetectResult.BAD_SWIPE;
                    break;
                case 5:
                    result = CardDetectResult.MCR;
                    break;
                case 6:
                    result = CardDetectResult.MAG_HEAD_FAIL;
                    break;
                case 8:
                    result = CardDetectResult.MCR;
                    break;
                case 10:
                    result = CardDetectResult.USE_ICC_CARD;
                    break;
                case 11:
                    result = CardDetectResult.TAP_CARD_DETECTED;
                    break;
                default:
                    break;
            }
        }
        controller.cardDetected( result, carddt );
    }
    
    @Override
    public void onExtraData( Hashtable data ) {
        controller.extraData( data );
    }
    
    @Override
    public void onSwipeResult(boolean checkSwipe, String swipeResult) {
        controller.swipeResult( checkSwipe, swipeResult );
    }

    @Override
    public void onInsertResult( boolean checkInsert, String insertResult ){
        controller.insertResult( checkInsert, insertResult );
    }
    
    @Override
    public void onWarning( String warnString ) {
        controller.warning( warnString );
    }
    
    @Override
    public void onPrompt( String str ) {
        controller.prompt(str);
    }
    
    
    @Override
    public void onKeyData( Hashtable hash ) {
        controller.keyData(hash);        
    }
    
    @Override
    public void onDataRead( boolean isSuccess, Hashtable hash ) {
        controller.dataRead( isSuccess, hash );
    }
    
    @Override
    public void onResultData( Hashtable retData ) {
        controller.resultData( retData );
    }
    
    
    @Override
    public void onTransactionData( Hashtable transData ) {
        controller.transactionData( transData );
    }
    
    @Override
    public void onSwipeEnabled(boolean checkSwipe) {
        controller.swipeEnabled( checkSwipe );
    }

    @Override
    public void onRawPacket(RawPacketType rawType, String hexData, int dataLen) {
    }

    @Override
    public void onPowerChanged(boolean checkPower) {
    }
    
    @Override
    public void onCardAtr( boolean checkAtr, String ksnDt, String atrDt, int atrLen ) {
        // Packed the same way as onApduResponse: ksn, atr, and atrLength as a decimal string. A
        // null ksnDt or atrDt makes Hashtable.put throw NullPointerException.
        Hashtable data = new Hashtable();
        data.put("ksn", ksnDt);
        data.put("atr", atrDt);
        data.put( "atrLength", String.valueOf( atrLen ) );
        controller.cardAtr( checkAtr, data );
    }
    
    @Override
    public void onUnknownData( boolean checkData, String unknowData, int dataLen ) {
    }
  
    @Override
    public void onCardResult( CardInfo result, String command ) {
        // The CardInfo is converted before forwarding, while command goes through untouched.
        controller.cardResult( ReaderEnumMapper.convertCardInfo( result ), command );
    }
    
    @Override
    public void onMessage( String msg ) {
        controller.message( msg );
    }
    
    @Override
    public void onCardOutcome( EmvOutcomeCode out, Hashtable outDetailed) {
        EmvOutcome outcome = null;
        if ( out != null ) {
            // Case numbers 3 and 8 both map to DECLINED. An unlisted number or a null code gives a
            // null outcome. The outDetailed table is not forwarded.
            switch ( ReaderEnumMapper.emvOutcomeCases()[out.ordinal()] ) {
                case 1:
                    outcome = EmvOutcome.APPROVED;
                    break;
                case 2:
                    outcome = EmvOutcome.TERMINATED;
                    break;
                case 3:
                    outcome = EmvOutcome.DECLINED;
                    break;
                case 4:
                    outcome = EmvOutcome.CANCEL;
                    break;
                case 5:
                    outcome = EmvOutcome.CAPK_FAIL;
                    break;
                case 6:
                    outcome = EmvOutcome.NOT_ICC;
                    break;
                case 7:
                    outcome = EmvOutcome.CARD_BLOCKED;
                    break;
                case 8:
                    outcome = EmvOutcome.DECLINED;
                    break;
                case 9:
                    outcome = EmvOutcome.CARD_NOT_SUPPORTED;
                    break;
                case 10:
                    outcome = EmvOutcome.MISSING_MANDATORY_DATA;
                    break;
                case 11:
                    outcome = EmvOutcome.NO_EMV_APPS;
                    break;
                case 12:
                    outcome = EmvOutcome.INVALID_ICC_DATA;
                    break;
                case 13:
                    outcome = EmvOutcome.CONDITION_NOT_SATISFIED;
                    break;
                case 14:
                    outcome = EmvOutcome.APPLICATION_BLOCKED;
                    break;
                case 15:
                    outcome = EmvOutcome.ICC_CARD_REMOVED;
                    break;
                default:
                    break;
            }
        }
        controller.cardOutcome( outcome );
    }
    
    @Override
    public void onStateChanged( boolean state ) {
        controller.stateChanged( state );
    }
    
    @Override
    public void onCardInfo( CardInfo info ) {
        controller.cardInfo( ReaderEnumMapper.convertCardInfo( info ) );
    }
    
    @Override
    public void onSetup( Hashtable setupData ) {
        controller.setup( setupData );
    }
    
    @Override
    public void onRecovery(String str) {
        controller.recovery(str);
    }
    
    @Override
    public void onInterfaceType( CardEntryType entryType ) {
        CardEntryMode mode = null;
        if ( entryType != null ) {
            // Only four entry modes are mapped. A null entryType or any other case number reports
            // a null CardEntryMode.
            switch ( ReaderEnumMapper.cardEntryCases()[entryType.ordinal()] ) {
                case 1:
                    mode = CardEntryMode.SWIPE;
                    break;
                case 2:
                    mode = CardEntryMode.INSERT;
                    break;
                case 3:
                    mode = CardEntryMode.TAP;
                    break;
                case 4:
                    mode = CardEntryMode.SWIPE_OR_INSERT;
                    break;
                default:
                    break;
            }
        }
        controller.interfaceType( mode );
    }
}
