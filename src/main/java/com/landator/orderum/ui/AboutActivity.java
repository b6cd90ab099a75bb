package com.landator.orderum.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.landator.orderum.BuildConfig;
import com.landator.orderum.R;
import com.landator.orderum.ui.base.BaseActivity;
import com.landator.orderum.utils.ui.ToolbarUtils;

import java.util.Calendar;

public class AboutActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_about);

    ToolbarUtils.initToolbar(this, getString(R.string.menu_about), null);

    TextView tvAppVersion = findViewById(R.id.tv_app_version);
    // The about_version string needs one format argument, which is filled with the version name.
    tvAppVersion.setText(getString(R.string.about_version, BuildConfig.VERSION_NAME));
    TextView tvCopyright = findViewById(R.id.tv_copyright);
    // The year comes from the device clock each time the screen is created, so it follows the
    // device's date.
    tvCopyright.setText(getString(R.string.about_copyright, Calendar.getInstance().get(Calendar.YEAR)));

    TextView tvWebsite = findViewById(R.id.tv_website);
    TextView tvDocs = findViewById(R.id.tv_docs);
    TextView tvPrivacyPolicy = findViewById(R.id.tv_privacy_policy);
    TextView tvEula = findViewById(R.id.tv_eula);

    // Links open in an external app through an ACTION_VIEW intent.
    tvWebsite.setOnClickListener(view -> openWebLink(getString(R.string.url_website)));
    tvDocs.setOnClickListener(view -> openWebLink(getString(R.string.url_docs)));
    tvPrivacyPolicy.setOnClickListener(view -> openWebLink(getString(R.string.url_privacy_policy)));
    tvEula.setOnClickListener(view -> openWebLink(getString(R.string.url_eula)));
  }

  private void openWebLink(String url) {
    // The URL is read from resources on each tap and passed through Uri.parse without checks.
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }
}
