/*
 * Drives the phone-verification screen: it shows the four-digit code entry, a countdown for the
 * current delivery method, and buttons to resend the code by another method. A
 * VerificationViewModel is stored as JSON in the arguments and cached in a field. It feeds
 * handleNewViewModel, which redraws the views and starts a countdown in which countdownRunnable
 * reruns updateProgress every 100 ms until the timeout hides the progress views. Typing a fourth
 * character sends the code, and a token in the reply is saved to the account before the next
 * screen is pushed. A resend reply replaces the model through handleNewViewModel, which restarts
 * the countdown.
 */
package com.valterio.pext;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.common.collect.ImmutableMap;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.valterio.pext.model.JsonModelException;
import com.valterio.pext.model.JsonUtil;
import com.valterio.pext.model.VerificationViewModel;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VerificationFragment extends Fragment implements ActionBarViewModel.Provider, InputViewModel.Provider {
  private static final String COUNTRY_CODE = "country_code";
  private static final String NATIONAL_NUMBER = "national_number";
  private static final String VIEW_MODEL = "view_model";

  /**
   * Maps the model's current_method to the headline; "error" and "choose" share one string that
   * takes the display number as a format argument.
   */
  private static final Map<String, Integer> mainMessageMap = ImmutableMap.<String, Integer>builder()
      .put("sms", R.string.we_just_sent_you_an_sms)
      .put("call", R.string.we_are_calling_you)
      .put("whatsapp", R.string.we_just_sent_you_a_whatsapp_message)
      .put("error", R.string.please_select_a_verification_method)
      .put("choose", R.string.please_select_a_verification_method)
      .build();
  /**
   * Only the three delivery methods have a waiting text; a method missing here is one whose
   * progress views get hidden anyway.
   */
  private static final Map<String, Integer> waitingMessageMap = ImmutableMap.<String, Integer>builder()
      .put("sms", R.string.waiting_for_sms)
      .put("call", R.string.waiting_for_call)
      .put("whatsapp", R.string.waiting_for_whatsapp_message)
      .build();

  private TextView digit1;
  private TextView digit2;
  private TextView digit3;
  private TextView digit4;
  private EditText editText;
  private TextView messageLabel;
  private TextView waitingLabel;
  private TextView timeLabel;
  private ProgressBar progressBar;
  private TextView timeoutDescription;
  private TextView errorLabel;
  private Button button1;
  private Button button2;
  private Button button3;
  private ViewGroup buttonContainer;

  private String errorLabelString;

  /**
   * Posts countdownRunnable; handleNewViewModel removes pending posts first so only one countdown
   * chain runs at a time.
   */
  private Handler handler = new Handler();
  /**
   * Wall-clock milliseconds when the current countdown began; elapsed time is measured from it, so
   * time spent detached still counts.
   */
  private long progressStart;
  /**
   * Set when a request starts and dismissed by that request's listeners, but only while the
   * fragment is attached.
   */
  private Dialog progressDialog;
  /**
   * Set when a tick finds the fragment detached; that tick posts nothing further, and onResume
   * restarts the chain.
   */
  private boolean updateProgressOnResume;
  private Runnable countdownRunnable = new Runnable() {
    @Override public void run() {
      updateProgress();
    }
  };

  /**
   * The model travels as a JSON string in the arguments bundle, so it can be rebuilt when the
   * system recreates the fragment; a model that cannot be serialized fails here with a
   * RuntimeException.
   */
  public static VerificationFragment create(
      String countryCode,
      String nationalNumber,
      VerificationViewModel viewModel) {
    Bundle args = new Bundle();
    args.putString(COUNTRY_CODE, countryCode);
    args.putString(NATIONAL_NUMBER, nationalNumber);
    try {
      JSONObject json = JsonUtil.createJSONObjectFromModel(viewModel);
      args.putString(VIEW_MODEL, json.toString());
    } catch (JsonModelException e) {
      throw new RuntimeException(e);
    }

    VerificationFragment fragment = new VerificationFragment();
    fragment.setArguments(args);
    return fragment;
  }

  private VerificationViewModel verificationViewModel;

  /**
   * Parses the arguments' JSON on first use and caches it; later calls, including after
   * setViewModel stores a resend reply, return the field.
   */
  private VerificationViewModel viewModel() {
    if (verificationViewModel == null) {
      try {
        JSONObject json = new JSONObject(getArguments().getString(VIEW_MODEL));
        verificationViewModel = JsonUtil.createModelFromJsonObject(
            VerificationViewModel.class,
            json);
      } catch (JsonModelException | JSONException e) {
        throw new RuntimeException(e);
      }
    }

    return verificationViewModel;
  }

  private void setViewModel(VerificationViewModel viewModel) {
    verificationViewModel = viewModel;
  }

  private String countryCode() {
    return getArguments().getString(COUNTRY_CODE);
  }

  private String nationalNumber() {
    return getArguments().getString(NATIONAL_NUMBER);
  }

  /**
   * Every view field is bound before handleNewViewModel runs, since it and the text watcher write
   * to them.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.verification, container, false);
    v.setBackgroundColor(getResources().getColor(R.color.pext_gray_background_color));
    // Tapping the digit boxes raises the keyboard for the hidden-style EditText that actually
    // holds the code.
    v.findViewById(R.id.digitsLayout).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View view) {
        showSoftKeyboard();
      }
    });
    digit1 = (TextView) v.findViewById(R.id.digit1);
    digit2 = (TextView) v.findViewById(R.id.digit2);
    digit3 = (TextView) v.findViewById(R.id.digit3);
    digit4 = (TextView) v.findViewById(R.id.digit4);
    editText = (EditText) v.findViewById(R.id.edit_text);
    messageLabel = (TextView) v.findViewById(R.id.messageLabel);
    waitingLabel = (TextView) v.findViewById(R.id.waitingLabel);
    timeLabel = (TextView) v.findViewById(R.id.timeLabel);
    progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
    timeoutDescription = (TextView) v.findViewById(R.id.timeoutDescription);
    errorLabel = (TextView) v.findViewById(R.id.errorLabel);
    button1 = (Button) v.findViewById(R.id.button1);
    button2 = (Button) v.findViewById(R.id.button2);
    button3 = (Button) v.findViewById(R.id.button3);
    buttonContainer = (ViewGroup) v.findViewById(R.id.buttonContainer);

    editText.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
      }

      @Override public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
      }

      // Each edit redraws the four digit boxes and may send the code.
      @Override public void afterTextChanged(Editable editable) {
        verificationCodeChanged();
      }
    });
    handleNewViewModel(viewModel());
    return v;
  }

  private void handleNewViewModel(VerificationViewModel viewModel) {
    // Without removing the pending tick, a resend would leave the old chain running beside the new
    // one, updating twice as often.
    handler.removeCallbacks(countdownRunnable);
    setViewModel(viewModel);
    updateViewsWithViewModel(viewModel);
    boolean hideProgressViews = shouldHideProgressForViewModel(viewModel);
    setProgressViewsHidden(hideProgressViews);
    if (!hideProgressViews) {
      startCountdownWithTimeout(viewModel.timeout);
    }
  }

  private void updateViewsWithViewModel(VerificationViewModel viewModel) {
    // current_method must be a key of mainMessageMap, since the looked-up Integer is unboxed to
    // int.
    int mainMessageResId = mainMessageMap.get(viewModel.current_method);
    String mainMessage;
    if (mainMessageResId == R.string.please_select_a_verification_method) {
      mainMessage = String.format(getActivity().getString(mainMessageResId), viewModel.display_number);
    } else {
      mainMessage = getActivity().getString(mainMessageResId);
    }
    messageLabel.setText(mainMessage);
    // With no resend options this text replaces the mapped headline.
    if (viewModel.resend_options.size() == 0) {
      messageLabel.setText(R.string.no_verification_options_available);
    }
    // Clearing the text also fires the text watcher, so the digit boxes return to "-".
    editText.setText("");
    verificationCodeChanged();
    progressBar.setVisibility(View.VISIBLE);
    progressBar.setProgress(0);
    waitingLabel.setVisibility(View.VISIBLE);
    // "choose" and "error" have no waiting message; their progress views get hidden
    Integer waitingMessageResId = waitingMessageMap.get(viewModel.current_method);
    if (waitingMessageResId != null) {
      waitingLabel.setText(waitingMessageResId);
    }
    errorLabel.setText(R.string.choose_a_verification_method);
    // The "choose a method" prompt is made transparent when there are no buttons to choose from.
    errorLabel.setAlpha(viewModel.resend_options.size() > 0 ? 1.f : 0.f);
    // Shows the full timeout before the first tick, e.g. 90 gives "01:30".
    timeLabel.setText(stringFromTimeInterval(viewModel.timeout));

    // At most three options get buttons; any method other than "sms" or "call" is titled WhatsApp.
    Button[] buttons = {button1, button2, button3};
    for (int i = 0; i < buttons.length; i++) {
      Button button = buttons[i];
      if (i < viewModel.resend_options.size()) {
        button.setVisibility(View.VISIBLE);
        // Declared final so each click listener captures its own method.
        final String method = viewModel.resend_options.get(i);
        String buttonTitle;
        if (method.equals("sms")) {
          buttonTitle = getActivity().getString(R.string.sms);
        } else if (method.equals("call")) {
          buttonTitle = getActivity().getString(R.string.call);
        } else {
          buttonTitle = "WhatsApp";
        }
        button.setText(buttonTitle);
        button.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View view) {
            resendWithMethod(method);
          }
        });
      } else {
        button.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Formats seconds as mm:ss with hours dropped, e.g. 125 gives "02:05" and 3725 also gives
   * "02:05".
   */
  private String stringFromTimeInterval(int timeInterval) {
    int seconds = timeInterval % 60;
    int minutes = (timeInterval / 60) % 60;
    return String.format("%02d:%02d", minutes, seconds);
  }

  /**
   * "choose" and "error" have no delivery under way, so they show the method buttons instead of a
   * countdown.
   */
  private boolean shouldHideProgressForViewModel(VerificationViewModel viewModel) {
    return viewModel.current_method.equals("choose") ||
        viewModel.current_method.equals("error");
  }

  /**
   * The progress views and the error label with its buttons are always shown as opposites.
   */
  private void setProgressViewsHidden(boolean hidden) {
    int progressViewVisibility = hidden ? View.GONE : View.VISIBLE;
    waitingLabel.setVisibility(progressViewVisibility);
    progressBar.setVisibility(progressViewVisibility);
    timeLabel.setVisibility(progressViewVisibility);
    timeoutDescription.setVisibility(progressViewVisibility);

    int errorViewVisibility = hidden ? View.VISIBLE : View.GONE;
    errorLabel.setVisibility(errorViewVisibility);
    buttonContainer.setVisibility(errorViewVisibility);
  }

  private void startCountdownWithTimeout(int timeout) {
    progressStart = System.currentTimeMillis();
    // The first tick comes after 100 ms; the timeout argument is not read here, since
    // updateProgress takes it from the model.
    handler.postDelayed(countdownRunnable, 100);
  }

  /**
   * Each tick compares elapsed whole seconds with the model's timeout; e.g. timeout 60 and 15 s
   * elapsed gives ratio 0.25, progress 25, and 45 s left shown as "00:45". At 100 or more the
   * chain stops and the method buttons appear with a new prompt.
   */
  private void updateProgress() {
    if (getActivity() == null) {
      // Posts nothing while detached; onResume picks up from the same progressStart.
      updateProgressOnResume = true;
    } else {
      long timeSinceStart = (System.currentTimeMillis() - progressStart) / 1000;
      float progressRatio = (float) timeSinceStart / ((float) viewModel().timeout);
      int progress = (int) (progressRatio * 100);
      if (progress >= 100) {
        if (errorLabel != null) {
          if (getActivity() == null) {
            Crashlytics.logException(new IllegalStateException());
          }
          errorLabel.setText(R.string.error_select_new_verification_method);
        } else {
          Crashlytics.logException(new IllegalStateException());
        }
        // No further post on this branch, so the countdown ends here.
        setProgressViewsHidden(true);
      } else {
        progressBar.setProgress(progress);
        long timeLeft = viewModel().timeout - timeSinceStart;
        timeLabel.setText(stringFromTimeInterval((int) timeLeft));
        handler.postDelayed(countdownRunnable, 100);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Cleared before updateProgress so a tick that finds the fragment detached again can set it
    // anew.
    if (updateProgressOnResume) {
      updateProgressOnResume = false;
      updateProgress();
    }
  }

  /**
   * Builds the title from the argument digits in libphonenumber's international format;
   * non-numeric arguments make parseInt or parseLong throw NumberFormatException.
   */
  @Override public ActionBarViewModel getActionBarViewModel() {
    String countryCode = getArguments().getString("country_code");
    String nationalNumber = getArguments().getString("national_number");
    Phonenumber.PhoneNumber number = new Phonenumber.PhoneNumber();
    number.setCountryCode(Integer.parseInt(countryCode));
    number.setNationalNumber(Long.parseLong(nationalNumber));
    PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();
    String title = phoneNumberUtil.format(number, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
    return new ActionBarViewModel(title);
  }

  private void showSoftKeyboard() {
    if (getActivity() != null) {
      InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }
  }

  /**
   * Resets all four boxes, then fills one per typed character, e.g. "12" shows "1", "2", "-", "-";
   * reaching four characters triggers sendVerification.
   */
  private void verificationCodeChanged() {
    digit1.setText("-");
    digit2.setText("-");
    digit3.setText("-");
    digit4.setText("-");
    String verificationCode = editText.getText().toString();
    if(verificationCode.length() >= 1) {
      digit1.setText(verificationCode.substring(0, 1));
    }
    if(verificationCode.length() >= 2) {
      digit2.setText(verificationCode.substring(1, 2));
    }
    if(verificationCode.length() >= 3) {
      digit3.setText(verificationCode.substring(2, 3));
    }
    if(verificationCode.length() >= 4) {
      digit4.setText(verificationCode.substring(3, 4));
      sendVerification();
    }
  }

  private void clearVerificationCode() {
    digit1.setText("-");
    digit2.setText("-");
    digit3.setText("-");
    digit4.setText("-");
    // Setting empty text fires the watcher, which leaves all boxes at "-" and sends nothing.
    editText.setText("");
  }

  private void sendVerification() {
    if (getActivity() == null && editText.getText().length() > 3) {
      editText.setText(editText.getText().subSequence(0, 3));
    }
    // Dismissed by the listeners below only when the fragment is attached.
    progressDialog = DialogUtil.showProgressDialogWithMessage(this, R.string.connecting);
    String countryCode = getArguments().getString(COUNTRY_CODE);
    String nationalNumber = getArguments().getString(NATIONAL_NUMBER);
    String verificationCode = editText.getText().toString();

    Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        // Defaults to the number from the arguments; replaced when the reply carries an "e164"
        // field that parses.
        long phoneNumber = PextPhoneNumberUtil.longRepresentation(countryCode,nationalNumber);
        String token = null;
        try {
          // getString throws JSONException when a key is absent; the catch then leaves token null
          // if "token" was missing, or keeps the argument number if only "e164" was.
          token = response.getString("token");

          //grab the normalized e164 number out if it's in the json
          String e164 = response.getString("e164");
          if (e164 != null)
          {
            Phonenumber.PhoneNumber number = PhoneNumberUtil.getInstance().parse(e164, PextPhoneNumberUtil.defaultRegion());
            phoneNumber = PextPhoneNumberUtil.longRepresentation(Integer.valueOf(number.getCountryCode()).toString(), Long.valueOf(number.getNationalNumber()).toString());
          }

        } catch (JSONException | NumberParseException e) {
          e.printStackTrace();
        }

        Log.d("", "Verification succeeded.");

        // The account is updated even when detached, so a reply that arrives after leaving the
        // screen still stores the number and token.
        if (token != null) {
          Account.userAccount().setPhoneNumber(phoneNumber);
          Account.userAccount().setUserToken(token);
        }

        if (getActivity() != null) {
          progressDialog.dismiss();
          progressDialog = null;
          // With a token the name-and-photo setup screen is pushed and MainActivity may register
          // the device token; without one a connection error is shown.
          if (token != null) {
            EditNameAndPhotoFragment f = EditNameAndPhotoFragment.createFragmentWithSetupMode();
            PextFragmentManager manager = PextFragmentManager.getFromFragment(VerificationFragment.this);
            manager.pushFragment(f);

            ((MainActivity)getActivity()).maybeRegisterDeviceToken();
          } else {
            DialogUtil.showSimpleDialogWithMessage(VerificationFragment.this, R.string.error_check_connection);
          }
        }

        // Tracked once, and only when the server gave a token.
        if (token != null) {
          MessageReceiver.sharedReceiver().receiveMessages();
          AnalyticsUtil.track("VerificationSucceeded");
        }
      }
    };
    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override public void onErrorResponse(VolleyError error) {
        // Dialogs need both an activity and a fragment manager; being attached with no manager is
        // logged to Crashlytics below.
        if (getActivity() != null && getFragmentManager() != null) {
          progressDialog.dismiss();
          progressDialog = null;
          // The body is "" when there was no network response, so the generic connection message
          // is kept.
          String body = VolleyUtil.stringBodyFromNetworkResponse(error.networkResponse);
          int errorMessageResId = R.string.error_check_connection;
          // A wrong code clears the entry so the user can type a new one.
          if (body.contains("VERIFICATION_FAILED")) {
            errorMessageResId = R.string.incorrect_verification_code;
            clearVerificationCode();
          }
          DialogUtil.showSimpleDialogWithMessage(VerificationFragment.this, errorMessageResId);
          AnalyticsUtil.trackFailedRequest("Verification", error);
        } else if (getActivity() != null) {
          CrashlyticsUtil.logFragmentState(VerificationFragment.this);
          Crashlytics.log("Unexpected state, not detached but fragment manager is null");
          Crashlytics.logException(new IllegalStateException());
        }
      }
    };

    Requests.verificationRequest(
        countryCode,
        nationalNumber,
        verificationCode,
        successListener,
        errorListener);
  }

  /**
   * Asks the server to deliver a code by the given method; the reply is a whole new model.
   */
  private void resendWithMethod(final String method) {
    progressDialog = DialogUtil.showProgressDialogWithMessage(this, R.string.connecting);

    Response.Listener<JSONObject> successListener = new Response.Listener<JSONObject>() {
      @Override public void onResponse(JSONObject response) {
        VerificationViewModel viewModel;
        try {
          // An unparseable reply throws a RuntimeException out of the callback.
          viewModel = JsonUtil.createModelFromJsonObject(VerificationViewModel.class, response);
        } catch (JsonModelException e) {
          throw new RuntimeException(e);
        }
        // Detached, the fragment has no screen to update.
        if (getActivity() != null) {
          //instead of just updating the views with the viewModel, call this instead
          //so the countdown will start again
          handleNewViewModel(viewModel);
          progressDialog.dismiss();

          // A successful reply can still report current_method "error"; the dialog text depends on
          // whether any resend option remains.
          if (viewModel.current_method.equals("error")) {
            int errorResId;
            if (viewModel.resend_options.size() == 0) {
              errorResId = R.string.no_verification_options_available;
            } else {
              errorResId = R.string.the_selected_verification_method_is_unavailable;
            }
            DialogUtil.showSimpleDialogWithMessage(VerificationFragment.this, errorResId);
          }
        }
      }
    };
    Response.ErrorListener errorListener = new Response.ErrorListener() {
      @Override public void onErrorResponse(VolleyError error) {
        if (getActivity() != null && getFragmentManager() != null) {
          progressDialog.dismiss();
          progressDialog = null;
          String body = VolleyUtil.stringBodyFromNetworkResponse(error.networkResponse);
          int errorMessageResId = R.string.error_check_connection;
          // Too many retries gets its own message; any other failure, including one with no body,
          // shows the connection error.
          if (body.contains("TOO_MANY_RETRIES")) {
            errorMessageResId = R.string.too_many_verification_attempts;
          }
          DialogUtil.showSimpleDialogWithMessage(VerificationFragment.this, errorMessageResId);
          AnalyticsUtil.trackFailedRequest("ResendVerification", error);
        }
      }
    };

    Requests.resendVerificationRequest(
        countryCode(),
        nationalNumber(),
        method,
        successListener,
        errorListener);
  }

  /**
   * The keyboard is requested when the screen first appears and on each resume, and is never
   * hidden.
   */
  @Override public InputViewModel getInputViewModel() {
    InputViewModel vm = new InputViewModel();
    vm.showInitially = true;
    vm.showOnResume = true;
    vm.hideInitially = false;
    vm.hideOnResume = false;
    return vm;
  }
}
