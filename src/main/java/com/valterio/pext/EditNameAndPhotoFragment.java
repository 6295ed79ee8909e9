/*
 * Edits a display name and a profile picture for one of three targets: the user's own account, an
 * existing group, or a group still being created. The arguments bundle picks a Delegate in
 * onCreateView. The delegate supplies the stored name, the remote image request, the screen texts
 * and a NameAndPhotoUpdater, and the fragment observes that updater's callbacks. A picked or
 * captured photo is decoded, scaled, centre-cropped to 400x400, rotated per its EXIF data and
 * handed to the updater. The Done menu item's enabled state is rechecked on every edit, and
 * donePressed either leaves the screen at once or waits for the updater's name callback.
 */
package com.valterio.pext;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.google.common.collect.Lists;
import com.valterio.pext.model.Contact;
import com.valterio.pext.model.Group;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

public class EditNameAndPhotoFragment extends android.app.Fragment implements View.OnClickListener, NameAndPhotoUpdater.Observer, AutoremovableObserver.Fragment, ActionBarViewModel.Provider, InputViewModel.Provider {
    /**
     * Argument key for setup mode. A missing key reads as false, so the plain constructor gives a
     * non-setup screen.
     */
    private static final String SETUP_MODE = "setup_mode";
    /**
     * Argument key whose value, ACCOUNT_TYPE or GROUP_TYPE, selects the delegate and the
     * placeholder drawable.
     */
    private static final String TYPE = "type";
    private static final String GROUP_ID = "group_id";

    private static final int ACCOUNT_TYPE = 1;
    private static final int GROUP_TYPE = 2;


    /**
     * Menu item id of the only item this fragment adds, the Done action.
     */
    private static final int DONE = Menu.FIRST;
    private ImageView imageView;
    private ProgressBar progressBar;
    private Uri imageCaptureResultUri;

    /**
     * Returned by getAutoRemoveManager and told to notify its listeners in onDetach.
     */
    private final AutoremovableObserver.AutoremoveManager autoremoveManager = AutoremoveManagerUtil.create();
    private Delegate delegate;

    /**
     * The name as last loaded from the delegate. Typed text is compared with it to decide whether
     * Done changes anything and whether Done is enabled in setup mode.
     */
    private String savedName;
    private EditText name;
    private NameAndPhotoUpdater nameAndPhotoUpdater;
    /**
     * Set only by donePressed when the delegate waits for the save. The name callbacks do nothing
     * unless it is set.
     */
    private boolean isWaitingForNameUpdate;
    private Dialog progressDialog;
    /**
     * Set when the updater was already busy as the view was built. didEndUpdating then loads the
     * fresh name and photo.
     */
    private boolean isWaitingToLoadNameAndPhoto;
    /**
     * Non-null while a remote image load is running. While it is set, the photo button stays
     * disabled and the spinner visible.
     */
    private ImageLoader.ImageContainer imageRequest;
    /**
     * A newly chosen bitmap that is being uploaded. It is shown ahead of the remote image, becomes
     * currentRemoteImage on success and is dropped on failure.
     */
    private Bitmap imageForUpdate;
    private Bitmap currentRemoteImage;
    /**
     * Enabled state of Done when the menu was last built. It is compared against the current rule
     * so the menu is rebuilt only when that state flips.
     */
    private boolean doneEnabled;
    /**
     * File the camera writes into. It is kept in the instance state because the camera result
     * carries no URI and the fragment may be recreated while the camera is open.
     */
    private String imageCaptureFilePath;
    private static final int REQUEST_IMAGE_CAPTURE = 1;
    /**
     * The only request code started here. Both gallery picks and camera captures return with it.
     */
    private static final int REQUEST_CHOOSE_IMAGE = 2;


    /**
     * Default arguments mark the fragment as an account editor. The factory methods replace this
     * bundle with their own.
     */
    public EditNameAndPhotoFragment() {
        Bundle args = new Bundle();
        args.putInt(TYPE, ACCOUNT_TYPE);
        setArguments(args);
    }

    /**
     * Acts only when onCreateView found an update in flight. Once the updater finishes, it drops
     * the connecting dialog and reloads, so the field shows the saved values rather than stale
     * ones.
     */
    @Override
    public void didEndUpdating(NameAndPhotoUpdater profileUpdater) {
        if (isWaitingToLoadNameAndPhoto) {
            isWaitingToLoadNameAndPhoto = false;
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            loadNameAndPhoto();
        }
    }

    /**
     * Reached in waiting mode after donePressed. The delegate's onDoneUpdatingName decides the
     * next screen.
     */
    @Override
    public void didFinishUpdatingName(NameAndPhotoUpdater profileUpdater) {
        if (isWaitingForNameUpdate) {
            isWaitingForNameUpdate = false;
            // A missing fragment manager is only logged for diagnosis; the flow goes on to the
            // delegate.
            if (getFragmentManager() == null) {
                CrashlyticsUtil.logFragmentState(this);
            }
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            Log.d("", "didFinishUpdatingName");
            delegate.onDoneUpdatingName();
        }
    }

    /**
     * On a successful upload the uploaded bitmap becomes the current remote image, so it stays
     * visible without a new fetch.
     */
    @Override
    public void didFinishUpdatingPhoto(NameAndPhotoUpdater profileUpdater) {
        if (imageForUpdate != null) {
            currentRemoteImage = imageForUpdate;
            imageForUpdate = null;
        }
        updatePhotoButtonAndRelated();
    }

    @Override
    public void didFailToUpdateName(NameAndPhotoUpdater profileUpdater, VolleyError volleyError) {
        if (isWaitingForNameUpdate) {
            isWaitingForNameUpdate = false;
            progressDialog.dismiss();
            String response = VolleyUtil.stringBodyFromNetworkResponse(volleyError.networkResponse);
            String message = getActivity().getString(R.string.error_check_connection);
            // A response body containing USER_DOESNT_EXIST swaps the generic connection message
            // for the account-specific one.
            if (response.contains("USER_DOESNT_EXIST")) {
                message = getActivity().getString(R.string.account_doesnt_exist);
            }
            DialogUtil.showSimpleDialogWithMessage(this, message);
        }
    }

    @Override
    public void didFailToUpdatePhoto(NameAndPhotoUpdater profileUpdater, VolleyError volleyError) {
        // Clearing the pending image makes the button fall back to the remote image or the
        // placeholder.
        imageForUpdate = null;
        updatePhotoButtonAndRelated();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.edit_name_and_photo, container, false);
        rootView.setBackgroundColor(getResources().getColor(R.color.pext_gray_background_color));

        name = (EditText) rootView.findViewById(R.id.editText);
        name.addTextChangedListener(new NameTextWatcher());

        imageView = (ImageView) rootView.findViewById(R.id.imageView);
        imageView.setOnClickListener(this);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        boolean setupMode = getArguments().getBoolean(SETUP_MODE);
        switch (getArguments().getInt(TYPE)) {
            case ACCOUNT_TYPE:
                // The back button is allowed only outside setup, and Done waits for the server
                // only in setup. For example, setup mode gives (false, true): back is blocked, and
                // Done stays until the name is saved, then moves to the tutorial or the
                // conversation list.
                delegate = new UserAccountDelegate(!setupMode, setupMode);
                name.setHint(R.string.your_name_hint);
                break;
            case GROUP_TYPE:
                // In setup mode the group does not exist yet, so no group id is read and
                // NewGroupDelegate keeps the values in memory.
                if (setupMode) {
                    delegate = new NewGroupDelegate();
                }
                else {
                    long groupId = getArguments().getLong(GROUP_ID);
                    delegate = new GroupDelegate(groupId);
                }
                name.setHint(R.string.group_name_hint);
                break;
        }

        TextView prompt = (TextView) rootView.findViewById(R.id.prompt);
        prompt.setText(delegate.getPrompt());

        // The observer is registered before isUpdating is checked, so a save finishing right after
        // this still reaches didEndUpdating.
        nameAndPhotoUpdater = delegate.getNameAndPhotoUpdater();
        nameAndPhotoUpdater.addObserver(this);

        // If the updater is busy, the screen shows a dialog and defers loading until
        // didEndUpdating. Otherwise it loads at once, but only on a fresh creation and not when
        // state is being restored.
        if (nameAndPhotoUpdater.isUpdating()) {
            if (progressDialog == null) {
                progressDialog = DialogUtil.showProgressDialogWithMessage(this, R.string.connecting);
            }
            isWaitingToLoadNameAndPhoto = true;
        }
        else {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (savedInstanceState == null) {
                loadNameAndPhoto();
            }
        }

        // When back is not allowed, the root view takes focus and consumes every back-key event,
        // both down and up, so back does nothing while it holds focus.
        if (!delegate.allowBackButton()) {
            rootView.setFocusableInTouchMode(true);
            rootView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }

        return rootView;
    }

    /**
     * Resets the field and savedName to the delegate's name, shows the placeholder, cancels any
     * earlier image request and starts a new one through the delegate.
     */
    private void loadNameAndPhoto() {
        savedName = delegate.getName();
        name.setText(savedName);
        setProfilePicturePlaceholder();
        if (imageRequest != null) {
            imageRequest.cancelRequest();
        }
        // NewGroupDelegate returns null here, so no request runs and the placeholder stays.
        imageRequest = delegate.createImageRequest(new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Clearing the request before the refresh lets updatePhotoButtonAndRelated
                // re-enable the button and hide the spinner.
                imageRequest = null;
                // A null bitmap leaves currentRemoteImage null, so the placeholder is kept.
                currentRemoteImage = response.getBitmap();
                updatePhotoButtonAndRelated();
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                imageRequest = null;
                updatePhotoButtonAndRelated();
            }
        });
        // A cached image is delivered inside createImageRequest, before the assignment above, so
        // that finished request is cleared here.
        if (imageRequest != null && imageRequest.getBitmap() != null) {
            imageRequest = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to add the Done item.
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            // Restores the camera file path so onActivityResult can still find the capture after
            // recreation.
            imageCaptureFilePath = savedInstanceState.getString("imageCaptureFilePath");
        }
    }

    @Override
    public void onClick(View v) {
        if (v == imageView) {
            List<Intent> pictureIntents = Lists.newArrayList();

            // Gallery pick is always offered.
            Intent pickIntent = new Intent(Intent.ACTION_PICK).setType("image/*");
            pictureIntents.add(pickIntent);

            // Camera capture is offered only when a sharable file could be created.
            File imageCaptureFile = ImageUtil.createSharableImageFile(getActivity());
            if (imageCaptureFile != null) {

                Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The output URI goes both in EXTRA_OUTPUT and in ClipData with a write grant, so
                // the camera app may write to the file.
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, ImageUtil.getUriForShareableImageFile(getActivity(), imageCaptureFile));
                captureIntent.setClipData(new ClipData(new ClipDescription("image_out", new String[] {"image/jpeg"}), new ClipData.Item(ImageUtil.getUriForShareableImageFile(getActivity(), imageCaptureFile))));
                captureIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                pictureIntents.add(captureIntent);

                // Remembered because a capture written to EXTRA_OUTPUT is read back from this
                // path, not from the result intent.
                imageCaptureFilePath = imageCaptureFile.getAbsolutePath();
            }

            // The last intent becomes the chooser's main target and the rest become initial
            // intents. With the camera available, [pick, capture] gives capture as main and pick
            // as an extra. Without it, pick is main and the extras array is empty.
            Intent chooserIntent = Intent.createChooser(pictureIntents.remove(pictureIntents.size() - 1), getActivity().getString(R.string.choose_photo)).
                    putExtra(Intent.EXTRA_INITIAL_INTENTS, pictureIntents.toArray(new Parcelable[0]));
            startActivityForResult(chooserIntent, REQUEST_CHOOSE_IMAGE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("imageCaptureFilePath", imageCaptureFilePath);
    }
    /**
     * Returns the DATA column of the first row for the URI, or null when the provider gives no
     * cursor or no such column, as document and cloud providers do. The cursor is closed even when
     * the lookup throws.
     */
    private String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor != null ? cursor.getColumnIndex(MediaStore.Images.Media.DATA) : -1;
            if (column_index < 0) {
                return null;
            }
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds a matrix that turns the stored pixels upright according to the orientation tag;
     * unknown tag values leave it as identity.
     */
    private Matrix getRotationMatrix(String path, String mimeType, Context ctx, Uri imgUri){
        Matrix mtx = new Matrix();
        try{
            ExifInterface exif = new ExifInterface(path);
            // Only JPEG types are corrected; the check is a substring match, so both image/jpeg
            // and the bare "jpeg" passed for captures qualify.
            if (mimeType.contains("jpeg") && exif != null){
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch(orientation) {
                    case ExifInterface.ORIENTATION_UNDEFINED:
                        // no EXIF orientation, fall back to the media store
                        if (ctx != null && imgUri != null)
                        {
                            // Captures pass a null URI, so this fallback runs only for gallery
                            // picks.
                            Cursor cursorOrientation =
                                    ctx.getContentResolver().query(imgUri,new String[] {MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

                            try {
                                if (cursorOrientation.moveToFirst()) {
                                    // The media store column is in degrees. A zero value falls
                                    // back to reading the orientation from the JPEG stream itself.
                                    if (cursorOrientation.getInt(0) != 0)
                                        mtx.postRotate(cursorOrientation.getInt(0));
                                    else {
                                        int JpegOrientation = Exif.getOrientation(ctx.getContentResolver().openInputStream(imgUri));
                                        mtx.postRotate(JpegOrientation);
                                    }
                                }
                            } finally {
                                cursorOrientation.close();
                            }
                        }
                        break;
                    case ExifInterface.ORIENTATION_NORMAL:
                        //do nothing
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        mtx.setRotate(90);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        mtx.setRotate(180);
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        // Rotating by -90 degrees is the same as the tag's 270 degrees clockwise.
                        mtx.setRotate(-90);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                        mtx.setScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                        // Rotating 180 then mirroring x maps (x, y) to (x, -y), a vertical flip.
                        // The transpose cases below likewise pair a quarter turn with a mirror.
                        mtx.setRotate(180);
                        mtx.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSPOSE:
                        mtx.setRotate(90);
                        mtx.postScale(-1, 1);
                        break;
                    case ExifInterface.ORIENTATION_TRANSVERSE:
                        mtx.setRotate(-90);
                        mtx.postScale(-1, 1);
                        break;
                }
            }
        }
        catch(Exception e){}

        return mtx;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored, and only the chooser's request code is handled.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CHOOSE_IMAGE) {
                InputStream imageStream = null;
                Matrix rotationMatrix = new Matrix();

                // A gallery pick returns a content URI in data. A capture to EXTRA_OUTPUT does
                // not, so the else branch reads the file saved in imageCaptureFilePath.
                if (data != null && data.getData() != null) {
                    Uri selectedImage = data.getData();
                    try {
                        imageStream = getActivity().getContentResolver().openInputStream(selectedImage);
                        // The file path comes from the media store DATA column and the type from
                        // the resolver. Both may be null for other providers, which ends in the
                        // catch inside getRotationMatrix.
                        rotationMatrix = getRotationMatrix(getRealPathFromURI(getActivity(), selectedImage), getActivity().getContentResolver().getType(selectedImage), getActivity(), selectedImage);
                    }
                    catch (FileNotFoundException e) {
                        Log.e("", "", e);
                    }
                    imageForUpdate = BitmapFactoryUtil.decodeStream(imageStream, 400, 400);
                }
                else {
                    // The literal "jpeg" satisfies the type check. The null URI skips the media
                    // store fallback, so only the file's own EXIF is used.
                    rotationMatrix = getRotationMatrix(imageCaptureFilePath, "jpeg", getActivity(), null);
                    // set the width and height to the same dimension
                    imageForUpdate = BitmapFactoryUtil.decodeFile(imageCaptureFilePath, 400, 400);
                    // delete this temp file
                    new File(imageCaptureFilePath).delete();
                }

                // A failed decode is only reported to Crashlytics, with the intent's description
                // when there is one. The displayed image and the upload are left untouched.
                if (imageForUpdate == null) {
                    if (data != null) {
                        Crashlytics.logException(new IllegalArgumentException(data.toString()));
                    }
                    else {
                        Crashlytics.logException(new IllegalArgumentException());
                    }
                }
                if (imageForUpdate != null) {
                    // Uses the larger of the two ratios so the shorter side becomes 400 and the
                    // image covers a 400x400 square. For example, 800x600 gives max(0.667, 0.5),
                    // so it scales to about 533x400.
                    float factor = ((float)400)/imageForUpdate.getHeight();
                    factor = Math.max(factor, ((float)400)/imageForUpdate.getWidth());
                    Matrix matrix = new android.graphics.Matrix();
                    matrix.postScale(factor, factor);
                    imageForUpdate = Bitmap.createBitmap(imageForUpdate, 0, 0, imageForUpdate.getWidth(), imageForUpdate.getHeight(), matrix, true);
                    // Centre crop: continuing the example, the x offset is (533-400)/2 = 66 and
                    // the y offset is 0, giving 400x400.
                    imageForUpdate = Bitmap.createBitmap(imageForUpdate, (imageForUpdate.getWidth() - 400)/2, (imageForUpdate.getHeight() - 400)/2, 400, 400);

                    // rotate if exif says so.
                    if (rotationMatrix != null && !rotationMatrix.isIdentity()) {
                        imageForUpdate = Bitmap.createBitmap(imageForUpdate, 0, 0, imageForUpdate.getWidth(), imageForUpdate.getHeight(), rotationMatrix, true);
                    }

                    // The preview shows the new image before the upload starts. For a new group,
                    // updatePhoto calls back synchronously and promotes it to currentRemoteImage.
                    updatePhotoButtonAndRelated();
                    nameAndPhotoUpdater.updatePhoto(imageForUpdate);
                }
            }
        }
    }

    @Override
    public ActionBarViewModel getActionBarViewModel() {
        ActionBarViewModel m = new ActionBarViewModel();
        m.title = delegate.getTitle();
        m.canNavigateBack = delegate.allowBackButton();
        return m;
    }

    private void setProfilePicturePlaceholder() {
        switch (getArguments().getInt(TYPE)) {
            case ACCOUNT_TYPE:
                imageView.setImageResource(R.drawable.profile_picture_placeholder);
                break;
            case GROUP_TYPE:
                imageView.setImageResource(R.drawable.group_profile_picture_placeholder);
                break;
        }
    }

    /**
     * Display priority: pending upload, then remote image, then the placeholder for the type.
     */
    private void updatePhotoButtonAndRelated() {
        if (imageForUpdate != null) {
            imageView.setImageBitmap(imageForUpdate);
        }
        else if (currentRemoteImage != null) {
            imageView.setImageBitmap(currentRemoteImage);
        }
        else {
            setProfilePicturePlaceholder();
        }

        // While a remote load or an upload is running, the button is disabled, so a new pick
        // cannot start until it ends.
        if (imageRequest == null && !nameAndPhotoUpdater.photoIsUpdating()) {
            imageView.setEnabled(true);
            progressBar.setVisibility(View.INVISIBLE);
        }
        else {
            progressBar.setVisibility(View.VISIBLE);
            imageView.setEnabled(false);
        }
    }

    private boolean nameChanged() {
        return !name.getText().toString().equals(savedName);
    }

    /**
     * Has three outcomes. An unchanged name just closes the screen. A delegate that does not wait
     * starts the save and closes at once. A waiting delegate needs a non-empty name, sets the flag
     * and then saves, and the result arrives in didFinishUpdatingName or didFailToUpdateName.
     */
    private void donePressed() {
        if (getActivity() != null) {
            if (!nameChanged()) {
                PextFragmentManager.getFromFragment(this).popFragment(this);
            }
            else if (!delegate.waitForNameUpdateToFinish()) {
                nameAndPhotoUpdater.updateName(name.getText().toString());
                PextFragmentManager.getFromFragment(this).popFragment(this);
            }
            else if (name.getText().length() > 0) {
                // The flag must be set before updateName, because the new-group updater reports
                // completion synchronously inside that call.
                isWaitingForNameUpdate = true;
                if (delegate.showProgressDialog()) {
                    progressDialog = DialogUtil.showProgressDialogWithMessage(this, R.string.connecting);
                }
                nameAndPhotoUpdater.updateName(name.getText().toString());
            }
        }
    }

    private void cancelPressed() {
        if (getActivity() != null) {
            // hide keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isAcceptingText()) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
            }

            checkInvalidateOptionsMenu();
            name.setText(savedName);
        }
    }

    /**
     * Done requires a non-empty name. In setup mode it also requires a name different from the
     * loaded one. For example, with saved "Ann" and text "Ann", Done is disabled in setup but
     * enabled otherwise, and pressing it then only closes the screen.
     */
    private boolean shouldEnableDoneButton() {
        return (name.getText().length() > 0) && !(getArguments().getBoolean(SETUP_MODE) && name.getText().toString().equals(savedName));
    }

    private void checkInvalidateOptionsMenu() {
        if (getActivity() != null) {
            // The menu is rebuilt only when the computed state differs from doneEnabled;
            // onCreateOptionsMenu then stores the new state.
            if (doneEnabled != shouldEnableDoneButton()) {
                getActivity().invalidateOptionsMenu();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Enabled state and doneEnabled are set together, so checkInvalidateOptionsMenu compares
        // against what is actually shown.
        MenuItem item = menu.add(Menu.NONE, DONE, Menu.NONE, R.string.done);
        item.setEnabled(shouldEnableDoneButton());
        doneEnabled = item.isEnabled();
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean value = false;
        // Returns true only for Done, so other items keep their default handling.
        if (item.getItemId() == DONE) {
            value = true;
            donePressed();
        }
        return value;
    }

    @Override
    public AutoremovableObserver.AutoremoveManager getAutoRemoveManager() {
        return autoremoveManager;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Notifies the manager's listeners once the fragment leaves its activity.
        getAutoRemoveManager().notifyListeners();
    }

    @Override
    public InputViewModel getInputViewModel() {
        InputViewModel m = new InputViewModel();
        // With the keyboard wanted, it is shown initially and on resume. Otherwise it is only
        // hidden initially.
        if (delegate.showKeyboard()) {
            m.showInitially = true;
            m.showOnResume = true;
            m.hideInitially = false;
            m.hideOnResume = false;
        }
        else {
            m.hideInitially = true;
            m.hideOnResume = false;
        }
        return m;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focusing the field lets the keyboard policy above target the name input.
        if (delegate.showKeyboard()) {
            name.requestFocus();
        }
    }



    /**
     * Only afterTextChanged is used: each edit rechecks whether Done should flip.
     */
    private class NameTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            checkInvalidateOptionsMenu();
        }
    }

    /**
     * Account editor in setup mode: back blocked, keyboard shown, and Done waits for the server.
     */
    public static EditNameAndPhotoFragment createFragmentWithSetupMode() {
        Bundle args = new Bundle();
        args.putBoolean(SETUP_MODE, true);
        args.putInt(TYPE, ACCOUNT_TYPE);

        EditNameAndPhotoFragment fragment = new EditNameAndPhotoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * A group editor. With setupMode true the id is stored but unused, because NewGroupDelegate is
     * chosen.
     */
    public static EditNameAndPhotoFragment createFragmentForGroup(long groupId, boolean setupMode) {
        Bundle args = new Bundle();
        args.putBoolean(SETUP_MODE, setupMode);
        args.putInt(TYPE, GROUP_TYPE);
        args.putLong(GROUP_ID, groupId);

        EditNameAndPhotoFragment fragment = new EditNameAndPhotoFragment();
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Supplies everything that differs between the account, existing-group and new-group screens.
     */
    public interface Delegate {
        public String getName();
        public String getTitle();
        public ImageLoader.ImageContainer createImageRequest(ImageLoader.ImageListener imageListener);
        public String getPrompt();
        public boolean allowBackButton();
        public NameAndPhotoUpdater getNameAndPhotoUpdater();
        /**
         * True makes donePressed keep the screen open until the updater confirms, then call
         * onDoneUpdatingName.
         */
        public boolean waitForNameUpdateToFinish();
        public void onDoneUpdatingName();
        public boolean showProgressDialog();
        public boolean showKeyboard();
    }

    /**
     * As an inner class it uses the fragment's activity for strings and navigation.
     */
    class UserAccountDelegate implements Delegate {
        private boolean allowBackButton;
        private boolean waitForNameUpdateToFinish;

        UserAccountDelegate(boolean allowBackButton, boolean waitForNameUpdateToFinish) {
            this.allowBackButton = allowBackButton;
            this.waitForNameUpdateToFinish = waitForNameUpdateToFinish;
        }

        @Override
        public String getName() {
            // Uses the contact entry for the user's own phone number, or empty text when there is
            // none.
            Contact contact = ContactsDatabase.sharedDatabase().contactForPhoneNumber(Account.userAccount().phoneNumber());
            return contact != null ? contact.name : "";
        }

        @Override
        public String getTitle() {
            return getActivity().getString(R.string.profile);
        }

        @Override
        public ImageLoader.ImageContainer createImageRequest(ImageLoader.ImageListener imageListener) {
            ImageRequests.ImageRequestParams params = new ImageRequests.ProfileImageRequestParams(Account.userAccount().phoneNumber());
            return ImageRequests.imageContainerForParams(params, imageListener);
        }

        @Override
        public String getPrompt() {
            return getActivity().getString(R.string.enter_name);
        }

        @Override
        public boolean allowBackButton() {
            return allowBackButton;
        }

        @Override
        public NameAndPhotoUpdater getNameAndPhotoUpdater() {
            // Uses the shared updater, so a save started by an earlier instance can still be
            // running when this view is built.
            return ProfileUpdater.getSharedUpdater();
        }

        @Override
        public boolean waitForNameUpdateToFinish() {
            return waitForNameUpdateToFinish;
        }

        @Override
        public void onDoneUpdatingName() {
            // After the name is saved in setup, this opens the conversation list if the tutorial
            // was finished and the tutorial otherwise.
            if (getActivity() != null) {
                if (SharedPreferencesUtil.getDefaultSharedPreferences().getBoolean(TutorialFragment.DID_FINISH_TUTORIAL, false)) {
                    ConversationListFragment fragment = new ConversationListFragment();
                    PextFragmentManager.getFromFragment(EditNameAndPhotoFragment.this).pushFragment(fragment);
                }
                else {
                    TutorialFragment fragment = new TutorialFragment();
                    PextFragmentManager.getFromFragment(EditNameAndPhotoFragment.this).pushFragment(fragment);
                }
            }
        }

        @Override
        public boolean showProgressDialog() {
            return true;
        }

        @Override
        public boolean showKeyboard() {
            // The keyboard shows only when back is blocked, which onCreateView sets up only in
            // setup mode.
            return !allowBackButton;
        }
    }

    /**
     * Edits an existing group identified by groupId; saves run in the background while the screen
     * closes.
     */
    class GroupDelegate implements Delegate {
        private long groupId;

        GroupDelegate(long groupId) {
            this.groupId = groupId;
        }

        @Override
        public String getName() {
            Group group = ContactsDatabase.sharedDatabase().groupForGroupId(groupId);
            return group != null ? group.name : "";
        }

        @Override
        public String getTitle() {
            return getActivity().getString(R.string.update_group);
        }

        @Override
        public ImageLoader.ImageContainer createImageRequest(ImageLoader.ImageListener imageListener) {
            ImageRequests.ImageRequestParams params = new ImageRequests.GroupProfileImageRequestParams(groupId);
            return ImageRequests.imageContainerForParams(params, imageListener);
        }

        @Override
        public String getPrompt() {
            return getActivity().getString(R.string.enter_group_name);
        }

        @Override
        public boolean allowBackButton() {
            return true;
        }

        @Override
        public NameAndPhotoUpdater getNameAndPhotoUpdater() {
            // Each group id gets its own updater, which the fragment observes.
            return GroupUpdater.groupUpdaterForGroup(groupId);
        }

        @Override
        public boolean waitForNameUpdateToFinish() {
            return false;
        }

        @Override
        public void onDoneUpdatingName() {
            // Never called by this fragment: waitForNameUpdateToFinish is false, so
            // isWaitingForNameUpdate is never set for a group.
            throw new AssertionError();
        }

        @Override
        public boolean showProgressDialog() {
            return true;
        }

        @Override
        public boolean showKeyboard() {
            return false;
        }
    }

    /**
     * Collects the new group's name and photo in memory and passes them on to the contact-entry
     * screen.
     */
    class NewGroupDelegate implements Delegate {
        String name;
        Bitmap bitmap;

        @Override
        public String getName() {
            return "";
        }

        @Override
        public String getTitle() {
            return getActivity().getString(R.string.new_group);
        }

        @Override
        public ImageLoader.ImageContainer createImageRequest(ImageLoader.ImageListener imageListener) {
            // No remote image exists for an unsaved group, so the placeholder stays.
            return null;
        }

        @Override
        public String getPrompt() {
            return getActivity().getString(R.string.enter_group_name);
        }

        @Override
        public boolean allowBackButton() {
            return true;
        }

        @Override
        public NameAndPhotoUpdater getNameAndPhotoUpdater() {
            // In-memory updater that stores the value and reports success to its observers
            // synchronously. It is never busy, so onCreateView loads right away.
            return new NameAndPhotoUpdater() {
                ObserverList<Observer> observerList = ObserverListUtil.createObserverList(Observer.class);

                @Override
                public boolean isUpdating() {
                    return false;
                }

                @Override
                public boolean photoIsUpdating() {
                    return false;
                }

                @Override
                public boolean nameIsUpdating() {
                    return false;
                }

                @Override
                public void updateName(String name) {
                    NewGroupDelegate.this.name = name;
                    // The finish callback fires before didEndUpdating, the same order as for a
                    // photo.
                    observerList.proxy().didFinishUpdatingName(this);
                    observerList.proxy().didEndUpdating(this);
                }

                @Override
                public void updatePhoto(Bitmap bitmap) {
                    NewGroupDelegate.this.bitmap = bitmap;
                    observerList.proxy().didFinishUpdatingPhoto(this);
                    observerList.proxy().didEndUpdating(this);
                }

                @Override
                public void addObserver(Observer observer) {
                    observerList.addObserver(observer);
                }

                @Override
                public void removeObserver(Observer observer) {
                    observerList.removeObserver(observer);
                }
            };
        }

        @Override
        public boolean waitForNameUpdateToFinish() {
            return true;
        }

        @Override
        public void onDoneUpdatingName() {
            if (getActivity() != null) {
                // The bitmap is null if no photo was chosen.
                GroupContactEntryFragment fragment = GroupContactEntryFragment.createFragmentWithNameAndImage(name, bitmap);
                PextFragmentManager.getFromFragment(EditNameAndPhotoFragment.this).pushFragment(fragment);
            }
        }

        @Override
        public boolean showProgressDialog() {
            // No dialog, because the in-memory updater completes inside the updateName call.
            return false;
        }

        @Override
        public boolean showKeyboard() {
            return true;
        }
    }
}
