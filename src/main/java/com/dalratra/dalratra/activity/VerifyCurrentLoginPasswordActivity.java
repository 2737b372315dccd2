/*
 * Asks the user for the current login password, checks it with the server and, on success, hands
 * it to SetNewLoginPasswordActivity. onCreate binds the password field, eye icon and Done button,
 * starts Done disabled and keeps it enabled only while the field holds text. Tapping the eye
 * switches the field between hidden and visible input, and the icon's selected state records which
 * one is active. Tapping Done shows a loading popup and calls userPasswordCheck, and cleanup
 * dismisses the popup. An OK result from the next screen under request code 10 closes this one
 * too.
 */
package com.dalratra.dalratra.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.laki.wifi.R;
import com.dalratra.dalratra.listener.FocusHighlighter;
import com.dalratra.dalratra.listener.RegexTextWatcher;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.Server;

import kotlin.jvm.internal.Intrinsics;
import org.apache.commons.lang3.StringUtils;

public final class VerifyCurrentLoginPasswordActivity extends TitleBarActivity {
  private EditText passwordEdit;

  private ImageView eyeImage;

  private TextView doneButton;

  /**
   * The eye's selected flag is the only record of visibility: selected means the text is shown.
   * Each call flips the flag and sets the matching input type.
   */
  private final void togglePasswordVisibility() {
    ImageView imageView = this.eyeImage;
    if (imageView != null) {
      if (imageView.isSelected()) {
        ImageView imageView2 = this.eyeImage;
        if (imageView2 != null) {
          imageView2.setSelected(false);
          EditText editText = this.passwordEdit;
          if (editText != null) {
            // hidden password input
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            EditText editText2 = this.passwordEdit;
            if (editText2 != null) {
              editText2.setTypeface(Typeface.DEFAULT);
              try {
                EditText editText3 = this.passwordEdit;
                if (editText3 != null) {
                  // Puts the caret at the end of the text, e.g. at 8 for an 8-character password,
                  // so typing continues where it left off. An exception here is printed, and the
                  // eye keeps its new selected state.
                  editText3.setSelection(editText3.getText()
                      .toString()
                      .length());
                  return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
                throw null;
              }
              catch (Exception its) {
                its.printStackTrace();
                return;
              }
            }
            Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
            throw null;
          }
          Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
          throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mEyeImageView");
        throw null;
      }
      // The eye is not selected yet, so this branch shows the text and marks the eye selected.
      ImageView imageView3 = this.eyeImage;
      if (imageView3 != null) {
        imageView3.setSelected(true);
        EditText editText4 = this.passwordEdit;
        if (editText4 != null) {
          // visible password input
          editText4.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
          EditText editText5 = this.passwordEdit;
          if (editText5 != null) {
            editText5.setTypeface(Typeface.DEFAULT);
            try {
              EditText editText6 = this.passwordEdit;
              if (editText6 != null) {
                editText6.setSelection(editText6.getText()
                    .toString()
                    .length());
                return;
              }
              Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
              throw null;
            }
            catch (Exception its) {
              its.printStackTrace();
              return;
            }
          }
          Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
          throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
        throw null;
      }
      Intrinsics.throwUninitializedPropertyAccessException("mEyeImageView");
      throw null;
    }
    Intrinsics.throwUninitializedPropertyAccessException("mEyeImageView");
    throw null;
  }

  private static final void onEyeClick(VerifyCurrentLoginPasswordActivity this$0, View v) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    this$0.togglePasswordVisibility();
  }

  private static final void onDoneClick(VerifyCurrentLoginPasswordActivity this$0, View v) {
    Intrinsics.checkNotNullParameter(this$0, "this$0");
    this$0.verifyCurrentPassword();
  }

  /**
   * Passes the password just checked as extraPassword, under request code 10, which
   * onActivityResult watches for.
   */
  private final void openSetNewPassword() {
    Intent intent = new Intent(this, SetNewLoginPasswordActivity.class);
    EditText editText = this.passwordEdit;
    if (editText != null) {
      intent.putExtra("extraPassword", editText.getText().toString());
      this.startActivityForResult(intent, 10);
      return;
    }
    Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
    throw null;
  }

  /**
   * Sends the field's text as typed to userPasswordCheck. Only onSuccess moves on to the next
   * screen; there is no failure override here, so a failure goes to DefaultAuthVolleyListener's
   * own handling, and cleanup dismisses the popup.
   */
  public final void verifyCurrentPassword() {
    ImageView imageView = this.eyeImage;
    if (imageView != null) {
      // The loading popup is anchored on the eye icon.
      this.showLoadingPopup(imageView);
      Server server = Server.Companion.getInstance();
      EditText editText = this.passwordEdit;
      if (editText != null) {
        server.userPasswordCheck(editText.getText().toString(),
            new DefaultAuthVolleyListener<String>(this) {
              @Override
              public void onSuccess(String response) {
                Intrinsics.checkNotNullParameter(response, "response");
                // The response body is not read; reaching onSuccess is what opens the next screen.
                VerifyCurrentLoginPasswordActivity.this.openSetNewPassword();
              }

              @Override // com.dalratra.dalratra.net.DefaultAuthVolleyListener
              public void cleanup() {
                super.cleanup();
                VerifyCurrentLoginPasswordActivity.this.dismissPopup();
              }
            });
        return;
      }
      Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
      throw null;
    }
    Intrinsics.throwUninitializedPropertyAccessException("mEyeImageView");
    throw null;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Closes this screen once the new-password flow finishes with OK, so the user does not return
    // to the check step.
    if (Activity.RESULT_OK == resultCode && requestCode == 10) {
      this.finish();
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dalratra_acitivity_verify_current_login_password);

    View eyeImageView = this.findViewById(R.id.image_eye);
    Intrinsics.checkNotNullExpressionValue(eyeImageView, "findViewById(R.id.image_eye)");
    this.eyeImage = (ImageView)eyeImageView;
    View passwordEditText = this.findViewById(R.id.edit_text_password);
    Intrinsics.checkNotNullExpressionValue(passwordEditText, "findViewById(R.id.edit_text_password)");
    this.passwordEdit = (EditText)passwordEditText;
    View doneButton = this.findViewById(R.id.button_done);
    Intrinsics.checkNotNullExpressionValue(doneButton, "findViewById(R.id.button_done)");
    this.doneButton = (TextView)doneButton;
    View line = this.findViewById(R.id.divider_password);
    EditText editText = this.passwordEdit;
    if (editText != null) {
      Intrinsics.checkNotNullExpressionValue(line, "line");
      // FocusHighlighter is given the divider view under the field.
      editText.setOnFocusChangeListener(new FocusHighlighter(line));
      ImageView imageView = this.eyeImage;
      if (imageView != null) {
        imageView.setOnClickListener(v -> onEyeClick(this, v));
        TextView textView = this.doneButton;
        if (textView != null) {
          textView.setOnClickListener(v -> onDoneClick(this, v));
          EditText editText2 = this.passwordEdit;
          if (editText2 != null) {
            editText2.addTextChangedListener(new TextWatcher(){
              public void afterTextChanged(Editable s) {
              }

              public void beforeTextChanged(CharSequence s, int start, int count, int after) {
              }

              public void onTextChanged(CharSequence s, int start, int before, int count) {
                TextView textView = VerifyCurrentLoginPasswordActivity.this.doneButton;
                if (textView != null) {
                  EditText editText = VerifyCurrentLoginPasswordActivity.this.passwordEdit;
                  if (editText != null) {
                    // Runs on every edit, so Done follows the current text through StringUtils.isEmpty.
                    textView.setEnabled(!StringUtils.isEmpty(editText.getText()
                        .toString()));
                  }
                  else {
                    Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
                    throw null;
                  }
                }
                else {
                  Intrinsics.throwUninitializedPropertyAccessException("mDoneBtn");
                  throw null;
                }
              }
            });
            TextView textView2 = this.doneButton;
            if (textView2 != null) {
              // Starts disabled because the field is empty at creation; the watcher above enables
              // it once text appears, e.g. after one character is typed.
              textView2.setEnabled(false);
              EditText editText3 = this.passwordEdit;
              if (editText3 != null) {
                // A second watcher on the same field; RegexTextWatcher is given the field itself.
                editText3.addTextChangedListener(new RegexTextWatcher(editText3));
                EditText editText4 = this.passwordEdit;
                if (editText4 != null) {
                  // The default typeface here matches the one the toggle sets for both modes, so
                  // the font does not change on the first tap.
                  editText4.setTypeface(Typeface.DEFAULT);
                  return;
                }
                Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
                throw null;
              }
              Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
              throw null;
            }
            Intrinsics.throwUninitializedPropertyAccessException("mDoneBtn");
            throw null;
          }
          Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
          throw null;
        }
        Intrinsics.throwUninitializedPropertyAccessException("mDoneBtn");
        throw null;
      }
      Intrinsics.throwUninitializedPropertyAccessException("mEyeImageView");
      throw null;
    }
    Intrinsics.throwUninitializedPropertyAccessException("mPasswordEditText");
    throw null;
  }

}
