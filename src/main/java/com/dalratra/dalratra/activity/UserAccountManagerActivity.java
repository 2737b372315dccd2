/*
 * Shows which kind of account the current session uses and lets the user go on to change or delete
 * it. onCreate binds four views, wires the update link and then runs updateAccountViews, which
 * reads the AccountManager session and fills the icon, description, identifier and update link
 * according to the session type. The update link opens UpdateUserAccountActivity with the shown
 * text under request code 40. The title bar's right action opens DeleteUserAccountActivity under
 * request code 39. Only an OK result for request 40 closes this screen.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.laki.wifi.R;
import com.dalratra.dalratra.store.AccountManager;
import com.dalratra.dalratra.store.AccountStore;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class UserAccountManagerActivity extends TitleBarActivity {
  /**
   * Icon for the account type; only updateAccountViews sets it.
   */
  private ImageView accountTypeImage;

  private TextView descriptionText;

  /**
   * Holds the identifier shown for the account: phone number, email or nickname.
   * onUpdatePhoneClick passes this text on, so it must be filled before the link is tapped.
   */
  private TextView accountInfoText;

  /**
   * Link to change the phone number or email; it is hidden for facebook and google accounts.
   */
  private TextView updateText;

  /**
   * Picks the views' content by session type, and each branch sets the image, description, update
   * link and identifier, then returns. A null type, or one outside the four listed cases, changes
   * nothing, so the views keep their layout contents. If any view field is still null, the branch
   * throws with that field's named message.
   */
  private final void updateAccountViews() {
    AccountStore instance = AccountManager.Companion.getAccountSession();
    String type = instance.getType();
    CharSequence charSequence = null;
    if (type != null) {
      switch (type) {
        // Phone accounts show the update link with its own label and use the number as the
        // identifier.
        case "mobile_password": {
          ImageView imageView = this.accountTypeImage;
          if (imageView != null) {
            imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_mobile));
            TextView textView = this.descriptionText;
            if (textView != null) {
              textView.setText(getText(R.string.trans0705));
              TextView textView2 = this.updateText;
              if (textView2 != null) {
                textView2.setText(getString(R.string.trans0819));
                TextView textView3 = this.updateText;
                if (textView3 != null) {
                  textView3.setVisibility(View.VISIBLE);
                  TextView textView4 = this.accountInfoText;
                  if (textView4 != null) {
                    String mobile = instance.getMobile();
                    // When the stored number contains "-", show only the part after it
                    Boolean r = mobile != null ? StringsKt.contains(mobile,"-",false) : null;
                    if (Intrinsics.areEqual(r, true)) {
                      String mobile2 = instance.getMobile();
                      Intrinsics.checkNotNull(mobile2);
                      // Takes the second piece of the split, e.g. "12-345" gives "345"; the
                      // contains check above ensures there are at least two pieces, so get(1) is
                      // in range.
                      charSequence = StringsKt.split(mobile2, new String[]{"-"},false, 0).get(1);
                    } else {
                      // When there is no dash, or no number at all, the stored value is shown as
                      // it is, null included.
                      charSequence = instance.getMobile();
                    }
                    textView4.setText(charSequence);
                    return;
                  }
                  Intrinsics.throwUninitializedPropertyAccessException("mAccountInfoTextView");
                  throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mUpdateTextView");
                throw null;
              }
              Intrinsics.throwUninitializedPropertyAccessException("mUpdateTextView");
              throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("mDescriptionTextView");
            throw null;
          }
          Intrinsics.throwUninitializedPropertyAccessException("mAccountTypeImageView");
          throw null;
        }
        // Social logins hide the update link and show the nickname instead of a phone number or
        // email.
        case "facebook": {
          ImageView imageView2 = this.accountTypeImage;
          if (imageView2 != null) {
            imageView2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_facebook));
            TextView textView5 = this.descriptionText;
            if (textView5 != null) {
              textView5.setText(getText(R.string.trans0706));
              TextView textView6 = this.updateText;
              if (textView6 != null) {
                textView6.setVisibility(View.GONE);
                TextView textView7 = this.accountInfoText;
                if (textView7 != null) {
                  textView7.setText(instance.getNick());
                  return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mAccountInfoTextView");
                throw null;
              }
              Intrinsics.throwUninitializedPropertyAccessException("mUpdateTextView");
              throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("mDescriptionTextView");
            throw null;
          }
          Intrinsics.throwUninitializedPropertyAccessException("mAccountTypeImageView");
          throw null;
        }
        // Email accounts show the link with the email label and use the email itself as the
        // identifier.
        case "email_password": {
          ImageView imageView3 = this.accountTypeImage;
          if (imageView3 != null) {
            imageView3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_email));
            TextView textView8 = this.descriptionText;
            if (textView8 != null) {
              textView8.setText(getText(R.string.trans0839));
              TextView textView9 = this.updateText;
              if (textView9 != null) {
                textView9.setVisibility(View.VISIBLE);
                TextView textView10 = this.updateText;
                if (textView10 != null) {
                  textView10.setText(getString(R.string.trans0820));
                  TextView textView11 = this.accountInfoText;
                  if (textView11 != null) {
                    textView11.setText(instance.getEmail());
                    return;
                  }
                  Intrinsics.throwUninitializedPropertyAccessException("mAccountInfoTextView");
                  throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mUpdateTextView");
                throw null;
              }
              Intrinsics.throwUninitializedPropertyAccessException("mUpdateTextView");
              throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("mDescriptionTextView");
            throw null;
          }
          Intrinsics.throwUninitializedPropertyAccessException("mAccountTypeImageView");
          throw null;
        }
        case "google": {
          ImageView imageView4 = this.accountTypeImage;
          if (imageView4 != null) {
            imageView4.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_google));
            TextView textView12 = this.descriptionText;
            if (textView12 != null) {
              textView12.setText(getText(R.string.trans0707));
              TextView textView13 = this.updateText;
              if (textView13 != null) {
                textView13.setVisibility(View.GONE);
                TextView textView14 = this.accountInfoText;
                if (textView14 != null) {
                  textView14.setText(instance.getNick());
                  return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mAccountInfoTextView");
                throw null;
              }
              Intrinsics.throwUninitializedPropertyAccessException("mUpdateTextView");
              throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("mDescriptionTextView");
            throw null;
          }
          Intrinsics.throwUninitializedPropertyAccessException("mAccountTypeImageView");
          throw null;
        }
      }
    }
  }

  /**
   * Passes the text now on screen, so for a phone account it is the part after any dash rather
   * than the raw stored value. Request code 40 is the one that onActivityResult reacts to.
   */
  private static final void onUpdatePhoneClick(UserAccountManagerActivity this$0, View v) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    Intent intent = new Intent(this$0, UpdateUserAccountActivity.class);
    TextView textView = this$0.accountInfoText;
    if (textView != null) {
      intent.putExtra("extraPhoneNumber", textView.getText().toString());
      this$0.startActivityForResult(intent, 40);
      return;
    }
    Intrinsics.throwUninitializedPropertyAccessException("mAccountInfoTextView");
    throw null;
  }

  /**
   * The right title bar action, labelled in onCreate, starts the delete flow under request code
   * 39.
   */
  @Override
  protected void onRightClick() {
    Intent intent = new Intent(this, DeleteUserAccountActivity.class);
    this.startActivityForResult(intent, 39);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful return from the update screen (40) closes this activity; a result for 39,
    // or a cancel, leaves it open.
    if (Activity.RESULT_OK == resultCode && requestCode == 40) {
      this.finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_user_account_manager);
    // Text for the right title bar action that onRightClick handles.
    this.setRightText(this.getText(R.string.trans0708).toString());
    View findViewById = this.findViewById(R.id.image_account_type);
    Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(R.id.image_account_type)");
    this.accountTypeImage = (ImageView)findViewById;
    View findViewById2 = this.findViewById(R.id.text_account_description);
    Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(R.id.text_account_description)");
    this.descriptionText = (TextView)findViewById2;
    View findViewById3 = this.findViewById(R.id.text_account_info);
    Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(R.id.text_account_info)");
    this.accountInfoText = (TextView)findViewById3;
    View findViewById4 = this.findViewById(R.id.text_update_phone_number);
    Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(R.id.text_update_phone_number)");
    this.updateText = (TextView)findViewById4;
    ((TextView)this.findViewById(R.id.text_update_phone_number)).setOnClickListener(v -> onUpdatePhoneClick(this, v));
    // Must run after all four fields are assigned, because it throws on any that is null.
    this.updateAccountViews();
  }

}
