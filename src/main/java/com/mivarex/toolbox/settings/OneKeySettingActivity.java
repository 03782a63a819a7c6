/*
 * Shows the one-key settings fragment under a toolbar set as the support action bar, with an up
 * arrow.
 */
package com.mivarex.toolbox.settings;

import android.os.Bundle;

import com.mivarex.toolbox.R;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class OneKeySettingActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.toolbox_one_key_setting);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        OneKeySettingFragment fragment = new OneKeySettingFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
    }
    
    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves exactly like the back key, popping or finishing just as back would.
        onBackPressed();
        return true;
    }
}
