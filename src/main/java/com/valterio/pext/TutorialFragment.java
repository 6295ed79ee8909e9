/*
 * Runs an interactive, timed walkthrough of the composer: a child ComposeFragment is embedded, and
 * the user is guided through tapping the text area, swiping an image and tapping the hashtag
 * button while scripted text is typed and canned search results appear. Each user action goes
 * through performAction, which logs analytics for the finished stage, resets the stage timer,
 * bumps stageNumber and schedules the next steps on mHandler with cumulative delays. Animation end
 * callbacks chain prompt text to the next hint circle. A transparent overlay button blocks touches
 * except during the swipe stage. Leaving marks the tutorial as finished in preferences and
 * navigates away.
 */
package com.valterio.pext;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.common.collect.ImmutableMap;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class TutorialFragment extends Fragment implements ActionBarViewModel.Provider {
    /**
     * Argument key set by forReplay; when true, exitTutorial pops only this fragment instead of
     * resetting the stack.
     */
    public static final String REPLAY_MODE = "replay_mode";
    public static final String DID_FINISH_TUTORIAL = "DID_FINISH_TUTORIAL";
    /**
     * One minute, used as the lifetime of the nesting flag written in onCreate.
     */
    public static final long ONE_MINUTE_IN_MILLIS = 60000;//millisecs
    /**
     * Counts completed stages, from 0 before Begin to 5 after Get Started; the main button reads
     * it to decide which action a click means.
     */
    private int stageNumber;
    /**
     * Start time of the current stage in milliseconds, reset on each action so analytics report
     * seconds spent per stage.
     */
    private long stageStartTime;
    /**
     * Every delayed step is posted here, so removing its callbacks cancels the rest of the script.
     */
    private Handler mHandler;

    private TextView mainText;
    private TextView mainButton;
    private TextView tapCircle;
    private ImageView swipeCircle;
    private ImageView closeButton;
    private ImageView progressBar;
    private Button overlaidButton;

    private ComposeFragment composeFragment;

    private RelativeLayout phoneLayout;

    /**
     * While true, the matching hint animation restarts itself each time it ends.
     */
    private boolean mRepeatTapCircleAnimation;
    private boolean mRepeatSwipeCircleAnimation;
    /**
     * Lets only the first page scroll after the swipe hint appears trigger SWIPE_IMAGE.
     */
    private boolean mSwipeCircleShowing = false;
    /**
     * Guards onStart so controls are wired and the timer started once, even if onStart runs again.
     */
    private boolean hasStarted;
    /**
     * Set only by GET_STARTED_BUTTON, so DemoDone reports false when the user skips via the close
     * button.
     */
    private boolean completed;

    /**
     * Virtual keyboard character map that getKeyCode uses for characters without an explicit
     * mapping.
     */
    KeyCharacterMap mKeyCharacterMap = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD);

    /**
     * Selects which set of bundled drawables showSearchResults hands to the composer.
     */
    public enum SearchResult {
        LUNCH, BURGER, HAPPY_FACE
    }

    /**
     * Work to run once the prompt text slide-up animation ends; this is how prompts hand off to
     * the next hint.
     */
    private abstract class AnimateEndCallback {
        public abstract void run();
    }

    /**
     * User events that advance the script; each case in performAction ends one stage.
     */
    public enum Action {
        BEGIN_BUTTON, TAP_TEXT_AREA, SWIPE_IMAGE, TAP_HASHTAG, GET_STARTED_BUTTON, CLOSE_BUTTON
    }

    /**
     * Creates an empty arguments bundle so forReplay can write into it before the fragment is
     * added.
     */
    public TutorialFragment() {
        mHandler = new Handler();
        setArguments(new Bundle());
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public TutorialFragment forReplay() {
        getArguments().putBoolean(REPLAY_MODE, true);
        return this;
    }

    /**
     * Writes a nesting flag and an expiry one minute from now into the activity's private
     * preferences; onDestroyView removes both keys.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("ComposeFragmentNested", true);
        editor.putLong("ComposeFragmentNestedAutoExpiry", new Date(System.currentTimeMillis() + ONE_MINUTE_IN_MILLIS).getTime());
        editor.commit();
        super.onCreate(savedInstanceState);
    }

    /**
     * The view lookups in initControls need the view from onCreateView, which is why setup happens
     * here rather than in onCreate.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (!hasStarted) {
            stageStartTime = System.currentTimeMillis();
            initControls();
            hasStarted = true;
        }
    }

    /**
     * Reads the child composer's composeBar, so it must run after the child fragment has created
     * its views.
     */
    private void initComposer() {
        composeFragment.composeBar.hashtagButton.setEnabled(false);
        composeFragment.composeBar.sendButton.setEnabled(false);

        //Hack, resize composer overlay
        composeFragment.composeBar.overlaidButton.setVisibility(View.VISIBLE);
        composeFragment.composeBar.overlaidButton.setEnabled(true);
        // Search button and suggestions are turned off so only the scripted results appear.
        composeFragment.searchDisabled = true;    									//disable search button and suggestions
        int screenHeight = getActivity().getResources().getConfiguration().screenHeightDp;
        // Takes two thirds of the screen height after subtracting 40dp; for a 640dp screen that is
        // (600 * .66) = 396dp, then converted to pixels.
        int phoneLayoutHeight = (int) ((screenHeight - 40) * .66);            //number to match.  seems to conflict with actionbar
        phoneLayout.getLayoutParams().height = ResourceUtil.dpToPixels(this.getActivity(), phoneLayoutHeight);
    }


    /**
     * Binds the views, prepares the composer, hides the keyboard, wires the buttons and finally
     * blocks touches until the swipe stage.
     */
    private void initControls() {
        mainText = (TextView) getView().findViewById(R.id.intro_text);
        mainButton = (TextView) getView().findViewById(R.id.begin_button);
        tapCircle = (TextView) getView().findViewById(R.id.tap_circle);
        swipeCircle = (ImageView) getView().findViewById(R.id.swipe_circle);
        closeButton = (ImageView) getView().findViewById(R.id.close_button);
        progressBar = (ImageView) getView().findViewById(R.id.progress_bar);
        overlaidButton = (Button) getView().findViewById(R.id.overlaid_button);
        phoneLayout = (RelativeLayout) getView().findViewById(R.id.phone_layout);

        initComposer();

        // Hide the soft keyboard
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        // The same button serves as Begin at stage 0 and as Get Started at the end; it is hidden
        // in between, so other stages cannot reach either action.
        mainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stageNumber == 0) {
                    performAction(Action.BEGIN_BUTTON);
                } else {
                    performAction(Action.GET_STARTED_BUTTON);
                }
            }
        });
        // Skipping exits first, then reports how long the current stage ran and which stage was
        // reached.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitTutorial();
                Map<String, Object> properties = ImmutableMap.<String, Object>builder()
                        .put("time", (System.currentTimeMillis() - stageStartTime) / 1000)
                        .put("stageNumber", stageNumber)
                        .build();
                AnalyticsUtil.track("DemoSkipped", properties);
            }
        });
        closeButton.setVisibility(View.VISIBLE);
        // Resize keyboard image to match message view's width
        final RelativeLayout messageView = (RelativeLayout) getView().findViewById(R.id.message_view);
        // The listener removes itself after the first layout pass, so the keyboard image is sized
        // to the message view's width once, after that width is known.
        messageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                ImageView keyboardImage = (ImageView) getView().findViewById(R.id.keyboard);
                keyboardImage.getLayoutParams().width = messageView.getWidth();
                keyboardImage.requestLayout();
                messageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        // Consumes every touch, so while this button is visible nothing underneath can be reached.
        overlaidButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        enableScreenInteraction(false);
    }

    /**
     * Elapsed stage time in whole seconds by integer division: 2500 ms gives 2.
     */
    private Map<String, Object> propertiesWithStageTime() {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("time", (System.currentTimeMillis() - stageStartTime) / 1000);
        return properties;
    }

    /**
     * Every case first tracks the finished stage with its duration, then resets the timer and
     * increments stageNumber before scheduling the next steps.
     */
    private void performAction(Action action) {
        switch (action) {
            case BEGIN_BUTTON:
                AnalyticsUtil.track("DemoBeginComplete", propertiesWithStageTime());
                stageStartTime = System.currentTimeMillis();
                stageNumber++;
                mainButton.setVisibility(View.INVISIBLE);
                animateMainText(R.string.tutorial_enter_message, new AnimateEndCallback() {
                    public void run() {
                        showTapCircle(false);
                    }
                });
                break;
            case TAP_TEXT_AREA: {
                AnalyticsUtil.track("DemoEnterMessageComplete", propertiesWithStageTime());
                stageStartTime = System.currentTimeMillis();
                stageNumber++;
                hideTapCircle();
                // Returns the delay of the last typed character, so results appear 300 ms after
                // typing ends and the swipe prompt 3 seconds after it.
                int endTime = typeOnComposeScreen(getString(R.string.tutorial_lunch));
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        // If the fragment has been detached by the time this runs, its state and
                        // an exception are logged to Crashlytics instead of showing results.
                        if (getActivity() != null) {
                            showSearchResults(SearchResult.LUNCH);
                        } else {
                            CrashlyticsUtil.logFragmentState(TutorialFragment.this);
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            Crashlytics.logException(new IllegalStateException());
                        }
                    }
                }, endTime + 300);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        setProgress(2);
                        animateMainText(R.string.tutorial_swipe, new AnimateEndCallback() {
                            public void run() {
                                showSwipeCircle();
                                // Hiding the overlay lets the user swipe the image pager, which
                                // fires SWIPE_IMAGE.
                                enableScreenInteraction(true);
                            }
                        });
                    }
                }, endTime + 3000);
                break;
            }
            case SWIPE_IMAGE: {
                AnalyticsUtil.track("DemoSwipeComplete", propertiesWithStageTime());
                stageStartTime = System.currentTimeMillis();
                stageNumber++;
                hideSwipeCircle();
                // Touches are blocked again right after the swipe so the user cannot interfere
                // while the next prompt plays.
                enableScreenInteraction(false);
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        setProgress(3);
                        animateMainText(R.string.tutorial_add_hashtag, new AnimateEndCallback() {
                            public void run() {
                                showTapCircle(true);
                            }
                        });
                    }
                }, 2000);
                break;
            }
            case TAP_HASHTAG: {
                AnalyticsUtil.track("DemoHashtagComplete", propertiesWithStageTime());
                stageStartTime = System.currentTimeMillis();
                stageNumber++;
                hideTapCircle();
                // Builds one timeline: type the first hashtag, show burger results, pause 3 s,
                // delete it character by character, pause 0.8 s, type the second hashtag and show
                // happy-face results.
                int endTime = typeOnComposeScreen(getString(R.string.tutorial_hashtag1));
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        showSearchResults(SearchResult.BURGER);
                    }
                }, endTime + 300);

                endTime += 3000;    //wait here so people understand.
                // Deletion continues from the advanced delay and returns the time of the last
                // delete, which the next typing starts from.
                endTime = removeFromComposeScreen(getString(R.string.tutorial_hashtag1).length(), endTime);

                endTime += 800;            //wait, then show next text
                endTime = typeOnComposeScreen(getString(R.string.tutorial_hashtag2), endTime);

                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        showSearchResults(SearchResult.HAPPY_FACE);
                    }
                }, endTime + 300);
                // Three seconds after the last character, the final prompt appears, and the Get
                // Started button is shown when its animation ends.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        animateMainText(R.string.tutorial_go_crazy, new AnimateEndCallback() {
                            public void run() {
                                showGetStartedButton();
                            }
                        });
                    }
                }, endTime + 3000);
                break;
            }
            case GET_STARTED_BUTTON:
                AnalyticsUtil.track("DemoComplete", propertiesWithStageTime());
                stageStartTime = System.currentTimeMillis();
                stageNumber++;
                completed = true;
                exitTutorial();
                break;
            default:
                break;
        }
    }

    /**
     * True hides the touch-blocking overlay so the screen under it accepts input; false shows it
     * again.
     */
    private void enableScreenInteraction(boolean choice) {
        overlaidButton.setVisibility(choice ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The finished flag is written even when detached; navigation and the DemoDone event need an
     * activity and run only when one is attached.
     */
    private void exitTutorial() {
        SharedPreferences.Editor editor = SharedPreferencesUtil.getDefaultSharedPreferences().edit();
        editor.putBoolean(DID_FINISH_TUTORIAL, true);
        editor.commit();

        if (getActivity() != null) {
            // Drops every pending scripted step so nothing types or animates after leaving.
            mHandler.removeCallbacksAndMessages(null);
            // In replay mode only this fragment is popped; otherwise the stack is cleared and the
            // conversation list becomes the only fragment.
            if (getArguments().getBoolean(REPLAY_MODE)) {
                PextFragmentManager.getFromFragment(this).popFragment(this);
            } else {
                ConversationListFragment fragment = new ConversationListFragment();
                PextFragmentManager.getFromFragment(this).popAllAndPushFragment(fragment);
            }
            Map<String, Object> properties = ImmutableMap.<String, Object>builder()
                    .put("completed", completed)
                    .build();
            AnalyticsUtil.track("DemoDone", properties);
            AnalyticsUtil.getMixpanel().getPeople().set("DemoDone", true);
        }
    }

    /**
     * Values outside 1 to 3 are ignored.
     */
    private void setProgress(int i) {
        if (i < 1 || i > 3) return;
        switch (i) {
            case 1:
                progressBar.setImageResource(R.drawable.progress_1);
                break;
            case 2:
                progressBar.setImageResource(R.drawable.progress_2);
                break;
            case 3:
                progressBar.setImageResource(R.drawable.progress_3);
                break;
        }
    }

    /**
     * Passes the chosen drawables as image descriptors to the composer's results view.
     */
    private void showSearchResults(SearchResult c) {
        switch (c) {
            case LUNCH:
                composeFragment.displaySearchResults(TutorialUtil.getImageInfoList(getActivity(), R.drawable.lunch_1, R.drawable.lunch_2,
                        R.drawable.lunch_3, R.drawable.lunch_4));
                break;
            case BURGER:
                composeFragment.displaySearchResults(TutorialUtil.getImageInfoList(getActivity(), R.drawable.burger_1, R.drawable.burger_2,
                        R.drawable.burger_3, R.drawable.burger_4, R.drawable.burger_5));
                break;
            case HAPPY_FACE:
                composeFragment.displaySearchResults(TutorialUtil.getImageInfoList(getActivity(), R.drawable.happy_face_2,
                        R.drawable.happy_face_1, R.drawable.happy_face_3));
                break;
            default:
                break;
        }
    }

    /**
     * Starts typing immediately and returns the delay of the last character.
     */
    private int typeOnComposeScreen(String str) {
        return typeOnComposeScreen(str, 0);
    }

    /**
     * Posts one character every 150 ms starting at millisDelay, without adding a gap after the
     * last one: "abc" from 0 posts at 0, 150 and 300 and returns 300. An empty string returns
     * millisDelay unchanged.
     */
    private int typeOnComposeScreen(String str, int millisDelay) {
        int index = 0;
        for (final char ch : str.toCharArray()) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    appendCharOnComposeScreen(ch);
                }
            }, millisDelay);
            if (index < str.toCharArray().length - 1) {
                millisDelay += 150;
                index++;
            }
        }
        return millisDelay;
    }

    /**
     * Same spacing as typing: 3 deletions from 1000 run at 1000, 1150 and 1300, and 1300 is
     * returned; zero characters returns the start delay.
     */
    private int removeFromComposeScreen(int numChars, int millisDelay) {
        for (int i = 0; i < numChars; i++) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    deleteCharFromComposeScreen();
                }
            }, millisDelay);
            if (i < numChars - 1) {
                millisDelay += 150;
            }
        }
        return millisDelay;
    }

    /**
     * Space, '#' and '?' map directly, '?' to the slash key; other characters use the first key
     * event the virtual keyboard map produces for them.
     */
    private int getKeyCode(char ch) {
        return ch == ' ' ? KeyEvent.KEYCODE_SPACE : ch == '#' ? KeyEvent.KEYCODE_POUND :
                ch == '?' ? KeyEvent.KEYCODE_SLASH :
                        mKeyCharacterMap.getEvents(new char[]{ch})[0].getKeyCode();
    }

    /**
     * True only for '?', which is typed as shift plus the slash key.
     */
    private boolean pressShift(char ch) {
        return ch == '?';
    }

    /**
     * Rebuilds the whole text and moves the cursor to the end, so the next delete removes the last
     * character.
     */
    private void appendCharOnComposeScreen(char ch) {
        EditText editText = composeFragment.composeBar.editText;
        String str = editText.getText().toString() + ch;
        editText.setText(str);
        editText.setSelection(str.length());
    }

    /**
     * A DEL press and release dispatched to the edit text remove the character before the cursor,
     * which is at the end after appending.
     */
    private void deleteCharFromComposeScreen() {
        TextView textView = composeFragment.composeBar.editText;
        KeyEvent delKeyEvent = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0);
        textView.dispatchKeyEvent(delKeyEvent);
        delKeyEvent = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL, 0);
        textView.dispatchKeyEvent(delKeyEvent);
    }

    private void showGetStartedButton() {
        mainButton.setVisibility(View.VISIBLE);
        mainButton.setText(R.string.get_started);
    }

    /**
     * Registers a pager listener so the first scroll while the hint shows counts as the swipe,
     * then loops the swipe hint animation until hideSwipeCircle clears the repeat flag.
     */
    private void showSwipeCircle() {
        swipeCircle.setVisibility(View.VISIBLE);
        mSwipeCircleShowing = true;
        composeFragment.imagePageViewFragment.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int i) {
            }

            public void onPageScrolled(int i, float v, int i1) {
                // hideSwipeCircle clears this flag within the triggered action, so further scroll
                // callbacks during the same swipe do nothing.
                if (mSwipeCircleShowing) {
                    performAction(Action.SWIPE_IMAGE);
                }
            }

            public void onPageScrollStateChanged(int i) {
            }
        });

        final Animation zoomAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.move_swipe_circle);
        zoomAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (mRepeatSwipeCircleAnimation) {
                    swipeCircle.startAnimation(zoomAnimation);
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        mRepeatSwipeCircleAnimation = true;
        swipeCircle.startAnimation(zoomAnimation);
    }

    /**
     * Clearing both flags stops the animation loop and stops scrolls from re-triggering
     * SWIPE_IMAGE.
     */
    private void hideSwipeCircle() {
        mRepeatSwipeCircleAnimation = false;
        mSwipeCircleShowing = false;
        swipeCircle.clearAnimation();
        swipeCircle.setVisibility(View.INVISIBLE);
    }

    /**
     * Positions the circle over the text area or over the hashtag button (left margins of 40 or 30
     * pixels), binds the click to the matching action and loops the zoom animation.
     */
    private void showTapCircle(final boolean hashtagButton) {
        tapCircle.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) tapCircle.getLayoutParams();
        if (hashtagButton) {
            layoutParams.setMargins(30, 0, 0, 10);
        } else {
            layoutParams.setMargins(40, 0, 0, 10);
        }
        tapCircle.setLayoutParams(layoutParams);

        tapCircle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hashtagButton) {
                    performAction(Action.TAP_HASHTAG);
                } else {
                    performAction(Action.TAP_TEXT_AREA);
                }
            }
        });
        final Animation zoomAnimation = AnimationUtils.loadAnimation(this.getActivity(), R.anim.zoom_tap_circle);
        zoomAnimation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                if (mRepeatTapCircleAnimation) {
                    tapCircle.startAnimation(zoomAnimation);
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        mRepeatTapCircleAnimation = true;
        tapCircle.startAnimation(zoomAnimation);
    }

    /**
     * Clearing the flag before clearAnimation keeps the end listener from restarting the
     * animation.
     */
    private void hideTapCircle() {
        mRepeatTapCircleAnimation = false;
        tapCircle.clearAnimation();
        tapCircle.setVisibility(View.INVISIBLE);
    }


    /**
     * Sets the prompt text, hides the main button and slides the text up, running the callback
     * when the slide ends.
     */
    private void animateMainText(int id, final AnimateEndCallback animateEndCallback) {
        // When detached, the fragment state and an exception are logged to Crashlytics, but the
        // method still continues.
        if (getActivity() == null) {
            CrashlyticsUtil.logFragmentState(this);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Crashlytics.logException(new IllegalStateException());
        }
        mainText.setText(id);
        mainButton.setVisibility(View.INVISIBLE);
        if (getActivity() == null) {
            CrashlyticsUtil.logFragmentState(this);
        }
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_up);
        animation.setAnimationListener(new Animation.AnimationListener() {
            // Read at animation start but not used again afterwards.
            private int originalTextColor;

            public void onAnimationStart(Animation animation) {
                originalTextColor = mainText.getTextColors().getDefaultColor();
                mainText.setTextColor(getResources().getColor(R.color.lightgray));
                mainText.setBackgroundColor(getResources().getColor(R.color.darkgray_translucent));

            }

            public void onAnimationEnd(Animation animation) {
                if (animateEndCallback != null) {
                    animateEndCallback.run();
                }
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Brought to the front so the sliding text draws above the embedded composer.
        mainText.bringToFront();
        mainText.startAnimation(animation);
    }

    /**
     * The action bar is hidden for the whole tutorial.
     */
    public ActionBarViewModel getActionBarViewModel() {
        ActionBarViewModel viewModel = new ActionBarViewModel();
        viewModel.showActionBar = false;
        return viewModel;
    }

    /**
     * The composer is added as a child fragment in the composer container; the transaction commits
     * later, and initComposer in onStart uses it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_tutorial, container, false);
        composeFragment = new ComposeFragment();
        getChildFragmentManager().beginTransaction().add(R.id.composer, composeFragment).commit();
        return v;
    }

    /**
     * Removes whatever fragment the outer fragment manager holds in the composer container, then
     * deletes the two preference keys written in onCreate.
     */
    @Override
    public void onDestroyView() {
        FragmentManager fm = getFragmentManager();
        Fragment xmlFragment = fm.findFragmentById(R.id.composer);
        if (xmlFragment != null) {
            fm.beginTransaction().remove(xmlFragment).commit();
        }
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove("ComposeFragmentNested");
        editor.remove("ComposeFragmentNestedAutoExpiry");
        editor.commit();
        super.onDestroyView();
    }

    /**
     * Cancels every pending scripted step so none runs after the fragment loses its activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mHandler.removeCallbacksAndMessages(null);
    }
}
