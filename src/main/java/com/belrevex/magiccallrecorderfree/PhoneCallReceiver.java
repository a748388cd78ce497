/*
 * Turns phone-call broadcasts into call-lifecycle callbacks for subclasses. onReceive stores the
 * context in a static field and creates one shared PhonecallStartEndDetector. Outgoing-call
 * broadcasts hand the dialed number to that detector, and any other broadcast registers it with
 * TelephonyManager for call-state changes. The detector compares each new state with the previous
 * one to tell ringing, answered, missed and finished calls apart. Before calling the matching
 * abstract hook, it reloads the record settings from default SharedPreferences and checks the save
 * and ignore contact lists through DatabaseConnector.
 */
package com.belrevex.magiccallrecorderfree;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Date;

public abstract class PhoneCallReceiver extends BroadcastReceiver {

    /**
     * Static, so every receiver instance shares one detector and the call state it remembers
     * between broadcasts.
     */
    static PhonecallStartEndDetector listener;
    /**
     * Overwritten on every broadcast; the detector uses it to open the database, read preferences
     * and pass a context to the hooks.
     */
    protected static Context savedContext;

    String outgoingSavedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        savedContext = context;

        // initial instance
        if (listener == null) {
            // Created only on the first broadcast; later broadcasts reuse this instance and its
            // lastState.
            listener = new PhonecallStartEndDetector();
        }

        // Outgoing calls carry the dialed number; other broadcasts register the call state listener
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            // Only stores the dialed number; the outgoing start hook runs later, when the state
            // change to off-hook arrives, and it receives whatever savedNumber holds at that
            // moment.
            listener.setOutgoingNumber(intent.getExtras().getString(
                    "android.intent.extra.PHONE_NUMBER"));
        } else {
            TelephonyManager telephony = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            // Once registered, the platform reports call-state changes to onCallStateChanged on
            // the shared detector.
            telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    // Derived classes should override these to respond to specific events of
    // interest

    protected abstract void onIncomingCallStarted(String number, Date start);

    /**
     * Called when an outgoing call goes off-hook, but only if external storage is mounted,
     * recordOutgoing is on and the number passes the contact lists.
     */
    protected abstract void onOutgoingCallStarted(String number, Date start, Context context);

    /**
     * Called on ringing-to-off-hook, only when recordIncoming is on, storage is mounted and the
     * number passes the contact lists.
     */
    protected abstract void onIncomingCallPicked(String number, Date start, Context context);

    /**
     * Called on the change to idle after an answered incoming call; end is the time of that
     * change, and start is the answer time.
     */
    protected abstract void onIncomingCallEnded(String number, Date start, Date end, Context context);

    /**
     * Called on the change to idle after an outgoing call that went off-hook, with end taken at
     * that moment.
     */
    protected abstract void onOutgoingCallEnded(String number, Date start, Date end, Context context);

    /**
     * Called while ringing whenever shakeToRecord is on, whatever recordIncoming says, as long as
     * the contact lists let the number through.
     */
    protected abstract void onShakeIncomingCallStarted(String number, Date start, Context context);

    /**
     * Used in place of onOutgoingCallStarted only when recordOutgoing is off and shakeToRecord is
     * on.
     */
    protected abstract void onShakeOutgoingCallStarted(String number, Date start, Context context);

    /**
     * Used in place of onIncomingCallEnded only when recordIncoming is off and shakeToRecord is
     * on.
     */
    protected abstract void onShakeIncomingCallEnded(String number, Date start, Date end, Context context);

    /**
     * Used in place of onOutgoingCallEnded only when recordOutgoing is off and shakeToRecord is
     * on.
     */
    protected abstract void onShakeOutgoingCallEnded(String number, Date start, Date end, Context context);

    /**
     * Called when ringing goes straight to idle; start is the time ringing began.
     */
    protected abstract void onMissedCall(String number, Date start, Context context);

    //User Settings
    boolean recordOutgoing = true;
    /**
     * These initial values match the defaults passed to getBoolean; each flag is reloaded by
     * loadUserSettings before the detector reads it.
     */
    boolean recordIncoming = true;
    boolean shakeToRecord = false;

    /**
     * Reads the preferences again at every transition, so a changed setting applies from the next
     * call-state change.
     */
    private void loadUserSettings(Context context) {

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        recordOutgoing = sharedPrefs.getBoolean("prefRecordOutgoing", true);
        recordIncoming = sharedPrefs.getBoolean("prefRecordIncoming", true);
        shakeToRecord = sharedPrefs.getBoolean("prefShakeRecord", false);

    }

    private boolean externalMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts, so a read-only mount blocks the recording hooks.
        return state.equals(Environment.MEDIA_MOUNTED);
    }

    //Detects phone state changes
    public class PhonecallStartEndDetector extends PhoneStateListener {

        /**
         * Starts at idle, so a first off-hook that was not preceded by ringing is treated as
         * outgoing.
         */
        int lastState = TelephonyManager.CALL_STATE_IDLE;
        boolean isIncoming;
        boolean isIncomingPicked;
        /**
         * Set by an outgoing off-hook and cleared only when an incoming call is answered; the idle
         * branch tests it before the incoming flags, so it decides which end hook runs.
         */
        boolean isOutgoingStarted;
        /**
         * True when the save list has any entries; set by checkContactsState and cleared after
         * every handled transition.
         */
        boolean contactToSave=false;
        /**
         * True when the ignore list has any entries; it matters only when contactToSave is false.
         */
        boolean contactToIgnore=false;
        /**
         * Set on ringing, on an answered call, and on an outgoing off-hook only while storage is
         * mounted; the end and missed hooks reuse it as their start.
         */
        Date callStartTime;
        /**
         * Filled from the outgoing broadcast for outgoing calls and from incomingNumber on
         * ringing.
         */
        String savedNumber;

        public void setOutgoingNumber(String number) {
            savedNumber = number;
        }

        /**
         * Maps transitions to hooks. Example for an answered call: idle→ringing gives a started
         * hook, ringing→off-hook gives a picked hook, and off-hook→idle with isIncoming set gives
         * an ended hook. An outgoing call goes idle→off-hook→idle and gives a started and then an
         * ended hook.
         */
        public void onCallStateChanged(int state, String incomingNumber) {

            super.onCallStateChanged(state, incomingNumber);

            // Runs before the duplicate check, so even an ignored repeat of the same state queries
            // both lists.
            checkContactsState(savedContext);

            // Repeated reports of an unchanged state are dropped, so each transition is handled
            // once; lastState changes only after handling.
            if (lastState == state) {
                return;
            }

            DatabaseConnector db = new DatabaseConnector(savedContext);
            // If opening fails, every later query below throws inside its own try block, so count
            // stays 0.
            try{db.open();}catch (Exception e){}

            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    isIncoming = true;
                    callStartTime = new Date();
                    savedNumber = incomingNumber;
                    // Runs for every ringing call, before settings are loaded or any contact list
                    // is checked.
                    PhoneCallReceiver.this.onIncomingCallStarted(savedNumber, callStartTime);

                    loadUserSettings(savedContext);
                    if (shakeToRecord) {

                        // The save list takes precedence: while it has entries, only numbers found
                        // in it pass. Otherwise, a non-empty ignore list lets through only numbers
                        // missing from it. With both lists empty, every number passes. The same
                        // filter repeats in each branch below.
                        if (contactToSave) {

                            Cursor cursor = null;
                            try{cursor=db.getContactToSaveRecByNumber(savedNumber);}catch (Exception e){}
                            int count=0;
                            // If the query threw, cursor is null, getCount throws and count stays
                            // 0; the call then fails the save-list test but passes the ignore-list
                            // test.
                            try{count=cursor.getCount();cursor.close();}catch(Exception e){}
                            if (count>0){
                                PhoneCallReceiver.this.onShakeIncomingCallStarted(savedNumber, callStartTime,savedContext);
                            }

                        }
                        else if  (contactToIgnore) {

                            Cursor cursor = null;
                            try{cursor=db.getContactToIgnoreRecByNumber(savedNumber);}catch (Exception e){}
                            int count=0;
                            try{count=cursor.getCount();cursor.close();}catch(Exception e){}
                            // Zero matches means the number is not on the ignore list, so the call
                            // proceeds.
                            if (count<=0){
                                PhoneCallReceiver.this.onShakeIncomingCallStarted(savedNumber, callStartTime,savedContext);
                            }
                        }
                        else {
                            PhoneCallReceiver.this.onShakeIncomingCallStarted(savedNumber, callStartTime,savedContext);
                        }
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Off-hook that did not come from ringing means the user placed the call.
                    if (lastState != TelephonyManager.CALL_STATE_RINGING) { //Outgoing

                        isIncoming = false;
                        isIncomingPicked = false;
                        isOutgoingStarted = true;

                        loadUserSettings(savedContext);
                        // With storage unmounted, no start hook runs and callStartTime keeps its
                        // older value; the end branch checks storage again.
                        if (externalMounted()) {
                            callStartTime = new Date();
                            if (contactToSave) {

                                Cursor cursor = null;
                                try{cursor=db.getContactToSaveRecByNumber(savedNumber);}catch (Exception e){}
                                int count=0;
                                try{count=cursor.getCount();cursor.close();}catch(Exception e){}
                                if (count>0){
                                    // Plain recording wins; the shake hook is used only when
                                    // outgoing recording is off.
                                    if (recordOutgoing) {
                                        PhoneCallReceiver.this.onOutgoingCallStarted(savedNumber, callStartTime,savedContext);
                                    } else if (shakeToRecord) {
                                        PhoneCallReceiver.this.onShakeOutgoingCallStarted(savedNumber, callStartTime,savedContext);
                                    }

                                }

                            }
                            else if  (contactToIgnore) {

                                Cursor cursor = null;
                                try{cursor=db.getContactToIgnoreRecByNumber(savedNumber);}catch (Exception e){}
                                int count=0;
                                try{count=cursor.getCount();cursor.close();}catch(Exception e){}
                                if (count<=0){
                                    if (recordOutgoing) {
                                        PhoneCallReceiver.this.onOutgoingCallStarted(savedNumber, callStartTime,savedContext);
                                    } else if (shakeToRecord) {
                                        PhoneCallReceiver.this.onShakeOutgoingCallStarted(savedNumber, callStartTime,savedContext);
                                    }

                                }
                            }
                            else{
                                if (recordOutgoing) {
                                    PhoneCallReceiver.this.onOutgoingCallStarted(savedNumber, callStartTime,savedContext);
                                } else if (shakeToRecord) {
                                    PhoneCallReceiver.this.onShakeOutgoingCallStarted(savedNumber, callStartTime,savedContext);
                                }
                            }

                        }
                    } else if (lastState == TelephonyManager.CALL_STATE_RINGING) { //Incoming

                        // Ringing followed by off-hook means the incoming call was answered.
                        isIncoming = true;
                        isIncomingPicked = true;
                        isOutgoingStarted = false;

                        // Resetting the start here makes the ended hook measure from the answer,
                        // not from the first ring.
                        callStartTime = new Date();

                        loadUserSettings(savedContext);
                        if (recordIncoming && externalMounted()) {

                            if (contactToSave) {

                                Cursor cursor = null;
                                try{cursor=db.getContactToSaveRecByNumber(savedNumber);}catch (Exception e){}
                                int count=0;
                                try{count=cursor.getCount();cursor.close();}catch(Exception e){}
                                if (count>0){
                                    PhoneCallReceiver.this.onIncomingCallPicked(savedNumber, callStartTime,savedContext);
                                }

                            }
                            else if  (contactToIgnore) {

                                Cursor cursor = null;
                                try{cursor=db.getContactToIgnoreRecByNumber(savedNumber);}catch (Exception e){}
                                int count=0;
                                try{count=cursor.getCount();cursor.close();}catch(Exception e){}
                                if (count<=0){
                                    PhoneCallReceiver.this.onIncomingCallPicked(savedNumber, callStartTime,savedContext);
                                }
                            }
                            else {
                                PhoneCallReceiver.this.onIncomingCallPicked(savedNumber, callStartTime,savedContext);
                            }

                        }
                    }
                    break;

                case TelephonyManager.CALL_STATE_IDLE:  // Incoming call (successful or unsuccessful) or outgoing call ended.
                    if (lastState == TelephonyManager.CALL_STATE_RINGING) { //Missed Call

                        loadUserSettings(savedContext);
                        // Because && binds tighter than ||, this reads as (recordIncoming &&
                        // mounted) || shakeToRecord, so shake-to-record reports missed calls even
                        // without mounted storage.
                        if (recordIncoming && externalMounted() || shakeToRecord) {

                            if (contactToSave) {

                                Cursor cursor = null;
                                try{cursor=db.getContactToSaveRecByNumber(savedNumber);}catch (Exception e){}
                                int count=0;
                                try{count=cursor.getCount();cursor.close();}catch(Exception e){}
                                if (count>0){
                                    PhoneCallReceiver.this.onMissedCall(savedNumber, callStartTime, savedContext);
                                }

                            }
                            else if (contactToIgnore) {

                                Cursor cursor = null;
                                try{cursor=db.getContactToIgnoreRecByNumber(savedNumber);}catch (Exception e){}
                                int count=0;
                                try{count=cursor.getCount();cursor.close();}catch(Exception e){}
                                if (count<=0){
                                    PhoneCallReceiver.this.onMissedCall(savedNumber, callStartTime, savedContext);
                                }

                            }
                            else {
                                PhoneCallReceiver.this.onMissedCall(savedNumber, callStartTime, savedContext);
                            }

                        }

                    } else {
                        // Checked before the incoming flags, because isIncoming can still be true
                        // from an earlier call.
                        if (isOutgoingStarted) { // Outgoing

                            loadUserSettings(savedContext);
                            if (externalMounted()) {
                                if (contactToSave) {

                                    Cursor cursor = null;
                                    try{cursor=db.getContactToSaveRecByNumber(savedNumber);}catch (Exception e){}
                                    int count=0;
                                    try{count=cursor.getCount();cursor.close();}catch(Exception e){}
                                    if (count>0){
                                        if (recordOutgoing) {
                                            // The end time is taken when idle is reported; the
                                            // start comes from the earlier off-hook.
                                            PhoneCallReceiver.this.onOutgoingCallEnded(savedNumber, callStartTime, new Date(), savedContext);
                                        } else  if (shakeToRecord) {
                                            PhoneCallReceiver.this.onShakeOutgoingCallEnded(savedNumber, callStartTime, new Date(), savedContext);
                                        }
                                    }

                                }
                                else if  (contactToIgnore) {

                                    Cursor cursor = null;
                                    try{cursor=db.getContactToIgnoreRecByNumber(savedNumber);}catch (Exception e){}
                                    int count=0;
                                    try{count=cursor.getCount();cursor.close();}catch(Exception e){}
                                    if (count<=0){
                                        if (recordOutgoing) {
                                            PhoneCallReceiver.this.onOutgoingCallEnded(savedNumber, callStartTime, new Date(), savedContext);
                                        } else  if (shakeToRecord) {
                                            PhoneCallReceiver.this.onShakeOutgoingCallEnded(savedNumber, callStartTime, new Date(), savedContext);
                                        }

                                    }
                                }
                                else{
                                    if (recordOutgoing) {
                                        PhoneCallReceiver.this.onOutgoingCallEnded(savedNumber, callStartTime, new Date(), savedContext);
                                    } else  if (shakeToRecord) {
                                        PhoneCallReceiver.this.onShakeOutgoingCallEnded(savedNumber, callStartTime, new Date(), savedContext);
                                    }

                                }

                            }
                        } else if (isIncoming || isIncomingPicked ) { // Incoming

                            // Reached for idle after off-hook when the call was answered. Storage
                            // must be mounted, and recordIncoming only chooses between the plain
                            // hook and the shake hook.
                            loadUserSettings(savedContext);
                            if (externalMounted()) {

                                if (contactToSave) {

                                    Cursor cursor = null;
                                    try{cursor=db.getContactToSaveRecByNumber(savedNumber);}catch (Exception e){}
                                    int count=0;
                                    try{count=cursor.getCount();cursor.close();}catch(Exception e){}
                                    if (count>0){
                                        if (recordIncoming) {
                                            PhoneCallReceiver.this.onIncomingCallEnded(savedNumber, callStartTime, new Date(), savedContext);
                                        } else  if (shakeToRecord) {
                                            PhoneCallReceiver.this.onShakeIncomingCallEnded(savedNumber, callStartTime, new Date(), savedContext);
                                        }

                                    }

                                }
                                else if  (contactToIgnore) {

                                    Cursor cursor = null;
                                    try{cursor=db.getContactToIgnoreRecByNumber(savedNumber);}catch (Exception e){}
                                    int count=0;
                                    try{count=cursor.getCount();cursor.close();}catch(Exception e){}
                                    if (count<=0){
                                        if (recordIncoming) {
                                            PhoneCallReceiver.this.onIncomingCallEnded(savedNumber, callStartTime, new Date(), savedContext);
                                        } else  if (shakeToRecord) {
                                            PhoneCallReceiver.this.onShakeIncomingCallEnded(savedNumber, callStartTime, new Date(), savedContext);
                                        }

                                    }
                                }
                                else{
                                    if (recordIncoming) {
                                        PhoneCallReceiver.this.onIncomingCallEnded(savedNumber, callStartTime, new Date(), savedContext);
                                    } else  if (shakeToRecord) {
                                        PhoneCallReceiver.this.onShakeIncomingCallEnded(savedNumber, callStartTime, new Date(), savedContext);
                                    }

                                }

                            }
                        }
                    }
                    break;
            }
            // Runs after the switch so every branch shares one close; any failure is ignored.
            try{db.close();}catch (Exception e){}
            // Updated only after the hooks have run, so the branches above compare against the
            // previous state.
            lastState = state;
            // checkContactsState only ever sets these flags to true, so clearing them here lets
            // the next change see fresh list contents.
            contactToSave = false;
            contactToIgnore = false;
        }

        /**
         * Sets each flag when its table returns at least one row. Any exception is swallowed and
         * leaves the flags as they were, which means no list filtering.
         */
        private void checkContactsState(Context context) {
            try{
                DatabaseConnector db = new DatabaseConnector(context);
                db.open();

                //Contacts To Save
                Cursor cursor = db.getContactsToSave();
                if (cursor.getCount() > 0) {
                    contactToSave=true;
                }
                cursor.close();
                //Contacts To Ignore
                cursor = db.getContactsToIgnore();
                if (cursor.getCount() > 0) {
                    contactToIgnore=true;
                }
                cursor.close();
                db.close();
            }
            catch (Exception db){
            }
        }
    }
}
