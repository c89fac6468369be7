/*
 * Shows the main screen with a menu whose about item opens the About activity, and checks the
 * user's ad consent on creation. The consent SDK reports the status asynchronously. If the request
 * comes from the EEA or an unknown location and the user has not chosen yet, showConsentForm
 * builds a form, stores it in the form field and loads it. The loaded callback then calls showForm
 * to display it, and the status picked in the form is written back to ConsentInformation when the
 * form closes.
 */
package com.bribetro.voicemessagebooster;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.net.MalformedURLException;
import java.net.URL;

@SuppressWarnings("unchecked")
public class MainActivity extends AppCompatActivity {
    /**
     * Assigned in showConsentForm and read by showForm, so showForm must not run before
     * showConsentForm has built the form.
     */
    ConsentForm form;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setUpEUConsent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        // Returning true lets the inflated menu be displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the about item is consumed here; any other item falls through to the superclass,
        // and that result is returned instead.
        switch (item.getItemId()) {
            case R.id.about:
                startActivity(new Intent(this, About.class));
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    // Checks and sets up EU user consent
    private void setUpEUConsent() {

        String publisherId = "pub-XXXXXXXXXXXXXXXX";
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {publisherId};
        // The request runs asynchronously, and its outcome arrives through one of the two
        // callbacks below.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.

                if (ConsentInformation.getInstance(MainActivity.this).isRequestLocationInEeaOrUnknown()) {
                    // A NON_PERSONALIZED status yields a request carrying the npa=1 extra, the
                    // AdMob adapter's flag for non-personalized ads. UNKNOWN opens the form, and
                    // PERSONALIZED needs no action.
                    if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        Bundle extras = new Bundle();
                        extras.putString("npa", "1");
                        AdRequest.Builder builder = new AdRequest.Builder()
                                .addNetworkExtrasBundle(AdMobAdapter.class, extras);

                        AdRequest adRequest = builder.build();
                        Log.i("HO", "HO");
                    } else if (consentStatus == ConsentStatus.UNKNOWN) {
                        showConsentForm();
                    }
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                // User's consent status failed to update.
                Log.i("Consent", errorDescription);
            }
        });
    }


    // Form to allow user to personalise ads or not.
    private void showConsentForm() {
        // If the literal fails to parse, privacyUrl stays null and that null is passed to the
        // builder.
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://voicemessagebooster.example/privacy_policy/");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        form = new ConsentForm.Builder(this, privacyUrl)
                    .withListener(new ConsentFormListener() {
                        // The form is shown from this callback rather than right after load(),
                        // because loading finishes asynchronously.
                        @Override
                        public void onConsentFormLoaded() {
                            // Consent form loaded successfully.
                            showForm();
                        }


                        @Override
                        public void onConsentFormOpened() {
                            // Consent form was displayed.
                        }

                        // Whatever status the user picked is saved below, so the next consent
                        // check sees it.
                        @Override
                        public void onConsentFormClosed(
                                ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                            if(consentStatus == ConsentStatus.NON_PERSONALIZED){
                                Bundle extras = new Bundle();
                                extras.putString("npa", "1");
                                AdRequest.Builder builder = new AdRequest.Builder()
                                        .addNetworkExtrasBundle(AdMobAdapter.class, extras);

                                AdRequest adRequest = builder.build();
                            }

                            ConsentInformation consentInfo = ConsentInformation.getInstance(MainActivity.this);

                            consentInfo.setConsentStatus(consentStatus);
                            // Consent form was closed.
                        }

                        // On a load or display error the form is never shown; the message is only
                        // logged.
                        @Override
                        public void onConsentFormError(String errorDescription) {
                            // Consent form error.
                            Log.i("u", errorDescription);
                        }
                    })
                    .withPersonalizedAdsOption()
                    .withNonPersonalizedAdsOption()
                    .build();

        // Loading is asynchronous; either onConsentFormLoaded or onConsentFormError follows.
        form.load();
    }

    /**
     * Called only from the loaded callback, when form already holds a loaded form.
     */
    protected void showForm() {
        form.show();
    }

}
