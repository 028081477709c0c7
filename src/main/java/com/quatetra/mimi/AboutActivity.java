/*
 * Fills the about screen's version line with the installed package's version name, and closes the
 * screen when the title's back control is tapped.
 */
package com.quatetra.mimi;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * About screen: the app's name and version.
 */
public class AboutActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.title_back).setOnClickListener(this);
        // If the package lookup fails, this stays empty, so the formatted version line still
        // appears, just without a number.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ((TextView) findViewById(R.id.about_app_version)).setText(getString(R.string.about_version, version));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.title_back)
            finish();
    }
}
