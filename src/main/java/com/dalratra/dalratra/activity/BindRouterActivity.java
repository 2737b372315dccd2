/*
 * Lets the user bind a router, received as an intent parcel, by entering its admin password. The
 * bind button stays disabled until the field is non-empty, and tapping it sends the router JSON
 * and password through meshGatewayBind. On success it starts loginRouter with the same password
 * and stores the encrypted password under the router's serial number. The login listener's cleanup
 * clears bindRequest, calls clear on the UtilsManager instance and opens the home screen with
 * RESULT_OK, without checking the login result. onPause cancels a pending bind.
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

import com.android.volley.Request;

import com.laki.wifi.R;
import com.dalratra.dalratra.listener.FocusHighlighter;
import com.dalratra.dalratra.listener.RegexTextWatcher;
import com.dalratra.dalratra.prefs.UtilsManager;
import com.dalratra.dalratra.util.AesCipher;
import com.dalratra.dalratra.util.NetworkUtils2;
import com.dalratra.dalratra.util.PrefsStore;
import com.dalratra.dalratra.model.GsonUtils;
import com.dalratra.dalratra.model.response.MeshGatewayBindResponse;
import com.dalratra.dalratra.model.response.Router;
import com.dalratra.dalratra.net.DefaultAuthVolleyListener;
import com.dalratra.dalratra.net.DefaultVolleyListener;
import com.dalratra.dalratra.net.ErrorPrompt;
import com.dalratra.dalratra.net.RouterGsonObjectRequest;
import com.dalratra.dalratra.net.Server;

import org.apache.commons.lang3.StringUtils;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

public final class BindRouterActivity extends TitleBarActivity {
    private TextView bindButton;
    /**
     * Set when the bind call starts. loginRouter's success branch reads it, and login cleanup or
     * onPause sets it to null.
     */
    private Request<?> bindRequest;
    private TextView routerNameText;
    private RouterGsonObjectRequest<?> loginRequest;
    private EditText passwordInput;
    private ImageView passwordToggle;
    /**
     * Parcel from the "extraRouter" extra, or null when absent. With null, the bind JSON carries
     * only the password and nothing is stored after success.
     */
    private Router router;

    /**
     * The bind button is enabled only when StringUtils.isEmpty returns false for the current text. This runs on
     * every text change.
     */
    private final void updateBindButtonState() {
        TextView textView = this.bindButton;
        Intrinsics.checkNotNull(textView);
        EditText editText = this.passwordInput;
        Intrinsics.checkNotNull(editText);
        textView.setEnabled(!StringUtils.isEmpty(editText.getText().toString()));
    }

    /**
     * Produces {"router":{...},"password":"..."}. The router is serialized with Gson and reparsed
     * so it nests as an object, and its key is left out when router is null.
     */
    private final String buildBindJson() {
        JSONObject obj = new JSONObject();
        try {
            Router router = this.router;
            if (router != null) {
                String routerString = GsonUtils.INSTANCE.toJson(router);
                JSONObject routerJson = new JSONObject(routerString);
                obj.put("router", routerJson);
            }
            EditText editText = this.passwordInput;
            Intrinsics.checkNotNull(editText);
            obj.put("password", editText.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String it = obj.toString();
        Intrinsics.checkNotNullExpressionValue(it, "obj.toString()");
        return it;
    }

    private final void loadRouterFromIntent() {
        Router it;
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        // The field is assigned before the null check, so a missing extra leaves router null for
        // buildBindJson and the bind success handler.
        Router routerExtra = (Router) intent.getParcelableExtra("extraRouter");
        this.router = routerExtra;
        if (routerExtra == null || (it = this.router) == null) {
            return;
        }
        String sn = it.getSn();
        // Display name built from the last four characters of the serial number
        if (sn != null && sn.length() >= 4) {
            TextView nameView = this.routerNameText;
            Intrinsics.checkNotNull(nameView);
            // Example: serial "XY00A1B2" gives "A1B2", shown after the fixed prefix. A serial
            // shorter than four characters leaves the label's layout text in place.
            String tailSuffix = sn.substring(sn.length() - 4);
            Intrinsics.checkNotNullExpressionValue(tailSuffix, "(this as java.lang.String).substring(startIndex)");
            nameView.setText(Intrinsics.stringPlus("ACME-", tailSuffix));
        }
        TextView button = this.bindButton;
        Intrinsics.checkNotNull(button);
        // The button stays disabled until the text watcher sees input. The early returns above
        // skip this line and keep the layout's initial state.
        button.setEnabled(false);
    }

    private final void bindRouter() {
        EditText editText = this.passwordInput;
        Intrinsics.checkNotNull(editText);
        // Uses the same StringUtils.isEmpty check as the button state. No request is made when it returns true.
        if (StringUtils.isEmpty(editText.getText().toString())) {
            return;
        }
        showLoadingPopup(this.passwordInput);
        this.bindRequest = Server.Companion.getInstance().meshGatewayBind(buildBindJson(), new DefaultAuthVolleyListener<MeshGatewayBindResponse>(this, true) {
            @Override
            public void onSuccess(MeshGatewayBindResponse response) {
                Intrinsics.checkNotNullParameter(response, "response");
                // Login starts before the password is stored, and both read the same field text.
                BindRouterActivity.this.loginRouter();
                Router boundRouter = BindRouterActivity.this.router;
                if (boundRouter != null) {
                    // Store the encrypted admin password under the router's serial number
                    EditText input = BindRouterActivity.this.passwordInput;
                    Intrinsics.checkNotNull(input);
                    // The stored value is the encrypted text. sn must be non-null, otherwise
                    // checkNotNull throws after login has already started.
                    String encrypted = AesCipher.INSTANCE.encrypt(null, input.getText().toString());
                    String sn = boundRouter.getSn();
                    Intrinsics.checkNotNull(sn);
                    PrefsStore.INSTANCE.put(sn, encrypted);
                }
            }

            @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                Intrinsics.checkNotNullParameter(errorPrompt, "errorPrompt");
                // The parent handles the prompt. The popup opened in bindRouter is dismissed here
                // because this listener has no cleanup override.
                super.onFailure(errorPrompt);
                BindRouterActivity.this.dismissPopup();
            }
        });
    }

    private final void togglePasswordVisibility() {
        ImageView toggleView = this.passwordToggle;
        Intrinsics.checkNotNull(toggleView);
        // Selected means the password is shown as plain text. Each call flips the selected state
        // and sets the matching input type.
        if (toggleView.isSelected()) {
            ImageView toggle = this.passwordToggle;
            Intrinsics.checkNotNull(toggle);
            toggle.setSelected(false);
            EditText editText = this.passwordInput;
            Intrinsics.checkNotNull(editText);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            ImageView toggle = this.passwordToggle;
            Intrinsics.checkNotNull(toggle);
            toggle.setSelected(true);
            EditText editText = this.passwordInput;
            Intrinsics.checkNotNull(editText);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        EditText input = this.passwordInput;
        Intrinsics.checkNotNull(input);
        // Setting a password input type switches the EditText to a monospace typeface, so the
        // default face is restored after each change.
        input.setTypeface(Typeface.DEFAULT);
        try {
            EditText target = this.passwordInput;
            Intrinsics.checkNotNull(target);
            EditText source = this.passwordInput;
            Intrinsics.checkNotNull(source);
            // Changing the input type can move the cursor, so it is put back at the end of the
            // text. Any exception is only printed.
            target.setSelection(source.getText().toString().length());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static final void onPasswordToggleClick(BindRouterActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.togglePasswordVisibility();
    }

    private static final void onBindClick(BindRouterActivity this$0, View view) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        this$0.bindRouter();
    }

    private final void openHomeActivity() {
        Intent intent = new Intent(this, HomeActivity.class);
        // NetworkUtils2 sets the intent flags before the start.
        NetworkUtils2.INSTANCE.setNewTaskFlags(intent);
        startActivity(intent);
        // It is set before finish so the caller receives it.
        setResult(Activity.RESULT_OK);
        finish();
    }

    public final void loginRouter() {
        showLoadingPopup(this.passwordInput);
        EditText editText = this.passwordInput;
        Intrinsics.checkNotNull(editText);
        // Sends the same password typed for the bind. The request object is kept so the success
        // branch can call setSession on it.
        this.loginRequest = (RouterGsonObjectRequest<?>) Server.Companion.getInstance().routerLogin(true, editText.getText().toString(), new DefaultVolleyListener<String>(this, true) {
            @Override
            public void onSuccess(String response) {
                Intrinsics.checkNotNullParameter(response, "response");
                // setSession runs only while bindRequest is still set. After onPause has cleared
                // it, a successful login skips this step.
                if (BindRouterActivity.this.bindRequest != null) {
                    RouterGsonObjectRequest<?> request = BindRouterActivity.this.loginRequest;
                    Intrinsics.checkNotNull(request);
                    request.setSession(BindRouterActivity.this);
                }
            }

            @Override
            public void onFailure(ErrorPrompt errorPrompt) {
                // A login failure shows nothing here, and cleanup still runs the navigation below.
                Intrinsics.checkNotNullParameter(errorPrompt, "errorPrompt");
            }

            @Override
            public void cleanup() {
                // The navigation to home is here rather than in onSuccess, so it does not depend
                // on the login result.
                super.cleanup();
                BindRouterActivity.this.bindRequest = null;
                BindRouterActivity.this.dismissPopup();
                UtilsManager.Companion.getInstance(BindRouterActivity.this).clear();
                BindRouterActivity.this.openHomeActivity();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dalratra_activity_bind_router);
        setTitleText(getText(R.string.trans0267));
        this.passwordInput = (EditText) findViewById(R.id.edit_text_admin_password);
        this.passwordToggle = (ImageView) findViewById(R.id.image_password);
        this.routerNameText = (TextView) findViewById(R.id.textview_connect_dalratra);
        this.bindButton = (TextView) findViewById(R.id.text_bind);
        EditText editText = this.passwordInput;
        // Each text change rechecks whether the bind button is enabled.
        if (editText != null) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    BindRouterActivity.this.updateBindButtonState();
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }
        View line = findViewById(R.id.line);
        EditText focusInput = this.passwordInput;
        if (focusInput != null) {
            Intrinsics.checkNotNullExpressionValue(line, "line");
            // FocusHighlighter receives the divider view found just above.
            focusInput.setOnFocusChangeListener(new FocusHighlighter(line));
        }
        ImageView imageView = this.passwordToggle;
        if (imageView != null) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clicked) {
                    BindRouterActivity.onPasswordToggleClick(BindRouterActivity.this, clicked);
                }
            });
        }
        TextView textView = this.bindButton;
        if (textView != null) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View clicked) {
                    BindRouterActivity.onBindClick(BindRouterActivity.this, clicked);
                }
            });
        }
        EditText watchedInput = this.passwordInput;
        Intrinsics.checkNotNull(watchedInput);
        EditText filteredInput = this.passwordInput;
        Intrinsics.checkNotNull(filteredInput);
        // A second watcher, the RegexTextWatcher, is added to the same field after the one above.
        watchedInput.addTextChangedListener(new RegexTextWatcher(filteredInput));
        EditText typefaceInput = this.passwordInput;
        Intrinsics.checkNotNull(typefaceInput);
        // This matches the typeface reset in togglePasswordVisibility, so the field starts with
        // the default face.
        typefaceInput.setTypeface(Typeface.DEFAULT);
        // Runs last because it writes the router label and the button state, and those views must
        // already be found.
        loadRouterFromIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending bind and clears the field, so its success handler does not start login
        // or store the password.
        if (this.bindRequest != null) {
            Request<?> request = this.bindRequest;
            Intrinsics.checkNotNull(request);
            request.cancel();
            this.bindRequest = null;
        }
    }
}
