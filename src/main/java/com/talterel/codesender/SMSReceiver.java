package com.talterel.codesender;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks each incoming SMS for a code and forwards the first one found.
 */
public class SMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs for every broadcast, before the action and the SMS flag are checked.
        CodeClipboardManager.startOrStopWatching(context);
        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED") && StaticTools.isSMSEnabled(context)) {
            Bundle bundle = intent.getExtras();        //---get the SMS message passed in---
            SmsMessage[] msgs = null;
            if (bundle != null){
                //---retrieve the SMS message received---
                try{
                    // One try covers the whole loop, so an exception on one PDU skips the
                    // remaining ones.
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                    // A long SMS comes in parts: they are joined and searched once, after the last.
                    String msgBody = "";
                    for(int i=0; i<msgs.length; i++){
                        msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
                        msgBody += msgs[i].getMessageBody();

                        if (i == msgs.length - 1 && CodeDetection.isStringaCodeSMS(msgBody)) {
                            List<String> possibleCodes = detectCodes(msgBody);
                            if (possibleCodes.size() > 0) {
                                StaticTools.log("coded found: "+possibleCodes.toString());
                                // Only the first match is used.
                                processCode(context, possibleCodes.get(0));
                            } else {
                                StaticTools.log("no code found");
                            }

                        }



                    }
                }catch(Exception e){
                    Log.d("Exception caught",String.valueOf(e.getMessage()));
                }
            }
        }
    }

    static List<String> detectCodes(String smsText) {
        // Matches runs of 4 to 8 digits. "Code 123456" gives "123456". Twelve digits in a row give
        // "12345678" and then "5678". Three digits give nothing.
        Pattern pattern = Pattern.compile("[0-9][0-9]{3,7}");
        Matcher matcher = pattern.matcher(smsText);
        List<String> possibleCodes = new ArrayList<>();
        while(matcher.find()) {
            StaticTools.log("possible code: "+matcher.group());
            possibleCodes.add(matcher.group());
        }
        return possibleCodes;
    }

    private void processCode(final Context ctx, final String code) {

        // Bound to the looper of the calling thread, which is the main thread in onReceive.
        final Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            public void run() {
                // Skipped when StaticTools.isNotThePreviousAgain returns false for this code.
                if (StaticTools.isNotThePreviousAgain(ctx,code)) {
                    StaticTools.showNotification(ctx,false);
                    StaticTools.makeNetworkRequest(ctx,code);
                    // The clipboard is set 3 seconds after the network request, posted again so
                    // the handler's thread is not blocked meanwhile.
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            StaticTools.setClipboard(ctx, code);
                        }
                    }, 3000);
                }
            }
        },100);
    }
}
