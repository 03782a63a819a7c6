/*
 * Shows the light settings fragment under a toolbar set as the support action bar, whose up arrow
 * acts like the back key.
 */
package com.mivarex.toolbox.settings;

import android.os.Bundle;

import com.mivarex.toolbox.R;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class SettingLightActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbox_light_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SettingLightFragment fragment = new SettingLightFragment();
        // This runs on every onCreate, so when the activity is recreated, the restored fragment is
        // replaced by a new instance.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
