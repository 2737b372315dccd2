package com.dalratra.dalratra.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.prefs.UpdateManager;
import com.dalratra.dalratra.view.CenterPopupDialog;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.util.Arrays;
import java.util.Calendar;

public final class AboutActivity extends TitleBarActivity {
  
  private TextView versionText;
  private TextView copyrightText;
  
  /**
   * Each update hook in this class asks UpdateManager.Companion.getInstance(this) for its object
   * again rather than keeping a field.
   */
  private final void checkUpdate() {
    UpdateManager.Companion.getInstance(this).checkForUpdate(this, false);
  }
  
  private final void openPrivacyPolicy() {
    Intent privacyIntent = new Intent("android.intent.action.VIEW");
    // The MIME type is null, so only the URI decides which installed app handles the view intent.
    privacyIntent.setDataAndType(Uri.parse("https://www.isp.example/files/uslovi-koriscenja-wifi.pdf"), (String)null);
    // The viewer activity is not kept in the back stack once the user leaves it.
    privacyIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    this.startActivity(privacyIntent);
  }
  
  @Override
  @SuppressLint({"InlinedApi"})
  protected void onActivityCancelled() {
    // The dialog's positive button dismisses it and opens the unknown-app-sources settings screen.
    CenterPopupDialog dialog = new CenterPopupDialog(this, null, Integer.valueOf(R.drawable.img_download), null, 
        this.getString(R.string.trans0344), this.getString(R.string.trans0019), null, true);
    dialog.setPositiveClickListener((v) -> {
      dialog.dismiss();
      // Request code 19 is the value onActivityResult checks to recognise the return from this
      // settings screen.
      startActivityForResult(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES"), 19);
    });
    dialog.show();
    dialog.setPositiveTextColor(null);
  }
  
  @Override
  protected void onActivityOk() {
    super.onActivityOk();
    UpdateManager.Companion.getInstance(this).installUpdate();
  }
  
  @Override
  protected void onPermission201Granted() {
    super.onPermission201Granted();
    UpdateManager.Companion.getInstance(this).retryDownload(this);
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The result code is ignored; the install permission is checked again instead. Before API 26
    // (O) canRequestPackageInstalls does not exist and the permission counts as granted. If the
    // permission is still denied, nothing happens.
    if (19 == requestCode) {
      boolean canRequestPackageInstalls;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        canRequestPackageInstalls = this.getPackageManager().canRequestPackageInstalls();
      } else {
        canRequestPackageInstalls = true;
      }

      if (canRequestPackageInstalls) {
        UpdateManager.Companion.getInstance(this).installUpdate();
      }
    }
  
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_about);
    this.versionText = (TextView)this.findViewById(R.id.text_verison);
    this.copyrightText = (TextView)this.findViewById(R.id.text_copyright);
    TextView versionView = this.versionText;
    Intrinsics.checkNotNull(versionView);
    StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
    String versionFormat = this.getString(R.string.format_current_version);
    Intrinsics.checkNotNullExpressionValue(versionFormat, "getString(R.string.format_current_version)");
    Object[] versionArgs = new Object[]{"1.2.0"};
    // Arrays.copyOf passes the arguments as varargs; with a format of "v%s" the text would be
    // "v1.2.0".
    String formatted = String.format(versionFormat, Arrays.copyOf(versionArgs, versionArgs.length));
    Intrinsics.checkNotNullExpressionValue(formatted, "java.lang.String.format(format, *args)");
    versionView.setText(formatted);
    if (this.copyrightText != null) {
      TextView copyrightView = this.copyrightText;
      String copyrightFormat = this.getString(R.string.trans0276);
      Intrinsics.checkNotNullExpressionValue(copyrightFormat, "getString(R.string.trans0276)");
      Object[] copyrightArgs = new Object[]{Calendar.getInstance().get(1)};
      formatted = String.format(copyrightFormat, Arrays.copyOf(copyrightArgs, copyrightArgs.length));
      Intrinsics.checkNotNullExpressionValue(formatted, "java.lang.String.format(format, *args)");
      copyrightView.setText(formatted);
    }

    // The update row runs a check with false as the second argument, and the privacy row opens the
    // document.
    this.findViewById(R.id.layout_version_update).setOnClickListener((View.OnClickListener) (v) -> {

      checkUpdate();
    });

    findViewById(R.id.layout_privacy_policy).setOnClickListener((View.OnClickListener) (v) -> {

      openPrivacyPolicy();
    });

  }

}
