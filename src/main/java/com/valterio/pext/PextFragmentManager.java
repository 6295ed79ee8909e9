/*
 * Keeps a list of unique tags that mirrors the platform fragment back stack, so the top fragment
 * can be found and pops can target any pushed fragment. Pushes add a tag and commit a transaction,
 * and pops trim the list before asking the platform to pop to the matching entry. Options-menu and
 * context-item callbacks reach only the top fragment: first through the non-public Fragment
 * perform methods, then by copying their checks through the hidden fields. Each back stack change
 * rebuilds the menu and refreshes the action bar and soft keyboard from the top fragment's view
 * models.
 */
package com.valterio.pext;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManager;

import com.crashlytics.android.Crashlytics;
import com.google.common.collect.Lists;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PextFragmentManager {

    private Activity activity;

    private FragmentManager fragmentManager;

    /**
     * Holds tags in push order, so the last tag is the top; each tag is also the name of its
     * platform back stack entry, and every top-fragment lookup goes through this list.
     */
    private List<String> backStackEntries = Lists.newArrayList();

    /**
     * Set by a push and cleared by pops, onResume and updateInput; it makes the next updateInput
     * use the showInitially/hideInitially rules instead of the resume rules.
     */
    private boolean isInitiallyShowingFragment;

    /**
     * Fragments whose menu was created by the last dispatchCreateOptionsMenu, or null when there
     * were none; the next call uses it to destroy menus that are no longer shown.
     */
    private List<Fragment> createdMenus;

    /**
     * Only a view model whose provider is still the top fragment can refresh the action bar, so
     * models from fragments further down cannot change it.
     */
    private SimpleViewModel.InvalidateListener invalidateListener = new SimpleViewModel.InvalidateListener() {
        @Override
        public void onInvalidate(SimpleViewModel.Provider provider, SimpleViewModel viewModel) {
            if (provider == getTopFragment()) {
                updateActionBar();
            }
        }
    };

    public PextFragmentManager(Activity activity) {
        this.activity = activity;
        this.fragmentManager = activity.getFragmentManager();
        // Runs after each committed push or pop, so menu, action bar and keyboard are always
        // rebuilt from the new top fragment.
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                PextFragmentManager.this.fragmentManager.invalidateOptionsMenu();
                updateActionBar();
                updateInput();
            }
        });
    }

    /**
     * The activity must implement Owner; any other activity throws IllegalArgumentException.
     */
    public static PextFragmentManager getFromActivity(Activity activity) {
        if (!(activity instanceof Owner)) {
            throw new IllegalArgumentException("Activity does not contain a PextFragmentManager");
        }
        Owner owner = (Owner) activity;
        return owner.getPextFragmentManager();
    }

    /**
     * A detached fragment has no activity and throws instead of returning null.
     */
    public static PextFragmentManager getFromFragment(Fragment fragment) {
        Activity activity = fragment.getActivity();
        if (activity == null) {
            throw new IllegalArgumentException("Cannot get PextFragmentManager from Fragment with no Activity");
        }
        return getFromActivity(activity);
    }

    public String pushFragment(Fragment fragment) {
        return pushFragment(fragment, 0);
    }

    /**
     * Tags are the class name plus a random UUID, such as the ConversationListFragment class name
     * followed by a UUID, so two instances of one class stay distinct and
     * popToConversationListFragment can match by prefix. requestCode does not affect the result.
     * Returns the tag, which callers can pass back to the pop methods.
     */
    public String pushFragment(Fragment fragment, int requestCode) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        String tag = fragment.getClass().getName() + UUID.randomUUID();
        // The tag is recorded before the commit runs, so getTopFragment may return null until the
        // pending transaction executes.
        backStackEntries.add(tag);
        transaction.setCustomAnimations(R.animator.slide_in_from_right, R.animator.slide_out_to_right, R.animator.slide_in_from_right, R.animator.slide_out_to_right);
        transaction.add(R.id.container, fragment, tag);
        transaction.addToBackStack(tag);
        // Allows the push after the activity state is saved instead of throwing.
        transaction.commitAllowingStateLoss();
        // Marks the push so the back stack listener's updateInput applies the initial keyboard
        // rules.
        isInitiallyShowingFragment = true;
        return tag;
    }

    public String popAllAndPushFragment(Fragment fragment) {
        // The list is cleared first, because popping with a null name and INCLUSIVE removes every
        // platform entry. The push then leaves exactly one tag.
        backStackEntries.clear();
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        return pushFragment(fragment);
    }

    public Fragment getTopFragment() {
        // Null when no tag is recorded or when the fragment for the top tag is not yet in the
        // manager.
        return backStackEntries.size() > 0 ? fragmentManager.findFragmentByTag(backStackEntries.get(backStackEntries.size() - 1)) : null;
    }

    public boolean isInBackStack(Fragment fragment) {
        // An untagged fragment is never reported as present.
        return fragment.getTag() != null && backStackEntries.lastIndexOf(fragment.getTag()) != -1;
    }

    public boolean popFragment(Fragment fragment) {
        return popFragment(fragment, false);
    }

    /**
     * Example with the list [A,B,C]: popping C finds index 2, which is the last, and leaves [A,B],
     * then pops the platform stack down to entry B. Popping B instead leaves [A,C] and issues no
     * platform pop. Index 0 leaves the bottom fragment in place and returns false. The method
     * throws for a null or unknown tag. Without immediate the result is true; with it, the result
     * is whatever popBackStackImmediate reports.
     */
    public boolean popFragment(Fragment fragment, boolean immediate) {
        if (fragment.getTag() == null) {
            throw new IllegalArgumentException("Fragment tag cannot be null");
        }
        int index = backStackEntries.lastIndexOf(fragment.getTag());
        if (index == -1) {
            throw new IllegalArgumentException("Fragment not found it backstack entries. It was either never added or has already been removed.");
        }
        boolean result = true;
        if (index > 0) {
            boolean isIndexOfLast = index == backStackEntries.size() - 1;
            backStackEntries.remove(index);
            if (isIndexOfLast) {
                if (!immediate) {
                    // backStackEntries.get(index - 1) is the new last tag, because the removal has
                    // already shifted the list.
                    fragmentManager.popBackStack(backStackEntries.get(index - 1), 0);
                } else {
                    result = fragmentManager.popBackStackImmediate(backStackEntries.get(index - 1), 0);
                }
            }
        } else {
            result = false;
        }
        // Even a failed pop clears the flag, so the next updateInput uses the resume rules.
        isInitiallyShowingFragment = false;
        return result;
    }

    public boolean popLastFragment(boolean immediate) {
        // A push's commit may not have executed yet, and the lookup below needs its fragment.
        fragmentManager.executePendingTransactions();
        // Returns false on an empty list; otherwise it pops the current top through popFragment.
        return backStackEntries.size() == 0 ? false : popFragment(fragmentManager.findFragmentByTag(backStackEntries.get(backStackEntries.size() - 1)), immediate);
    }

    public boolean popToFragment(Fragment fragment, int flags) {
        return popToFragment(fragment.getTag(), flags, false);
    }

    public boolean popToFragment(Fragment fragment, int flags, boolean immediate) {
        return popToFragment(fragment.getTag(), flags, immediate);
    }

    /**
     * Trims the list to match the platform pop. Example with [A,B,C,D] popping to B: index 1.
     * Without INCLUSIVE it removes 4-(1+1)=2 entries and leaves [A,B] with B on top. With
     * INCLUSIVE it removes 4-1=3 and leaves [A]. The same tag and flags then go to the platform,
     * which pops to the entry of that name.
     */
    private boolean popToFragment(String fragmentTag, int flags, boolean immediate) {
        if (fragmentTag == null) {
            throw new IllegalArgumentException("Fragment tag cannot be null");
        }
        int index = backStackEntries.lastIndexOf(fragmentTag);
        if (index == -1) {
            throw new IllegalArgumentException("Fragment not found it backstack entries. It was either never added or has already been removed.");
        }
        int numEntriesToRemove;
        if ((flags & FragmentManager.POP_BACK_STACK_INCLUSIVE) == 0) {
            numEntriesToRemove = backStackEntries.size() - (index + 1);
        } else {
            numEntriesToRemove = backStackEntries.size() - index;
        }
        while (numEntriesToRemove > 0) {
            backStackEntries.remove(backStackEntries.size() - 1);
            numEntriesToRemove--;
        }
        boolean result = true;
        if (!immediate) {
            fragmentManager.popBackStack(fragmentTag, flags);
        } else {
            result = fragmentManager.popBackStackImmediate(fragmentTag, flags);
        }
        isInitiallyShowingFragment = false;
        return result;
    }

    public boolean popToConversationListFragment() {
        return popToConversationListFragment(false);
    }

    /**
     * The loop runs down from the top without breaking, so the tag ends as the lowest-index match,
     * the earliest conversation list pushed. The pop is non-inclusive, which leaves that fragment
     * on top. Returns false when no tag starts with the class name.
     */
    public boolean popToConversationListFragment(boolean immediate) {
        String tag = null;
        for (int i = backStackEntries.size() - 1; i >= 0; i--) {
            if (backStackEntries.get(i).startsWith(ConversationListFragment.class.getName())) {
                tag = backStackEntries.get(i);
            }
        }
        return tag == null ? false : popToFragment(tag, 0, immediate);
    }

    /**
     * Prepares the menu of the top fragment alone. The reflective perform call is tried first, and
     * any lookup, access or invocation failure falls back to the field-based copy. Returns whether
     * any menu should be shown.
     */
    public boolean dispatchPrepareOptionsMenu(Menu menu) {
        boolean show = false;
        if (backStackEntries.size() > 0) {
            Fragment fragment = fragmentManager.findFragmentByTag(backStackEntries.get(backStackEntries.size() - 1));
            if (fragment != null) {
                boolean accessingHiddenMethodTechniqueFailed = false;
                try {
                    show = performPrepareOptionsMenuByAccessingHiddenMethod(fragment, menu);
                } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                    e.printStackTrace();
                    accessingHiddenMethodTechniqueFailed = true;
                }
                if (accessingHiddenMethodTechniqueFailed) {
                    show = performPrepareOptionsMenuByAccessingHiddenFields(fragment, menu);
                }
            }
        }
        return show;
    }

    /**
     * Creates the menu for the top fragment alone, so newMenus holds at most that one fragment.
     * Any fragment from the previous call that is not in newMenus gets onDestroyOptionsMenu. For
     * example, after a push the old top's menu is destroyed while the new top's is created.
     */
    public boolean dispatchCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        boolean show = false;
        List<Fragment> newMenus = null;
        Fragment topFragment = getTopFragment();
        if (topFragment != null) {
            boolean fragmentShow = false;
            boolean accessingHiddenMethodTechniqueFailed = false;
            try {
                fragmentShow = performCreateOptionsMenuByAccessingHiddenMethod(topFragment, menu, inflater);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                e.printStackTrace();
                accessingHiddenMethodTechniqueFailed = true;
            }
            if (accessingHiddenMethodTechniqueFailed) {
                fragmentShow = performCreateOptionsMenuByAccessingHiddenFields(topFragment, menu, inflater);
            }
            if (fragmentShow) {
                show = true;
                if (newMenus == null) {
                    newMenus = new ArrayList<Fragment>();
                }
                newMenus.add(topFragment);
            }
        }
        // A fragment that stays in newMenus is not destroyed, so its menu is not torn down and
        // rebuilt on every invalidation.
        if (createdMenus != null) {
            for (int i = 0; i < createdMenus.size(); i++) {
                Fragment createdMenu = createdMenus.get(i);
                if (newMenus == null || !newMenus.contains(createdMenu)) {
                    createdMenu.onDestroyOptionsMenu();
                }
            }
        }
        // Stored as null when the top fragment showed no menu, so nothing is destroyed on the next
        // call.
        createdMenus = newMenus;
        return show;
    }

    /**
     * consumed is still false when the fallback runs, so the OR gives just the fallback's result.
     * Returns false with no top fragment.
     */
    public boolean dispatchOptionsItemSelected(MenuItem item) {
        boolean reflectionFailed = false;
        boolean consumed = false;
        Fragment fragment = getTopFragment();
        if (fragment != null) {
            try {
                consumed = performOptionsItemSelectedByAccessingHiddenMethod(fragment, item);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                reflectionFailed = true;
            }
            if (reflectionFailed) {
                consumed = performOptionsItemSelectedByAccessingHiddenFields(fragment, item) || consumed;
            }
        }
        return consumed;
    }

    /**
     * Works like dispatchOptionsItemSelected, but for context menu items.
     */
    public boolean dispatchContextItemSelected(MenuItem item) {
        boolean reflectionFailed = false;
        boolean consumed = false;
        Fragment fragment = getTopFragment();
        if (fragment != null) {
            try {
                consumed = performContextItemSelectedByAccessingHiddenMethod(fragment, item);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                reflectionFailed = true;
            }
            if (reflectionFailed) {
                consumed = performContextItemSelectedByAccessingHiddenFields(fragment, item) || consumed;
            }
        }
        return consumed;
    }

    /**
     * Any reflection failure falls back to the field-based copy, whose return value is ignored.
     */
    public void dispatchOptionsMenuClosed(Menu menu) {
        Fragment fragment = getTopFragment();
        if (fragment != null) {
            try {
                performOptionsMenuClosedByAccessingHiddenMethod(fragment, menu);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                performOptionsMenuClosedByAccessingHiddenFields(fragment, menu);
            }
        }
    }

    /**
     * getDeclaredMethod on Fragment.class finds the non-public method declared there, and
     * setAccessible is required before it can be invoked.
     */
    private void performOptionsMenuClosedByAccessingHiddenMethod(Fragment fragment, Menu menu) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        Method method = Fragment.class.getDeclaredMethod("performOptionsMenuClosed", Menu.class);
        method.setAccessible(true);
        method.invoke(fragment, menu);
    }

    /**
     * Copies the platform checks: the fragment's own callback runs only when it is not hidden and
     * its menu fields report true. Children are reached through the child manager's dispatch
     * method even when the fragment's own menu is off. Always returns false.
     */
    private boolean performOptionsMenuClosedByAccessingHiddenFields(Fragment fragment, Menu menu) {
        if (!fragment.isHidden()) {
            if (fragmentHasMenuByAccessingHiddenFieldOrTrue(fragment)) {
                if (fragmentMenuVisibleByAccessingHiddenFieldOrTrue(fragment)) {
                    fragment.onOptionsMenuClosed(menu);
                }
            }
            if (fragment.getChildFragmentManager() != null) {
                try {
                    // getMethod on the child manager's runtime class finds only public methods;
                    // any failure is printed and the child dispatch is skipped.
                    Method dispatchMenu = fragment.getChildFragmentManager().getClass().getMethod("dispatchOptionsMenuClosed", Menu.class);
                    dispatchMenu.setAccessible(true);
                    dispatchMenu.invoke(fragment.getChildFragmentManager(), menu);
                } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    private boolean performContextItemSelectedByAccessingHiddenMethod(Fragment fragment, MenuItem item) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        Method method = Fragment.class.getDeclaredMethod("performContextItemSelected", MenuItem.class);
        method.setAccessible(true);
        return (Boolean) method.invoke(fragment, item);
    }

    /**
     * Returns true at the first handler in order: the fragment's own callback, then its child
     * fragments. A hidden fragment returns false.
     */
    private boolean performContextItemSelectedByAccessingHiddenFields(Fragment fragment, MenuItem item) {
        if (!fragment.isHidden()) {
            if (fragmentHasMenuByAccessingHiddenFieldOrTrue(fragment)) {
                if (fragmentMenuVisibleByAccessingHiddenFieldOrTrue(fragment)) {
                    if (fragment.onContextItemSelected(item)) {
                        return true;
                    }
                }
            }
            if (fragment.getChildFragmentManager() != null) {
                try {
                    Method dispatchMenu = fragment.getChildFragmentManager().getClass().getMethod("dispatchContextItemSelected", MenuItem.class);
                    dispatchMenu.setAccessible(true);
                    // A null result from the invocation would fail when unboxed in the if below.
                    Boolean handled = (Boolean) dispatchMenu.invoke(fragment.getChildFragmentManager(), item);
                    if (handled) {
                        return true;
                    }
                } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    private boolean performOptionsItemSelectedByAccessingHiddenMethod(Fragment fragment, MenuItem item) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException {
        Method method = Fragment.class.getDeclaredMethod("performOptionsItemSelected", MenuItem.class);
        method.setAccessible(true);
        return (Boolean) method.invoke(fragment, item);
    }

    /**
     * Same order and result as the context-item fallback, applied to options items.
     */
    private boolean performOptionsItemSelectedByAccessingHiddenFields(Fragment fragment, MenuItem item) {
        if (!fragment.isHidden()) {
            if (fragmentHasMenuByAccessingHiddenFieldOrTrue(fragment)) {
                if (fragmentMenuVisibleByAccessingHiddenFieldOrTrue(fragment)) {
                    if (fragment.onOptionsItemSelected(item)) {
                        return true;
                    }
                }
            }
            if (fragment.getChildFragmentManager() != null) {
                try {
                    Method dispatchMenu = fragment.getChildFragmentManager().getClass().getMethod("dispatchOptionsItemSelected", MenuItem.class);
                    dispatchMenu.setAccessible(true);
                    Boolean handled = (Boolean) dispatchMenu.invoke(fragment.getChildFragmentManager(), item);
                    if (handled) {
                        return true;
                    }
                } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    private boolean performCreateOptionsMenuByAccessingHiddenMethod(Fragment fragment, Menu menu, MenuInflater inflater) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method method = Fragment.class.getDeclaredMethod("performCreateOptionsMenu", Menu.class, MenuInflater.class);
        method.setAccessible(true);
        return (Boolean) method.invoke(fragment, menu, inflater);
    }

    /**
     * Reads the private mHasMenu field. Any failure is logged to Crashlytics and treated as true,
     * so the fallback still calls the fragment's menu callbacks rather than skipping them.
     */
    private boolean fragmentHasMenuByAccessingHiddenFieldOrTrue(Fragment fragment) {
        boolean hasMenu = true;
        try {
            Field hasMenuField = Fragment.class.getDeclaredField("mHasMenu");
            hasMenuField.setAccessible(true);
            hasMenu = hasMenuField.getBoolean(fragment);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return hasMenu;
    }

    /**
     * Reads mMenuVisible with the same rule: failure is logged and counts as visible.
     */
    private boolean fragmentMenuVisibleByAccessingHiddenFieldOrTrue(Fragment fragment) {
        boolean menuVisible = true;
        try {
            Field menuVisibleField = Fragment.class.getDeclaredField("mMenuVisible");
            menuVisibleField.setAccessible(true);
            menuVisible = menuVisibleField.getBoolean(fragment);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return menuVisible;
    }

    /**
     * show is true if the fragment's own menu was created or any child reported one, so a fragment
     * with no menu can still show its children's items.
     */
    private boolean performCreateOptionsMenuByAccessingHiddenFields(Fragment fragment, Menu menu, MenuInflater inflater) {
        boolean show = false;
        if (!fragment.isHidden()) {
            if (fragmentHasMenuByAccessingHiddenFieldOrTrue(fragment)) {
                if (fragmentMenuVisibleByAccessingHiddenFieldOrTrue(fragment)) {
                    show = true;
                    fragment.onCreateOptionsMenu(menu, inflater);
                }
            }
            if (fragment.getChildFragmentManager() != null) {
                try {
                    Method dispatchMenu = fragment.getChildFragmentManager().getClass().getMethod("dispatchCreateOptionsMenu", Menu.class, MenuInflater.class);
                    dispatchMenu.setAccessible(true);
                    Boolean showMenu = (Boolean) dispatchMenu.invoke(fragment.getChildFragmentManager(), menu, inflater);
                    // Unboxes the child result and ORs it in, so a child cannot clear show once
                    // the parent has set it.
                    show |= showMenu;
                } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return show;
    }

    private boolean performPrepareOptionsMenuByAccessingHiddenMethod(Fragment fragment, Menu menu) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        Method method = Fragment.class.getDeclaredMethod("performPrepareOptionsMenu", Menu.class);
        method.setAccessible(true);
        return (Boolean) method.invoke(fragment, menu);
    }

    /**
     * Works like the create fallback, but calls onPrepareOptionsMenu and the child
     * dispatchPrepareOptionsMenu.
     */
    private boolean performPrepareOptionsMenuByAccessingHiddenFields(Fragment fragment, Menu menu) {
        boolean show = false;
        if (!fragment.isHidden()) {
            if (fragmentHasMenuByAccessingHiddenFieldOrTrue(fragment)) {
                if (fragmentMenuVisibleByAccessingHiddenFieldOrTrue(fragment)) {
                    show = true;
                    fragment.onPrepareOptionsMenu(menu);
                }
            }
            if (fragment.getChildFragmentManager() != null) {
                try {
                    Method dispatchMenu = fragment.getChildFragmentManager().getClass().getMethod("dispatchPrepareOptionsMenu", Menu.class);
                    dispatchMenu.setAccessible(true);
                    Boolean showMenu = (Boolean) dispatchMenu.invoke(fragment.getChildFragmentManager(), menu);
                    show |= showMenu;
                } catch (InvocationTargetException | NoSuchMethodException | IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
        return show;
    }

    /**
     * Called by the back stack listener and by invalidateListener. When the top fragment is not a
     * provider, or returns null, a default ActionBarViewModel is used. The listener is added each
     * time, so later invalidations of this model come back here through the top-fragment check.
     */
    void updateActionBar() {
        ActionBarViewModel viewModel = null;
        if (getTopFragment() instanceof ActionBarViewModel.Provider) {
            viewModel = ((ActionBarViewModel.Provider) getTopFragment()).getActionBarViewModel();
        }
        if (viewModel == null) {
            viewModel = new ActionBarViewModel();
        }
        viewModel.addViewModelInvalidateListener(invalidateListener);
        // Only the exact title "pext" swaps the text title for the custom view; any other title,
        // null included, is set as text.
        if (viewModel.title != null && viewModel.title.equals("pext")) {
            activity.getActionBar().setDisplayShowTitleEnabled(false);
            activity.getActionBar().setDisplayShowCustomEnabled(true);
        } else {
            activity.setTitle(viewModel.title);
            activity.getActionBar().setDisplayShowTitleEnabled(true);
            activity.getActionBar().setDisplayShowCustomEnabled(false);
        }
        // Visibility, subtitle and the up arrow are applied on every call, so each new top
        // fragment fully replaces the previous settings.
        if (viewModel.showActionBar) {
            activity.getActionBar().show();
        } else {
            activity.getActionBar().hide();
        }
        activity.getActionBar().setSubtitle(viewModel.subtitle);
        activity.getActionBar().setDisplayHomeAsUpEnabled(viewModel.canNavigateBack);
    }

    /**
     * Picks the keyboard and window input mode from the top fragment's InputViewModel, or from a
     * default one. Example: a push whose model has showInitially runs through the back stack
     * listener with the flag set, so the keyboard is shown and the flag is cleared. A later pop or
     * onResume uses showOnResume/hideOnResume instead. When both show and hide are set, the hide
     * check comes second and wins.
     */
    private void updateInput() {
        InputViewModel viewModel = null;
        if (getTopFragment() instanceof InputViewModel.Provider) {
            viewModel = ((InputViewModel.Provider) getTopFragment()).getInputViewModel();
        }
        if (viewModel == null) {
            viewModel = new InputViewModel();
        }
        boolean shouldChangeKeyboard = false;
        boolean shouldChangeWindow = false;
        boolean showKeyboard = false;
        boolean alwaysVisible = false;
        // The flag is consumed here, so only the first update after a push uses the initial rules.
        if (isInitiallyShowingFragment) {
            isInitiallyShowingFragment = false;
            if (viewModel.showInitially) {
                shouldChangeKeyboard = true;
                showKeyboard = true;
            }
            if (viewModel.hideInitially) {
                shouldChangeKeyboard = true;
                showKeyboard = false;
            }
        } else {
            if (viewModel.showOnResume) {
                shouldChangeKeyboard = true;
                showKeyboard = true;
            }
            if (viewModel.hideOnResume) {
                shouldChangeKeyboard = true;
                showKeyboard = false;
            }
        }
        // The window mode follows only the resume flags, whether or not this is the first showing;
        // hide wins when both are set, and with neither set the mode is left alone.
        if (viewModel.showOnResume) {
            shouldChangeWindow = true;
            alwaysVisible = true;
        }
        if (viewModel.hideOnResume) {
            shouldChangeWindow = true;
            alwaysVisible = false;
        }
        if (shouldChangeKeyboard) {
            if (showKeyboard) {
                // Before showing the keyboard, focus moves into the fragment's view unless focus
                // is already on that view or a descendant; the parent walk checks this, so an
                // already-focused field keeps its focus.
                View view = getTopFragment().getView();
                if (view != null) {
                    View focusedView = activity.getCurrentFocus();
                    boolean fragmentHasFocus = false;
                    if (focusedView != null) {
                        if (focusedView == view) {
                            fragmentHasFocus = true;
                        } else {
                            ViewParent parent = focusedView.getParent();
                            while (parent != null) {
                                if (parent == view) {
                                    fragmentHasFocus = true;
                                }
                                parent = parent.getParent();
                            }
                        }
                    }
                    if (!fragmentHasFocus) {
                        view.requestFocus();
                    }
                }
                InputUtil.showKeyboard(activity);
            } else {
                InputUtil.hideKeyboard(activity);
            }
        }
        if (shouldChangeWindow) {
            if (alwaysVisible) {
                // ALWAYS_VISIBLE keeps the keyboard up when the window regains focus, while
                // UNCHANGED leaves it as it was; both resize the layout around it.
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
    }

    /**
     * Clears the flag so that resuming applies the resume keyboard rules to the current top
     * fragment.
     */
    public void onResume() {
        isInitiallyShowingFragment = false;
        updateInput();
    }

    /**
     * Activities implement this so that getFromActivity and getFromFragment can reach their
     * manager.
     */
    public interface Owner {
        PextFragmentManager getPextFragmentManager();
    }
}
