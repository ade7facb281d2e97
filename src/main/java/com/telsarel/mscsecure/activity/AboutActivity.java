package com.telsarel.mscsecure.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.telsarel.mscsecure.model.Message;
import com.telsarel.mscsecure.model.ReferenceURL;
import com.openhapp.android.R;

public class AboutActivity extends BaseActivity {

  @InjectView(R.id.copyright_text) TextView copyrightText;
  @InjectView(R.id.legal_link) TextView legalLink;

  private Intent webIntent;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_about);

    // Must follow setContentView so the injected views exist.
    ButterKnife.inject(this);

    this.title = getString(R.string.about_title);

    Message about = Message.findByCode(191);
    // Example: a body "X [appVersion] [COPY] Y[TM]" becomes "X V2.2.8 () © Y™".
    String aboutMsg = about.getBody()
                           .replace("[appVersion]", "V2.2.8 ()")
                           .replace("[TM]", "\u2122")
                           .replace("[COPY]", "\u00A9");

    this.copyrightText.setText(aboutMsg);
    this.copyrightText.setTextColor(getResources().getColor(R.color.medium_grey));

    this.legalLink.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The URL and title are passed as the "url" and "title" extras.
        webIntent = new Intent(AboutActivity.this, WebViewActivity.class);
        webIntent.putExtra("url", ReferenceURL.resolve("security_terms"));
        webIntent.putExtra("title", getString(R.string.legal_link));
        startActivity(webIntent);
      }
    });
  }
}
