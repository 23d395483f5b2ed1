package com.melrotia.cellinfolite.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.melrotia.cellinfolite.R;

/**
 * Shown in place of the app when the licence check refuses it: says why, offers the app's store
 * page and quits. The reason code comes as the "extras_reason" extra.
 */
public class SecurityWarningActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_warning);
        int reason = getIntent().getIntExtra("extras_reason", -1);
        TextView text = (TextView) findViewById(R.id.security_warning_text);
        text.setText(getString(R.string.security_warning_message, reason));
        Button store = (Button) findViewById(R.id.security_warning_store);
        store.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStorePage();
            }
        });
        Button quit = (Button) findViewById(R.id.security_warning_quit);
        quit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /** The app's page in the store app, or a toast when no store app is installed. */
    void openStorePage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
        intent.setPackage(getString(R.string.play_store_app_id));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.security_warning_no_store, Toast.LENGTH_LONG).show();
        }
    }
}
