/*
 * Shows an about screen whose two text views become tappable web links, and handles back by
 * returning to the main activity. createLinks depends on the layout set just before it.
 */
package com.bribetro.voicemessagebooster;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

@SuppressWarnings("ConstantConditions")
public class About extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        createLinks();
    }

    // Create links to Privacy Policy and Terms & Conditions
    private void createLinks() {
        TextView textView = findViewById(R.id.privacy_policy);
        String url = "<a href= 'https://voicemessagebooster.example/privacy_policy/'> Privacy Policy </a>";
        Spanned text = Html.fromHtml(url);
        // LinkMovementMethod makes the anchor span react to taps by opening its URL; without it
        // the text looks like a link but a click does nothing.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setText(text);

        TextView textView2 = findViewById(R.id.terms_and_conditions);
        String url2 = "<a href= 'https://voicemessagebooster.example/terms_and_conditions/'> Terms and Conditions </a>";
        Spanned text2 = Html.fromHtml(url2);
        textView2.setMovementMethod(LinkMovementMethod.getInstance());
        textView2.setText(text2);
    }

    // Go back to the main activity below, which is brought forward rather than started again
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        // Finishing here keeps this screen off the back stack once the main activity is in front
        // again.
        finish();
    }
}
