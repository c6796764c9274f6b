/*
 * Shows a text-entry challenge and, when the submit button is clicked, submits the field's current
 * text through submitAndVerify.
 */
package com.alrovan.ipworks3ds.sdk.core;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.alrovan.ipworks3ds.sdk.R;

import app.text.ChallengeActivity;

public class ClientTextChallengeListener extends ChallengeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showChallengeLayout(this, this, new TextClickListener(this));
    }

    public EditText getInputField() {
        LinearLayout layout = findViewById(R.id.challengeDataLayout);
        // The EditText must be the first child of challengeDataLayout; any other view there makes
        // this cast throw ClassCastException.
        return (EditText) layout.getChildAt(0);
    }

    public class TextClickListener implements View.OnClickListener {
        public AppCompatActivity activity;

        public TextClickListener(AppCompatActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            EditText editText = getInputField();
            // No check is made on the text, so an empty field is submitted as an empty string.
            submitAndVerify(editText.getText().toString(), activity);
        }
    }
}
