/*
 * Shows a single-select challenge as a RadioGroup. On submit, it maps the checked button to its
 * value and submits it. getValues and getLabels return empty arrays until setChallengeData is
 * called.
 */
package com.alrovan.ipworks3ds.sdk.core;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.alrovan.ipworks3ds.sdk.R;
import com.alrovan.ipworks3ds.sdk.exception.SDKRuntimeException;

import app.text.ChallengeActivity;
import app.text.CloneableList2;
import app.text.StringDecoder;
import app.text.ParameterInfo;

public class ClientSingleSelectorChallengeListener extends ChallengeActivity {

    public ParameterInfo challengeData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showChallengeLayout(this, this, new SingleSelectClickListener(this));
    }

    public void setChallengeData(CloneableList2 challengeData) { this.challengeData = new ParameterInfo(challengeData); }

    public String[] getValues() { return (challengeData == null) ? new String[0] : challengeData.names; }

    public String[] getLabels() { return (challengeData == null) ? new String[0] : challengeData.types; }

    public class SingleSelectClickListener implements View.OnClickListener {
        public AppCompatActivity activity;

        public SingleSelectClickListener(AppCompatActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            LinearLayout layout = findViewById( R.id.challengeDataLayout );

            // The RadioGroup must be the first child of challengeDataLayout, or this cast throws
            // ClassCastException.
            RadioGroup radioGroup = (RadioGroup) layout.getChildAt( 0 );
            // Subtracting radioIdBase turns a button id back into an option index. For example,
            // with radioIdBase 100, the button with id 102 selects values[2]. With nothing
            // checked, the id is -1, which gives a negative index when radioIdBase is
            // non-negative, and an empty response is sent.
            int index = radioGroup.getCheckedRadioButtonId() - radioIdBase;

            String response = "";

            if(index >= 0) {
                String[] values = getValues();
                // An index past the end of values throws SDKRuntimeException instead of
                // submitting.
                if( index < values.length )
                    response = values[ index ];
                else
                    throw new SDKRuntimeException(StringDecoder.xorDecode("", 0, 23, 32));
            }
            submitAndVerify( response, activity );
        }
    }
}
