/*
 * Builds a compose screen in which typed text starts a delayed image search, the results page
 * through a child image pager, and the text without hashtags is shown as a caption fitted to the
 * image's on-screen rectangle. Text edits go through onTextChanged and afterTextChanged. These
 * split the text into caption and hashtags, cancel pending work and, 500 ms after the last edit,
 * start a light and a full search; the results are merged with images already seen. Sending either
 * builds a message whose caption frame is stored as fractions of the image rectangle and hands it
 * to the shared sender, or, in third-party mode, draws the caption onto a copy of the bitmap and
 * opens a share chooser. Observers hear about newly shown images and about the end of a
 * conversation send, and the tutorial setup turns the arrows, spinner, instruction label and clear
 * button off together.
 */
package com.valterio.pext;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.valterio.pext.model.Frame;
import com.valterio.pext.model.Image;
import com.valterio.pext.model.Item;
import com.valterio.pext.model.JsonModelException;
import com.valterio.pext.model.JsonUtil;
import com.valterio.pext.model.PextMessage;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class ComposeFragment extends android.app.Fragment implements
    View.OnClickListener, TextWatcher, ImagePageViewFragment.Observer, EditTextWithBackListener.DrawableClickListener, AutoremovableObserver.Fragment,
    ActionBarViewModel.Provider, InputViewModel.Provider
{
  /**
   * Tapping the image steps through these by ordinal, so the declared order is the cycle order:
   * TOP, CENTER, BOTTOM, then back to TOP. send() also reports the ordinal to analytics.
   */
  private enum TextPosition { TOP, CENTER, BOTTOM }

  /**
   * Notified through proxy(): once for each page the pager shows, and once when a conversation
   * send finishes.
   */
  private ObserverList<Observer> observerList = ObserverListUtil.createObserverList(Observer.class);

  public interface Observer
  {
    void composeFragmentDidDisplayNewImage(ComposeFragment composeFragment);
    void composeFragmentDidEndComposing(ComposeFragment composeFragment);
  }

  private static final String THIRD_PARTY = "third_party";
  /**
   * Both keys are read from the activity's private preferences by isNestedFragment. The expiry is
   * compared with System.currentTimeMillis(), so it holds epoch milliseconds.
   */
  static final public String KEY_NESTED = "ComposeFragmentNested";
  static final public String KEY_NESTED_EXPIRY = "ComposeFragmentNestedAutoExpiry";

  /**
   * The ids are generated once per process so that the ABOVE rule and the child fragment
   * transaction can refer to these views, which are built in code.
   */
  private static final int COMPOSE_BAR = View.generateViewId();
  private static final int IMAGE_PAGE_VIEW_FRAGMENT_CONTAINER = View.generateViewId();
  private static final String CONVERSATION_ID = "conversation_id";

  public ComposeBar composeBar;
  public ImagePageViewFragment imagePageViewFragment;

  /**
   * Two requests run for the same text. The light one's results are shown first and the full one
   * appends the rest. afterTextChanged cancels both whenever the text really changes.
   */
  private Request imageSearchLightRequest;
  private Request imageSearchRequest;
  private MemeTextView label;
  private FrameLayout labelContainer;
  private ProgressBar progressBar;
  private TextView instructionLabel;
  public boolean searchDisabled;
  /**
   * This is how many light results reached the screen. The full response skips that many; for
   * example, 5 light results and 20 full results leave 15 to append.
   */
  private int numLightResultsDisplayed;
  /**
   * Set when the field is emptied while a real image is still showing. The picture then stays
   * until the next non-empty text, which clears the pager and the history before searching again.
   */
  private boolean clearImageProviderOnNextTextChange;
  /**
   * Images the user had on screen before each new search, in order. Keeping them lets earlier
   * picks stay reachable before the new results. The list is cleared when the pager is reset.
   */
  private List<ImageInfo> previouslyShownImageInfos = Lists.newArrayList();
  private TextPosition textPosition = TextPosition.CENTER;
  /**
   * Caption text with hashtags removed. afterTextChanged recomputes it, and the label, the sent
   * message and the drawn share image all read it.
   */
  private String messageText = "";
  /**
   * Created on the thread that constructs the fragment; both delayed runnables are posted here.
   */
  private Handler handler = new Handler();
  private ImageButton leftArrowButton;
  private ImageButton rightArrowButton;
  /**
   * These four flags are cleared by configureForTutorial. The show helpers combine them with the
   * requested visibility each time they run, so a cleared flag keeps that view hidden.
   */
  private boolean showArrows = true;
  private boolean showProgressBar = true;
  private boolean showInstructionLabel = true;
  private boolean showClearButton = true;
  /**
   * Each pending runnable is kept so that a newer request can remove the earlier one before
   * posting, which restarts the timer.
   */
  private Runnable hideArrowsRunnable;
  private Runnable performImageSearchRunnable;
  /**
   * Text and hashtags from the last afterTextChanged. They are used to spot a single typed
   * character, unchanged hashtags, and a field emptied from one character.
   */
  private String previousText = "";
  private List<String> previousHashtags = Lists.newArrayList();

  private final AutoremovableObserver.AutoremoveManager autoremoveManager = AutoremoveManagerUtil.create();

  /**
   * Once set, taps no longer cycle the caption position, and the third-party drawing always
   * centres the caption vertically on the image.
   */
  private boolean textPositionDisabled;
  private FrameLayout imagePageViewFragmentContainer;

  /**
   * Without this bundle, a fragment created directly would have null arguments, and
   * conversationId() and isThirdParty() would fail. The factory methods replace it with their own
   * bundle.
   */
  public ComposeFragment()
  {
    Bundle args = new Bundle();
    setArguments(args);
  }

  public void addObserver(Observer observer)
  {
    observerList.addObserver(observer);
  }

  public void removeObserver(Observer observer)
  {
    observerList.removeObserver(observer);
  }

  /**
   * The conversation id lives only in the arguments; conversationId() reads it back on send and
   * for the analytics counter choice.
   */
  public static ComposeFragment createWithConversationId(String conversationId)
  {
    Bundle args = new Bundle();
    args.putString(CONVERSATION_ID, conversationId);

    ComposeFragment fragment = new ComposeFragment();
    fragment.setArguments(args);

    return fragment;
  }

  /**
   * The third-party flag turns send into drawing the caption onto the image and sharing it. It
   * also makes the keyboard back key close the screen and changes the instruction text to list the
   * app icons.
   */
  public static ComposeFragment createForThirdPartyApps()
  {
    Bundle args = new Bundle();
    args.putBoolean(THIRD_PARTY, true);

    ComposeFragment fragment = new ComposeFragment();
    fragment.setArguments(args);

    return fragment;
  }

  private String conversationId()
  {
    return getArguments().getString(CONVERSATION_ID);
  }

  private boolean isThirdParty()
  {
    // getBoolean returns false when the key is absent, so fragments from the other factory or the
    // plain constructor are not third-party.
    return getArguments().getBoolean(THIRD_PARTY);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The view tree is built in code. The compose bar is pinned to the bottom of the content
    // layout and the message area fills the space above it. The message area stacks, in drawing
    // order, the pager container, the caption container, the instruction label, the spinner and
    // two arrow buttons.
    FullScreenFrameLayout rootLayout = new FullScreenFrameLayout(getActivity());
    rootLayout.setBackgroundColor(getResources().getColor(R.color.pext_gray_background_color));


    final RelativeLayout contentLayout = new RelativeLayout(getActivity());
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    contentLayout.setLayoutParams(params);
    rootLayout.addView(contentLayout);

    composeBar = new ComposeBar(getActivity());
    params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    params.addRule(RelativeLayout.ALIGN_PARENT_START);
    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    params.addRule(RelativeLayout.ALIGN_PARENT_END);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    composeBar.setLayoutParams(params);
    composeBar.setId(COMPOSE_BAR);
    contentLayout.addView(composeBar);

    composeBar.hashtagButton.setOnClickListener(this);
    composeBar.sendButton.setOnClickListener(this);
    composeBar.editText.addTextChangedListener(this);
    composeBar.editText.setDrawableClickListener(this);
    // Send starts disabled; afterTextChanged enables it once the field holds text.
    enableSendButton(false);
    composeBar.overlaidButton.setVisibility(View.INVISIBLE);

    // This layout overrides measure and layout so that the caption container covers only the
    // image's fitted rectangle, not the whole area. The caption therefore stays inside a
    // letterboxed picture.
    RelativeLayout messageContentLayout = new RelativeLayout(getActivity()) {
      @Override
      protected void onLayout(boolean changed, int left, int top, int right, int bottom)
      {
        super.onLayout(changed, left, top, right, bottom);

        Rect imageFrame = windowRectForImage();
        // Skipped while the image rectangle is empty, for example before the first layout pass;
        // the container then keeps the bounds RelativeLayout gave it.
        if (imageFrame.height() > 0 && imageFrame.width() > 0) {
          Rect messageFrame = new Rect(imageFrame);
          // inset() trims each side by 5 percent. A 400x300 rectangle loses 20 and 15 per side and
          // becomes 360x270.
          messageFrame.inset((int) (messageFrame.width() * 0.05), (int) (messageFrame.height() * 0.05));

          int locations[] = new int[2];
          ((View) labelContainer.getParent()).getLocationInWindow(locations);

          // windowRectForImage gives window coordinates, but layout() needs coordinates relative
          // to this layout. Subtracting this layout's own window position converts them.
          messageFrame.offset(-locations[0], -locations[1]);

          labelContainer.layout(
              messageFrame.left,
              messageFrame.top,
              messageFrame.right,
              messageFrame.bottom);
        }
      }

      @Override
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
      {
        // The rectangle is computed the same way as in onLayout, so the EXACTLY measure matches
        // the bounds that onLayout assigns afterwards.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Rect imageFrame = windowRectForImage();
        if (imageFrame.height() > 0 && imageFrame.width() > 0) {
          Rect messageFrame = new Rect(imageFrame);
          messageFrame.inset((int) (messageFrame.width() * 0.05), (int) (messageFrame.height() * 0.05));

          labelContainer.measure(MeasureSpec.makeMeasureSpec(messageFrame.width(), MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(messageFrame.height(), MeasureSpec.EXACTLY));
        }
      }
    };
    params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    params.addRule(RelativeLayout.ALIGN_PARENT_START);
    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    params.addRule(RelativeLayout.ALIGN_PARENT_END);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    params.addRule(RelativeLayout.ABOVE, COMPOSE_BAR);
    messageContentLayout.setLayoutParams(params);
    contentLayout.addView(messageContentLayout);

    imagePageViewFragmentContainer = new FrameLayout(getActivity());
    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    imagePageViewFragmentContainer.setLayoutParams(params);
    imagePageViewFragmentContainer.setId(IMAGE_PAGE_VIEW_FRAGMENT_CONTAINER);
    messageContentLayout.addView(imagePageViewFragmentContainer);

    // The pager becomes a child fragment in the container, and this fragment observes its page
    // changes and taps. The container stays invisible until the first non-empty text.
    imagePageViewFragment = new ImagePageViewFragment();
    imagePageViewFragment.addObserver(this);
    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
    fragmentTransaction.add(IMAGE_PAGE_VIEW_FRAGMENT_CONTAINER, imagePageViewFragment).commit();
    imagePageViewFragmentContainer.setVisibility(View.INVISIBLE);

    labelContainer = new FrameLayout(getActivity());
    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    labelContainer.setLayoutParams(params);
    messageContentLayout.addView(labelContainer);

    label = new MemeTextView(getActivity());
    FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    labelParams.gravity = Gravity.CENTER;
    label.setLayoutParams(labelParams);
    // The same asset font is loaded again in send(), so the caption drawn onto a shared image
    // matches the on-screen label.
    Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(),"Coda-Heavy.otf");
    label.setTypeface(typeFace);
    label.setGravity(Gravity.CENTER);
    label.setTextSize(30);
    label.setTextColor(Color.WHITE);
    label.setVisibility(View.VISIBLE);
    label.setMaxLines(20);
    labelContainer.addView(label);

    instructionLabel = new TextView(getActivity());
    instructionLabel.setGravity(Gravity.CENTER);
    // The nested check comes before the third-party check. It applies the tutorial flags before
    // the spinner is created, so the showProgressBar(false) call below already respects them.
    if (isNestedFragment())
    {
      configureForTutorial();
      instructionLabel.setText("");
    }
    else if (isThirdParty())
    {
      String instructionText = getString(R.string.send_with_instruction_label);
      SpannableStringBuilder builder = new SpannableStringBuilder(instructionText + "\n\n");
      builder.append(ThirdPartyUtil.getAppIcons(getActivity(), true));
      instructionLabel.setText(builder, TextView.BufferType.SPANNABLE);
    }
    else
    {
      instructionLabel.setText(getResources().getText(R.string.instruction_label));
    }
    params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    instructionLabel.setLayoutParams(params);
    messageContentLayout.addView(instructionLabel);

    progressBar = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyle);
    params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.ALIGN_PARENT_END);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    // 15 dp is converted to pixels with the display density; a density of 2.0 gives a 30 px
    // margin.
    int margin = (int) (15.0f * getActivity().getResources().getDisplayMetrics().density);
    params.setMargins(margin, margin, margin, margin);
    progressBar.setLayoutParams(params);
    messageContentLayout.addView(progressBar);
    showProgressBar(false);

    leftArrowButton = new ImageButton(getActivity());
    params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    params.addRule(RelativeLayout.ALIGN_PARENT_START);
    margin = (int) (5.0f * getActivity().getResources().getDisplayMetrics().density);
    params.setMargins(margin, 0, 0, 0);
    leftArrowButton.setLayoutParams(params);
    // Colour 0 is fully transparent, so only the arrow icon is drawn.
    leftArrowButton.setBackgroundColor(0);
    leftArrowButton.setOnClickListener(this);
    leftArrowButton.setImageResource(R.drawable.ic_left_arrow_icon);
    messageContentLayout.addView(leftArrowButton);
    // The arrows start hidden. flashArrows later shows, for three seconds, only those the pager
    // can move towards.
    leftArrowButton.setVisibility(View.INVISIBLE);

    rightArrowButton = new ImageButton(getActivity());
    params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    params.addRule(RelativeLayout.CENTER_VERTICAL);
    params.addRule(RelativeLayout.ALIGN_PARENT_END);
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    margin = (int) (5.0f * getActivity().getResources().getDisplayMetrics().density);
    params.setMargins(0, 0, margin, 0);
    rightArrowButton.setLayoutParams(params);
    rightArrowButton.setOnClickListener(this);
    rightArrowButton.setBackgroundColor(0);
    rightArrowButton.setImageResource(R.drawable.ic_right_arrow_icon);
    messageContentLayout.addView(rightArrowButton);
    rightArrowButton.setVisibility(View.INVISIBLE);

    return rootLayout;
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // The listener is set on every resume, replacing the earlier one. The back key reported by the
    // edit text is sent to the activity's back handling.
    if (isThirdParty()) {
      composeBar.editText.setOnEditTextImeBackListener(new EditTextWithBackListener.BackListener() {
        @Override
        public void onImeBack(EditTextWithBackListener editText, String text)
        {
          getActivity().onBackPressed();
        }
      });
    }
  }

  @Override
  public ActionBarViewModel getActionBarViewModel()
  {
    // This screen asks for no action bar.
    ActionBarViewModel m = new ActionBarViewModel();
    m.showActionBar = false;
    return m;
  }

  @Override
  public InputViewModel getInputViewModel()
  {
    // Asks for the keyboard to be shown both at first display and on every resume, and never
    // hidden.
    InputViewModel m = new InputViewModel();
    m.showInitially = true;
    m.showOnResume = true;
    m.hideInitially = false;
    m.hideOnResume = false;
    return m;
  }

  private boolean isNestedFragment()
  {
    // Nested mode needs both the flag and an expiry later than now. A missing expiry reads as 0,
    // so a flag without an expiry never counts.
    SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
    if (sharedPref.getBoolean(KEY_NESTED, false))
    {
      if (System.currentTimeMillis() < sharedPref.getLong(KEY_NESTED_EXPIRY, 0))
        return true;
    }

    return false;
  }

  /**
   * Searches for the whole field text, hashtags included. afterTextChanged has already cancelled
   * and cleared both earlier requests before scheduling this call.
   */
  private void performImageSearch()
  {
    if (searchDisabled)
      return;

    showProgressBar(true);

    if (imageSearchRequest != null)
      imageSearchRequest.cancel();

    // Reset before the requests start, so the full response can tell whether light results reached
    // the screen first.
    this.numLightResultsDisplayed = 0;
    final String message = composeBar.editText.getText().toString();

    imageSearchRequest = Requests.imageSearchRequest(message, false, new Response.Listener<JSONArray>() {
      @Override
      public void onResponse(JSONArray jsonArray)
      {
        // The fragment may have detached while the request was in flight; then there is no UI to
        // update.
        if (getActivity() == null)
          return;

        // Once the full list is here, the light request is no longer needed. Cancelling it stops a
        // late light result from replacing the full list.
        if (imageSearchLightRequest != null)
          imageSearchLightRequest.cancel();

        // If no light results were shown, the full list goes through the merge path. Otherwise
        // only the entries past the light count are appended to the existing provider, so the page
        // being viewed is not reset.
        if (ComposeFragment.this.numLightResultsDisplayed == 0)
        {
          ComposeFragment.this.displaySearchResults(jsonArray);
        }
        else
        {
          List<ImageInfo> imageInfos = imageInfoArrayListForJsonArray(jsonArray);
          for (int i = ComposeFragment.this.numLightResultsDisplayed;
              i < imageInfos.size(); i++) {
            imagePageViewFragment.getImageProvider().addImageInfo(imageInfos.get(i));
          }
          imagePageViewFragment.imageInfosWereAddedToImageProvider();
        }

        Map<String, Object> properties = ImmutableMap.<String, Object>builder().
            put("count", jsonArray.length()).
            build();
        AnalyticsUtil.track("SearchSucceeded", properties, true);
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError)
      {
        if (getActivity() == null)
          return;

        // The spinner is hidden on error only when both requests have already delivered a
        // response; while one is still pending, its own listener deals with the spinner.
        if (ComposeFragment.this.imageSearchRequest != null && ComposeFragment.this.imageSearchRequest.hasHadResponseDelivered() &&
                ComposeFragment.this.imageSearchLightRequest != null && ComposeFragment.this.imageSearchLightRequest.hasHadResponseDelivered()) {
          showProgressBar(false);
        }

        AnalyticsUtil.trackFailedRequest("Search", volleyError);
      }
    });

    imageSearchLightRequest = Requests.imageSearchRequest(message, true, new Response.Listener<JSONArray>() {
      @Override
      public void onResponse(JSONArray jsonArray)
      {
        // Light results go through the same merge as a full list, and their count is then stored
        // for the full response to skip.
        displaySearchResults(jsonArray);

        numLightResultsDisplayed = jsonArray.length();

        Map<String, Object> properties = ImmutableMap.<String, Object>builder().
            put("count", jsonArray.length()).
            build();
        AnalyticsUtil.track("SearchLightSucceeded", properties, true);
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError volleyError)
      {
        if (ComposeFragment.this.imageSearchRequest != null && ComposeFragment.this.imageSearchRequest.hasHadResponseDelivered() &&
                ComposeFragment.this.imageSearchLightRequest != null && ComposeFragment.this.imageSearchLightRequest.hasHadResponseDelivered()) {
          showProgressBar(false);
        }
      }
    });
  }

  private void displaySearchResults(JSONArray results)
  {
    // Each JSON item becomes an ImageInfo before the shared merge below.
    List<ImageInfo> newImageInfos = imageInfoArrayListForJsonArray(results);
    displaySearchResults(newImageInfos);
  }

  /**
   * Merges history with new results. A real image currently on screen is first added to the
   * history, unless its URL matches the last history entry. Then a first new result with that same
   * URL is dropped from the passed list, which is modified in place. The pager gets the history
   * followed by the new results, built through createImageProviderWithBlankImage.
   */
  public void displaySearchResults(List<ImageInfo> newImageInfos)
  {
    ImageInfo previouslyShownLastImageInfo;
    if (previouslyShownImageInfos.size() > 0)
      previouslyShownLastImageInfo = previouslyShownImageInfos.get(previouslyShownImageInfos.size() - 1);
    else
      previouslyShownLastImageInfo = null;

    ImageInfo currentlyDisplayedImageInfo = imagePageViewFragment.imageInfoForCurrentImage();
    ImageInfo newFirstImageInfo;
    if (newImageInfos.size() > 0)
      newFirstImageInfo = newImageInfos.get(0);
    else
      newFirstImageInfo = null;

    // Recorded only when a full image or thumbnail is loaded, its info exists and is not the blank
    // entry, and its URL differs from the last history entry, so repeated searches do not stack
    // the same picture.
    if ((imagePageViewFragment.currentImage() != null || imagePageViewFragment.currentThumbnailImage() != null) &&
        currentlyDisplayedImageInfo != null && !imagePageViewFragment.isBlankImageInfo(currentlyDisplayedImageInfo) &&
        (previouslyShownLastImageInfo == null || !previouslyShownLastImageInfo.imageUrl.equals(currentlyDisplayedImageInfo.imageUrl)))
    {
      previouslyShownImageInfos.add(currentlyDisplayedImageInfo);
    }

    if (previouslyShownImageInfos.size() > 0)
      previouslyShownLastImageInfo = previouslyShownImageInfos.get(previouslyShownImageInfos.size() - 1);
    else
      previouslyShownLastImageInfo = null;

    // Example: history [A], currently showing B, new results [B, C, D]. The history becomes [A,
    // B], the new list becomes [C, D], and the pager gets [A, B, C, D].
    if (previouslyShownLastImageInfo != null && newFirstImageInfo != null &&
        previouslyShownLastImageInfo.imageUrl.equals(newFirstImageInfo.imageUrl))
    {
      newImageInfos.remove(0);
    }

    List<ImageInfo> imageInfos = Lists.newArrayList();
    imageInfos.addAll(previouslyShownImageInfos);
    imageInfos.addAll(newImageInfos);

    ImageProvider imageProvider = imagePageViewFragment.createImageProviderWithBlankImage(imageInfos);
    // The pager starts just past the history only when the provider has more entries than that
    // index. With a history of 2, index 3 is used when the count exceeds 3, and index 0 otherwise.
    int initialIndex = imageProvider.count() > previouslyShownImageInfos.size() + 1 ? previouslyShownImageInfos.size() + 1 : 0;
    imagePageViewFragment.setImageProvider(imageProvider, initialIndex);
    // After the provider is replaced, the caption is reframed, the spinner is hidden and the
    // arrows are flashed for the new position.
    updateFrameForLabel();
    showProgressBar(false);
    flashArrows();
  }

  /**
   * Splits on single spaces, skips empty words and words that start with '#', keeps each other
   * word up to its first '#', and rejoins with single spaces. For example, "hi  there#cat #dog"
   * becomes "hi there".
   */
  private String textFieldTextWithoutHashtags()
  {
    String[] words = composeBar.editText.getText().toString().split(" ");
    String rtn = "";
    boolean first = true;
    for (String word : words)
    {
      if (word.length() <= 0 || word.substring(0, 1).equals("#"))
        continue;
      String wordWithoutEmbeddedHashtags = word.split("#")[0];
      if (!first)
        rtn += " ";
      first = false;
      rtn += wordWithoutEmbeddedHashtags;
    }

    return rtn;
  }

  /**
   * Collects words that start with '#' and have at least one more character, without that first
   * '#'. Tags inside a word are not collected. For example, "a#b #cat #" gives ["cat"].
   */
  private List<String> hashtagsForTextField()
  {
    String[] words = composeBar.editText.getText().toString().split(" ");
    List<String> rtn = Lists.newArrayList();
    for (String word : words)
    {
      if (word.length() <= 1 || !word.substring(0, 1).equals("#"))
        continue;
      String wordWithoutHashtag = word.substring(1, word.length());
      rtn.add(wordWithoutHashtag);
    }
    return rtn;
  }

  private List<ImageInfo> imageInfoArrayListForJsonArray(JSONArray itemJsonArray)
  {
    List<Item> items = null;
    try
    {
      items = JsonUtil.createModelArrayFromJsonArray(Item.class, itemJsonArray);
    }
    catch (JsonModelException e)
    {
      // A parse failure throws AssertionError instead of showing partial results.
      throw new AssertionError(e);
    }

    List<ImageInfo> array = Lists.newArrayList();
    for (Item item : items)
    {
      ImageInfo imageInfo = new ImageInfo();
      imageInfo.imageUrl = item.link;
      imageInfo.thumbnailUrl = item.image.thumbnailLink;
      // Each item's link, thumbnail link and image dimensions are copied; the size later drives
      // the aspect fit and the stored message size.
      imageInfo.size = new Size(item.image.width, item.image.height);
      array.add(imageInfo);
    }

    return array;
  }

  private void send()
  {
    // Does nothing if the fragment has detached.
    if (getActivity() == null)
      return;

    if (!isThirdParty())
    {
      final ImageInfo imageInfo;
      {ImageInfo currentImageInfo = imagePageViewFragment.imageInfoForCurrentImage();
      if (imagePageViewFragment.isBlankImageInfo(currentImageInfo))
      {
        // If there is no message to be sent, don't send.  If there is a message to be sent
        // and no image, send using default dimensions and no URLs.
        if (messageText.length() == 0)
          return;

        // A caption with no picture is sent with empty URLs and a 320x160 size, the same default
        // that currentImageSize falls back to.
        imageInfo = new ImageInfo();
        imageInfo.thumbnailUrl = "";
        imageInfo.imageUrl = "";
        imageInfo.size = new Size(320, 160);
      } else
      {
        imageInfo = currentImageInfo;
      }
      }

      {Map<String, Object> properties = ImmutableMap.<String, Object> builder().
          put("blank", imagePageViewFragment.imageInfoForCurrentImage() == null).
          put("hashtags", hashtagsForTextField().size()).
          put("swipe", imagePageViewFragment.userDidChangeImage()).
          put("textPosition", textPosition.ordinal()).
          build();
      String event = "MessageSent";

      // When the conversation's phone number equals PextOwl's, the per-person counter uses a
      // different name; the tracked event keeps the name MessageSent.
      if (ConversationIds.isPhoneNumber(conversationId())) {
        long phoneNumber = ConversationIds.getPhoneNumber(conversationId());

        if (PextOwl.phoneNumber() == phoneNumber) {
          event = "MessageSentPextOwl";
        }
      }

      AnalyticsUtil.track("MessageSent", properties);
      AnalyticsUtil.getMixpanel().getPeople().increment(event, 1.0);
      }

      // The label is reframed first so its gravity matches textPosition. Measuring at the label's
      // width with AT_MOST then gives the real text height, capped at the label height.
      updateFrameForLabel();

      Rect imageFrame = windowRectForImage();
      Rect messageFrame = windowRectFromView(label);

      label.measure(
          View.MeasureSpec.makeMeasureSpec(label.getWidth(), View.MeasureSpec.EXACTLY),
          View.MeasureSpec.makeMeasureSpec(label.getHeight(), View.MeasureSpec.AT_MOST));

      // messageFrame starts as the label's full bounds, and its top moves to where the gravity
      // puts the text. For example, with a label 300 high and text 100 high, CENTER adds 100 and
      // BOTTOM adds 200; the bottom is then top plus 100.
      switch (textPosition)
      {
        case TOP:
          break;
        case CENTER:
          messageFrame.top += (messageFrame.height() - label.getMeasuredHeight()) / 2;
          break;
        case BOTTOM:
          messageFrame.top += messageFrame.height() - label.getMeasuredHeight();
          break;
      }
      messageFrame.bottom = messageFrame.top + label.getMeasuredHeight();

      // The frame is stored as fractions of the image rectangle so it can be scaled to any display
      // size. With an image left of 40 and width 400, and a caption left of 60 and width 360, x is
      // 0.05 and width is 0.9.
      Frame frame = new Frame();
      frame.x = ((float) messageFrame.left - imageFrame.left) / imageFrame.width();
      frame.y = ((float) messageFrame.top - imageFrame.top) / imageFrame.height();
      frame.width = (float) messageFrame.width() / imageFrame.width();
      frame.height = (float) messageFrame.height() / imageFrame.height();

      // The position resets for the next message only after the analytics above and the frame have
      // used it.
      textPosition = TextPosition.CENTER;

      // The swipe flag is cleared so the next message's analytics starts from no change.
      imagePageViewFragment.clearUserDidChangeImage();

      Image image = new Image();
      image.height = imageInfo.size.getHeight();
      image.width = imageInfo.size.getWidth();
      image.thumbnailLink = imageInfo.thumbnailUrl != null ? imageInfo.thumbnailUrl : "";

      Item item = new Item();
      item.link = imageInfo.imageUrl != null ? imageInfo.imageUrl : "";
      item.image = image;

      final PextMessage message = new PextMessage();
      message.text = messageText;
      message.item = item;
      message.textFrame = frame;
      // Seconds since the epoch, from integer division of milliseconds.
      message.date = new Date().getTime() / 1000;
      message.hashtags = Lists.newArrayList(hashtagsForTextField());

      MessageSender.sharedSender().sendMessage(message, conversationId());
      // The brief one-space text matters. When the field then goes empty, afterTextChanged sees
      // previousText of length 1 and clears the pager and history at once, instead of keeping the
      // sent picture until the next keystroke. That second change also cancels the search
      // scheduled for " ".
      composeBar.editText.setText(" ");
      composeBar.editText.setText("");

    // Only the conversation branch notifies observers; the share branch leaves the screen open.
    observerList.proxy().composeFragmentDidEndComposing(this);
    }
    else
    {
      // The full bitmap is preferred, with the thumbnail as fallback; with neither loaded there is
      // nothing to share.
      Bitmap currentImage = imagePageViewFragment.currentImage();
      if (currentImage == null)
      {
        currentImage = imagePageViewFragment.currentThumbnailImage();
        if (currentImage == null)
        {
          return;
        }
      }

      // copy() needs a config, so ARGB_8888 is used when the bitmap reports none. The mutable copy
      // lets the canvas draw on it without changing the bitmap the pager shows.
      Bitmap.Config bitmapConfig = currentImage.getConfig();
      if (bitmapConfig == null) {
        bitmapConfig = Bitmap.Config.ARGB_8888;
      }

      currentImage = currentImage.copy(bitmapConfig, true);

      // Narrow images are scaled up to width 640, keeping the aspect ratio with integer maths; for
      // example, 320x240 becomes 640x480.
      if (currentImage.getWidth() < 640) {
        int height = currentImage.getHeight() * 640 / currentImage.getWidth();
        currentImage = Bitmap.createScaledBitmap(currentImage, 640, height, false);
      }

      // The caption area is the image inset 5 percent per side, matching the on-screen label; a
      // 640x480 image gives a 576x432 area.
      Rect frame = new Rect(0, 0, currentImage.getWidth(), currentImage.getHeight());
      frame.inset((int)(frame.width()*0.05), (int)(frame.height()*0.05));

      Canvas canvas = new Canvas(currentImage);

      Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(),"Coda-Heavy.otf");
      int textFontSize = 60;

      // The caption is drawn twice: a black 4 px stroke first, then white fill at the same size,
      // which gives outlined letters.
      TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      textPaint.setARGB(255, 0, 0, 0);
      textPaint.setTextSize(textFontSize);
      textPaint.setFakeBoldText(true);
      textPaint.setTypeface(typeFace);
      textPaint.setStyle(Paint.Style.STROKE);
      textPaint.setStrokeWidth(4);

      TextPaint textFillPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      textFillPaint.setARGB(255, 255, 255, 255);
      textFillPaint.setTextSize(textFontSize);
      textFillPaint.setTypeface(typeFace);
      textFillPaint.setStyle(Paint.Style.FILL);

      // Small half-transparent white text in the bottom-right corner. getTextBounds measures it so
      // it can be right-aligned 10 px from the edge.
      TextPaint underlineTextFillPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      underlineTextFillPaint.setARGB(122, 255, 255, 255);
      underlineTextFillPaint.setTextSize(25);
      underlineTextFillPaint.setStyle(Paint.Style.FILL);
      
      Rect bounds = new Rect();
      String str = "app.example";
      underlineTextFillPaint.getTextBounds(str, 0, str.length(), bounds);

      Paint paint = new Paint();
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.argb(200, 0, 0, 0));
      int xOffset = currentImage.getWidth() - 10;
      // The dark box runs from 12 px left of the text to the right edge and covers the bottom 30
      // px.
      Rect rectangle = new Rect(xOffset - bounds.width() - 12, currentImage.getHeight() - 30, currentImage.getWidth(), currentImage.getHeight());

      // The outline font shrinks one pixel at a time until the wrapped text fits the frame height.
      // The fill layout uses the final size, so both layouts wrap into the same lines.
      StaticLayout textLayout = new StaticLayout(messageText, textPaint, frame.width(), Layout.Alignment.ALIGN_CENTER, (float) 1, (float) 0, false);
      while (textLayout.getHeight() > frame.height())
      {
        textFontSize--;
        textPaint.setTextSize(textFontSize);
        textLayout = new StaticLayout(messageText, textPaint, frame.width(), Layout.Alignment.ALIGN_CENTER, (float) 1, (float) 0, false);
      }
      textFillPaint.setTextSize(textFontSize);
      StaticLayout textFillLayout = new StaticLayout(messageText, textFillPaint, frame.width(), Layout.Alignment.ALIGN_CENTER, (float) 1, (float) 0, false);

      // The x offset is the frame's left edge because the layouts centre each line within the
      // frame width. Vertical placement defaults to the centre of the whole image; TOP and BOTTOM
      // use the frame edges unless positioning is disabled.
      int centerX = frame.left;
      int centerY = (currentImage.getHeight() - textLayout.getHeight()) / 2;
      int underlinePositionY = currentImage.getHeight() - 8;
      if (!textPositionDisabled) {
        switch (textPosition) {
          case TOP:
            centerY = frame.top;
            break;
          case BOTTOM:
            centerY = frame.bottom - textLayout.getHeight();
            break;
        }
      }

      // The corner box and text are drawn before translate() so they use image coordinates; the
      // caption layouts are then drawn at the offset.
      canvas.drawRect(rectangle, paint);
      canvas.drawText(str, xOffset - bounds.width(), underlinePositionY, underlineTextFillPaint);
      canvas.translate(centerX, centerY);
      textLayout.draw(canvas);
      textFillLayout.draw(canvas);

      InputUtil.hideKeyboard(getActivity());

      // The edited bitmap is handed over as a URI, and the read-permission flag lets the chosen
      // app open it.
      Uri imageUri = ImageUtil.getImageUri(getActivity(), currentImage);

      Intent shareIntent = new Intent();
      shareIntent.setAction(Intent.ACTION_SEND);
      shareIntent.setData(imageUri);
      shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
      shareIntent.setType("image/jpeg");
      shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_with)));

      Map<String, Object> properties = ImmutableMap.<String, Object>builder().
              put("hashtags", hashtagsForTextField().size()).
              put("swipe", imagePageViewFragment.userDidChangeImage()).
              put("textPosition", textPosition.ordinal()).
              put("thirdParty", true).
              build();
      AnalyticsUtil.track("MessageShareChooserStarted", properties);
      AnalyticsUtil.getMixpanel().getPeople().increment("MessageShareChooserStarted", 1.0);
    }
  }

  @Override
  public void imagePageViewFragmentDidShowImageWithInfo(ImagePageViewFragment imagePageViewFragment, ImageInfo imageInfo, int position)
  {
    updateFrameForLabel();
    hideInvalidArrows();
    observerList.proxy().composeFragmentDidDisplayNewImage(this);
  }

  public void setTextPositionDisabled()
  {
    // Stops taps from cycling the position and makes the shared image centre its caption.
    textPositionDisabled = true;
  }

  /**
   * The flags are read each time the helpers run, so a later call takes effect at the next update;
   * onCreateView applies this in nested mode.
   */
  public void configureForTutorial()
  {
    showArrows = false;
    showProgressBar = false;
    showInstructionLabel = false;
    showClearButton = false;
  }

  @Override
  public void imagePageViewFragmentWasPressed(ImagePageViewFragment imagePageViewFragment)
  {
    flashArrows();

    if (!textPositionDisabled)
    {
      int textPositionOrdinal = (textPosition.ordinal() + 1) % TextPosition.values().length;
      textPosition = TextPosition.values()[textPositionOrdinal];
      updateFrameForLabel();
    }
  }

  /**
   * A view's bounds are relative to its parent, so adding the parent's window location gives
   * window coordinates.
   */
  private Rect windowRectFromView(View view)
  {
    Rect rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    int windowLoc[] = new int[2];
    ((View) view.getParent()).getLocationInWindow(windowLoc);
    rect.offset(windowLoc[0], windowLoc[1]);
    return rect;
  }

  /**
   * Aspect-fits the current image into the pager container. Example: a 400x600 container and an
   * 800x600 image give ratios of 0.5 and 1.0, so the width fits; the height becomes 300, top moves
   * down 150, and bottom is top plus 300. A zero-sized image returns the whole container.
   */
  private Rect windowRectForImage()
  {
    Rect imageFrame = windowRectFromView(imagePageViewFragmentContainer);
    Size imageSize = currentImageSize();

    if (imageSize.getHeight() == 0 || imageSize.getWidth() == 0)
      return imageFrame;

    if ((float) imageFrame.width() / imageSize.getWidth() > (float) imageFrame.height() / imageSize.getHeight())
    {
      float newWidth = (float) imageFrame.height() / imageSize.getHeight() * imageSize.getWidth();
      imageFrame.left += (int) ((imageFrame.width() - newWidth) / 2);
      imageFrame.right = (int)(imageFrame.left + newWidth);
    }
    else
    {
      float newHeight = (float) imageFrame.width() / imageSize.getWidth() * imageSize.getHeight();
      imageFrame.top += (imageFrame.height() - newHeight) / 2;
      imageFrame.bottom = (int)(imageFrame.top + newHeight);
    }

    return imageFrame;
  }

  /**
   * Only the label's gravity changes here. requestLayout makes the message area measure and lay
   * out again, which fits the container to the image rectangle.
   */
  private void updateFrameForLabel()
  {
    switch (textPosition)
    {
      case TOP:
        label.setGravity(Gravity.TOP | Gravity.CENTER);
        break;
      case CENTER:
        label.setGravity(Gravity.CENTER);
        break;
      case BOTTOM:
        label.setGravity(Gravity.BOTTOM | Gravity.CENTER);
        break;
    }
    label.requestLayout();
  }

  /**
   * Falls back from full bitmap to thumbnail to the stored info size, and finally to 320x160 when
   * no info exists.
   */
  private Size currentImageSize()
  {
    Size size;
    Bitmap image = imagePageViewFragment.currentImage();
    if (image != null)
    {
      size = new Size(image.getWidth(), image.getHeight());
    }
    else
    {
      Bitmap thumbnailImage = imagePageViewFragment.currentThumbnailImage();
      if (thumbnailImage != null)
      {
        size = new Size(thumbnailImage.getWidth(), thumbnailImage.getHeight());
      }
      else
      {
        ImageInfo imageInfo = imagePageViewFragment.imageInfoForCurrentImage();
        size = imageInfo != null ? imageInfo.size : new Size(320, 160);
      }
    }

    return size;
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {

  }

  /**
   * When exactly one character was added and it is a '#' right after a non-space, a space is
   * inserted before it so it starts a new hashtag; for example, "hello#" becomes "hello #". The
   * nested call from setText sees a growth of two characters, so it does not repeat.
   */
  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
    String newText = s.toString();

    // A newly typed '#' that directly follows a word gets a space in front of it,
    // so that it starts a new hashtag.
    if (newText.length() - previousText.length() == 1 && newText.length() > 1 && newText.charAt(newText.length() - 1)=='#' && newText.charAt(newText.length() - 2) != ' ')
    {
      String modifiedNewText = newText.substring(0, newText.length() - 1) + " #";
      composeBar.editText.setText(modifiedNewText);
      composeBar.editText.setSelection(modifiedNewText.length()); 
    }
  }

  @Override
  public void afterTextChanged(Editable s)
  {
    // Text set while the fragment is not resumed updates neither the caption nor the search.
    if (!isResumed())
    {
      return;
    }
    messageText = textFieldTextWithoutHashtags();
    label.setText(messageText);
    label.setVisibility(messageText.length() > 0 ? View.VISIBLE : View.INVISIBLE);
    composeBar.editText.showClearButton(showClearButton && composeBar.editText.getText().length() != 0);

    // A non-empty hashtag list that has not changed means only the caption was edited, so no new
    // search starts. previousText is still updated to keep single-character detection correct.
    List<String> hashtags = hashtagsForTextField();
    if (!hashtags.isEmpty() && hashtags.equals(previousHashtags))
    {
      previousText = s.toString();
      return;
    }

    if (performImageSearchRunnable != null)
    {
      handler.removeCallbacks(performImageSearchRunnable);
      performImageSearchRunnable = null;
    }

    if (imageSearchRequest != null)
    {
      imageSearchRequest.cancel();
      imageSearchRequest = null;
    }

    if (imageSearchLightRequest != null)
    {
      imageSearchLightRequest.cancel();
      imageSearchLightRequest = null;
    }

    // For an emptied field, the shown picture is kept and clearing is deferred when previousText
    // was not one character and a real image is loaded. Selecting all of "cat" and deleting keeps
    // the image, while backspacing "c" clears everything at once.
    if (composeBar.editText.getText().length() == 0)
    {
      ImageInfo currentImageInfo = imagePageViewFragment.imageInfoForCurrentImage();

      if (previousText.length() != 1 &&
          (imagePageViewFragment.currentImage() != null || imagePageViewFragment.currentThumbnailImage() != null) &&
              !imagePageViewFragment.isBlankImageInfo(currentImageInfo))
      {
        clearImageProviderOnNextTextChange = true; 
      }
      else
      {
        imagePageViewFragment.setImageProvider(null, 0);
        enableSendButton(false);
        showInstructionLabel(true);
        imagePageViewFragmentContainer.setVisibility(View.INVISIBLE);
        previouslyShownImageInfos.clear();
      }

      showProgressBar(false);
    }
    else
    {
      // The first text after a deferred clear starts from an empty pager and history.
      if (clearImageProviderOnNextTextChange)
      {
        clearImageProviderOnNextTextChange = false;
        imagePageViewFragment.setImageProvider(null, 0);
        previouslyShownImageInfos.clear();
      }

      // The search is debounced. Each qualifying edit removes the pending runnable first, so the
      // search runs only once the text has been unchanged for 500 ms.
      showProgressBar(true);
      performImageSearchRunnable = new Runnable() {
        @Override
        public void run()
        {
          ComposeFragment.this.performImageSearch();
        }
      };
      handler.postDelayed(performImageSearchRunnable, 500);

      enableSendButton(true);
      showInstructionLabel(false);
      imagePageViewFragmentContainer.setVisibility(View.VISIBLE);
    }

    previousText = s.toString();
    previousHashtags = hashtagsForTextField();
  }

  @Override
  public void onClickEditText()
  {
    // Called through the edit text's drawable click listener; emptying the field runs the
    // empty-text branch of afterTextChanged.
    composeBar.editText.setText("");
  }

  private void enableSendButton(boolean enable)
  {
    composeBar.sendButton.setEnabled(enable);
    // Black text when enabled, grey when disabled.
    composeBar.sendButton.setTextColor(enable ? Color.parseColor("#000000") : Color.parseColor("#808080"));
  }

  @Override
  public void onClick(View v)
  {
    // The click is matched to its source by view identity.
    if (v == composeBar.hashtagButton)
    {
      // Appending goes through onTextChanged, which may add a space before the '#'.
      composeBar.editText.append("#");
    }
    else if (v == leftArrowButton)
    {
      imagePageViewFragment.moveLeft(true);
      flashArrows();
    }
    else if (v == rightArrowButton)
    {
      imagePageViewFragment.moveRight(true);
      flashArrows();
    }
    else if (v == composeBar.sendButton)
    {
      send();
    }
  }

  /**
   * Shows only the arrows the pager can move towards and restarts the three-second hide timer, so
   * repeated taps keep the arrows visible.
   */
  private void flashArrows()
  {
    if (showArrows)
    {
      if (hideArrowsRunnable != null)
      {
        handler.removeCallbacks(hideArrowsRunnable);
        hideArrowsRunnable = null;
      }

      rightArrowButton.setVisibility(imagePageViewFragment.canMoveRight() ? View.VISIBLE : View.INVISIBLE);
      leftArrowButton.setVisibility(imagePageViewFragment.canMoveLeft() ? View.VISIBLE : View.INVISIBLE);

      hideArrowsRunnable = new Runnable() {
        @Override
        public void run()
        {
          ComposeFragment.this.hideArrows(true);
        }
      };
      handler.postDelayed(hideArrowsRunnable, 3000);
    }
  }

  private void showInstructionLabel(boolean visible)
  {
    // The instruction text appears only when it is both requested and allowed by the tutorial
    // flag.
    instructionLabel.setVisibility(visible && showInstructionLabel ? View.VISIBLE : View.INVISIBLE);
  }

  private void showProgressBar(boolean visible)
  {
    if (!showProgressBar)
    {
       // With the spinner disabled, every call hides it, whatever was requested.
       progressBar.setVisibility(View.INVISIBLE);
    }
    else
    {
      progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
  }

  private void hideArrows(boolean animated)
  {
    leftArrowButton.setVisibility(View.INVISIBLE);
    rightArrowButton.setVisibility(View.INVISIBLE);
  }

  /**
   * Hides only the arrows that lost a valid direction after a page change; arrows that are still
   * valid keep their current visibility.
   */
  private void hideInvalidArrows()
  {
    if (!imagePageViewFragment.canMoveLeft())
    {
      leftArrowButton.setVisibility(View.INVISIBLE);
    }

    if (!imagePageViewFragment.canMoveRight())
    {
      rightArrowButton.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  public AutoremovableObserver.AutoremoveManager getAutoRemoveManager()
  {
    return autoremoveManager;
  }

  @Override
  public void onDetach()
  {
    super.onDetach();

    // Runs after the super call, so the registered auto-remove listeners are told each time the
    // fragment detaches.
    getAutoRemoveManager().notifyListeners();
  }
}
