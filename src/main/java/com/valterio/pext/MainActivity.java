package com.valterio.pext;

import android.app.Activity;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.json.JSONObject;

/**
 * The only activity. It holds the PextFragmentManager, whose fragments are all added to one
 * container, and routes menus and back to the top fragment only.
 */
public class MainActivity extends Activity implements PextFragmentManager.Owner, FragmentContainer {
    private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    private PextFragmentManager pextFragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The manager's tag list is not saved, so restored fragments would be out of step with it.
        // The stack is always built afresh.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        pextFragmentManager = new PextFragmentManager(this);

        // Shown in place of the title when a fragment's title is "pext".
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_with_spacing);
        getActionBar().setCustomView(logo);

        if (!Account.userAccount().isRegistered()) {
            pextFragmentManager.pushFragment(new PhoneNumberEntryFragment());
        } else {
            maybeRegisterDeviceToken();
            // Same rule as the end of setup in EditNameAndPhotoFragment.
            if (SharedPreferencesUtil.getDefaultSharedPreferences().getBoolean(TutorialFragment.DID_FINISH_TUTORIAL, false)) {
                pextFragmentManager.pushFragment(new ConversationListFragment());
            } else {
                pextFragmentManager.pushFragment(new TutorialFragment());
            }
        }
    }

    @Override
    public PextFragmentManager getPextFragmentManager() {
        return pextFragmentManager;
    }

    @Override
    public int getFragmentContainer() {
        return R.id.container;
    }

    @Override
    protected void onResume() {
        super.onResume();
        pextFragmentManager.onResume();
    }

    /**
     * The platform would ask every added fragment, and all of the stack stays added, so the
     * options panel callbacks go to the top fragment through the manager instead.
     */
    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            return pextFragmentManager.dispatchCreateOptionsMenu(menu, getMenuInflater());
        }
        return super.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            return pextFragmentManager.dispatchPrepareOptionsMenu(menu);
        }
        return super.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            if (item.getItemId() == android.R.id.home) {
                onBackPressed();
                return true;
            }
            return pextFragmentManager.dispatchOptionsItemSelected(item);
        }
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        if (featureId == Window.FEATURE_OPTIONS_PANEL) {
            pextFragmentManager.dispatchOptionsMenuClosed(menu);
        } else {
            super.onPanelClosed(featureId, menu);
        }
    }

    /**
     * Pops the top fragment. At the bottom of the stack, or when the top fragment says it can't
     * navigate back, back leaves the app instead.
     */
    @Override
    public void onBackPressed() {
        Fragment topFragment = pextFragmentManager.getTopFragment();
        if (topFragment instanceof ActionBarViewModel.Provider) {
            ActionBarViewModel viewModel = ((ActionBarViewModel.Provider) topFragment).getActionBarViewModel();
            if (viewModel != null && !viewModel.canNavigateBack) {
                finish();
                return;
            }
        }
        if (!pextFragmentManager.popLastFragment(false)) {
            finish();
        }
    }

    /**
     * Gets a push registration id off the main thread and sends it to the server. Does nothing
     * until the account is registered.
     */
    public void maybeRegisterDeviceToken() {
        if (!Account.userAccount().isRegistered()) {
            return;
        }
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    return gcm.register(GCM_SENDER_ID);
                } catch (IOException e) {
                    Log.e("", "GCM registration failed", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String registrationId) {
                if (registrationId != null) {
                    Requests.pushServiceRegistrationRequestWithToken(registrationId, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e("", "Push registration failed", error);
                        }
                    });
                }
            }
        }.execute();
    }
}
