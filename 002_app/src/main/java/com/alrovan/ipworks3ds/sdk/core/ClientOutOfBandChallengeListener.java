/*
 * Runs an out-of-band challenge screen whose button submits an empty response. The stopped flag
 * comes from onStop or from an intent extra read in onCreate. When it is set, the next onResume
 * redraws the layout, asks the session engine for a state string, and submits automatically when
 * that string matches one particular value.
 */
package com.alrovan.ipworks3ds.sdk.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.Serializable;

import app.text.ChallengeActivity;
import app.text.LookupException;
import app.text.StringDecoder;
import app.text.LoggerHolder;
import app.text.ThreeDsClient;

public class ClientOutOfBandChallengeListener extends ChallengeActivity implements View.OnClickListener {
    public boolean stopped;

    @Override
    public void onClick(View v) {
        submitAndVerify("", this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // The value is cast to Boolean, so any non-null extra under this key that is not a Boolean
        // throws ClassCastException.
        final Serializable onCreate = intent.getSerializableExtra( StringDecoder.formatTripletB(155, 21, 82) ); // the key ChallengeActivity puts it under
        if( onCreate != null )
            stopped = (Boolean) onCreate;
        // When the intent already marks the activity stopped, onResume draws the layout, so it is
        // not drawn twice.
        if( !stopped )
            showChallengeLayout( this, this, this );
    }

    @Override
    public void onResume() {
        super.onResume();
        if(stopped) {
            showChallengeLayout(this, this, this);
            ThreeDsClient threeDsClient = LoggerHolder.INSTANCE.getSession();
            threeDsClient.ensureEngine();
            String verifyState = "";
            try {
                verifyState = threeDsClient.engine.handleCommand(StringDecoder.formatTriplet(171, 15, 61));
            } catch (LookupException ignored) {}

            int oobDefine = 0;
            if( StringDecoder.formatTriplet(186, 5, 111).equals(verifyState) ) {
                oobDefine = 0;
            }
            else if( StringDecoder.formatTriplet(191, 5, 0).equals(verifyState) ) {
                oobDefine = 1;
            }
            else {
                oobDefine = -1;
            }
            // Only state 1 submits; states 0 and -1 leave the screen waiting for the user's tap.
            switch (oobDefine) {
                case 0:
                    break;
                case 1:
                    submitAndVerify("", this);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
