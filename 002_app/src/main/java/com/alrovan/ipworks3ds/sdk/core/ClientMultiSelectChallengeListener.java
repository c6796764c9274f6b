/*
 * Shows a multi-select challenge screen. When the submit button is clicked, it joins the values of
 * every checked checkbox, in layout order, and passes them to the inherited submitAndVerify.
 * setChallengeData wraps the incoming data in a ParameterInfo, and getValues and getLabels return
 * empty arrays until it is set. The listener pairs the n-th checkbox with the n-th value, so the
 * checkbox order in challengeDataLayout must match the value order.
 */
package com.alrovan.ipworks3ds.sdk.core;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.alrovan.ipworks3ds.sdk.R;
import com.alrovan.ipworks3ds.sdk.exception.SDKRuntimeException;

import app.text.ChallengeActivity;
import app.text.CloneableList2;
import app.text.StringDecoder;
import app.text.ParameterInfo;

public class ClientMultiSelectChallengeListener extends ChallengeActivity {
    public ParameterInfo challengeData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showChallengeLayout(this, this, new MultiSelectClickListener(this));
    }

    public void setChallengeData(CloneableList2 challengeData) { this.challengeData = new ParameterInfo(challengeData); }

    public String[] getValues() {
        return (challengeData == null) ? new String[0] : challengeData.names;
    }

    public String[] getLabels() {
        return (challengeData == null) ? new String[0] : challengeData.types;
    }

    public class MultiSelectClickListener implements View.OnClickListener {
        public AppCompatActivity activity;

        public MultiSelectClickListener(AppCompatActivity activity) {
            this.activity = activity;
        }
        @Override
        public void onClick(View v) {
            LinearLayout buttonsLayout = findViewById( R.id.challengeDataLayout );
            int count = buttonsLayout.getChildCount();

            // values_cnt counts every checkbox seen, checked or not, so it is always the index of
            // the current checkbox's value; other views do not advance it. Example: A is unchecked
            // and B is checked, so values_cnt is 1 at B and values[1] is appended.
            int values_cnt = 0;
            String result = "";
            String[] values = getValues();

            for (int i = 0; i < count; i++) {

                View button = buttonsLayout.getChildAt(i);

                if (button instanceof CheckBox) {
                    CheckBox checkBox = (CheckBox) button;
                    if (checkBox.isChecked()) {
                        if(result.length() > 0) {
                            result += "";
                        }
                        // Three checkboxes but only two values, with the third one checked, would
                        // index past the array, so SDKRuntimeException is thrown instead.
                        if(values.length <= values_cnt){
                            throw new SDKRuntimeException(StringDecoder.xorDecode("", 0, 23, 69));
                        }
                        else {
                            result += values[values_cnt];
                        }
                    }
                    values_cnt++;
                }

            }
            submitAndVerify(result,activity);
        }
    }
}
