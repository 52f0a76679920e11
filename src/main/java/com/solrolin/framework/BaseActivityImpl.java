/*
 * Fragment navigation inside a single container. Each fragment is tagged with its class name, so
 * at most one instance per class is added. showFragment either adds a new fragment or shows the
 * existing one, and hides the current one. backStack records tags in the order they were last
 * shown. showPreviousFragment pops the top tag and re-shows the one below it, using the animations
 * openFragment recorded. Key presses and permission answers go to the current fragment, and
 * subclasses supply the container id.
 */
package com.solrolin.framework;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseActivityImpl extends FragmentActivity {
    /**
     * Set by showFragment to the fragment it makes visible; fragments it hides stay added.
     */
    private BaseFragmentImpl currentFragment;
    /**
     * Enter and exit animations per tag, stored only when openFragment gets both as nonzero, and
     * reused when going back to that tag.
     */
    private Map<String, Integer> enterAnimations = new HashMap<String, Integer>();
    private Map<String, Integer> exitAnimations = new HashMap<String, Integer>();
    /**
     * Tags in the order they were last shown, newest last; showFragment removes a tag before
     * appending it, so each tag appears at most once.
     */
    private List<String> backStack = new ArrayList<String>();

    public abstract int getContainerId();

    /**
     * Builds the fragment by reflection with its no-argument constructor; any failure is printed
     * and null is returned, which openFragment treats as a silent no-op.
     */
    private Object instantiateFragment(Class<?> fragmentClass) {
        try {
            Class<?> clazz = Class.forName(fragmentClass.getName());
            Object object = null;
            try {
                object = clazz.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return object;

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void showPreviousFragment(Bundle bundle) {
        // With fewer than two entries there is nothing below the top, so nothing changes.
        if(backStack.size() < 2) return;
        String fragName = backStack.get(backStack.size() - 2);
        BaseFragmentImpl fragment = (BaseFragmentImpl)findFragmentByTag(fragName);
        // Example: stack [A, B, C] shows B. C is dropped here, giving [A, B], and showFragment
        // then re-appends B, leaving [A, B]. The top is dropped even when B's fragment is no
        // longer found.
        backStack.remove(backStack.size() - 1);
        if(fragment == null) return;
        int enterAnim = 0;
        int exitAnim = 0;
        if(enterAnimations.get(fragName) != null && exitAnimations.get(fragName) != null) {
            enterAnim = enterAnimations.get(fragName);
            exitAnim = exitAnimations.get(fragName);
        }
        showFragment(fragment, fragName, bundle, enterAnim, exitAnim);
    }

    public void showFragment(BaseFragmentImpl fragment, String tag, Bundle bundle, int enterAnim, int exitAnim) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        if(bundle != null) {
            // Merges into the existing arguments, so the fragment must already have a Bundle;
            // openFragment always sets one on a newly made fragment.
            fragment.getArguments().putAll(bundle);
        }
        // A zero in either animation means no custom animation is used.
        if(enterAnim != 0 && exitAnim != 0) fragmentTransaction.setCustomAnimations(enterAnim, exitAnim);
        Fragment existingFragment = findFragmentByTag(tag);

        if (existingFragment == null) {
            fragmentTransaction.add(getContainerId(), fragment, tag);

            // The previous fragment is only hidden, not removed, so its state survives for going
            // back.
            if (currentFragment != null) {
                fragmentTransaction.hide(currentFragment);
                currentFragment.hideKeyboard();
            }
            if(backStack.contains(tag)) {
                backStack.remove(tag);
            }
            backStack.add(tag);
            currentFragment = fragment;
            fragmentTransaction.commit();
        } else {

            if (currentFragment != null) {
                fragmentTransaction.hide(currentFragment);
                currentFragment.hideKeyboard();
            }

            fragmentTransaction.show(findFragmentByTag(tag));
            currentFragment = (BaseFragmentImpl) findFragmentByTag(tag);
            fragmentTransaction.commit();
            if(backStack.contains(tag)) {
                backStack.remove(tag);
            }
            backStack.add(tag);
            // A reused fragment keeps its old view, so its title is refreshed here; a new fragment
            // sets its title while its view is built.
            currentFragment.updateTitle();
        }
    }

    public void openFragment(Class<?> fragmentClass) {
        openFragment(fragmentClass, null, 0, 0);
    }

    public void openFragment(Class<?> fragmentClass, Bundle bundle) {
        openFragment(fragmentClass, bundle, 0, 0);
    }

    public void openFragment(Class<?> fragmentClass, Bundle bundle, int enterAnim, int exitAnim) {
        // The full class name is the tag, which lets the lookup below find any earlier instance of
        // the same class.
        String fragName = fragmentClass.getName();
        if(enterAnim != 0 && exitAnim != 0) {
            enterAnimations.put(fragName, enterAnim);
            exitAnimations.put(fragName, exitAnim);
        }
        BaseFragmentImpl fragment = (BaseFragmentImpl) findFragmentByTag(fragName);
        if (fragment == null) {
            fragment = (BaseFragmentImpl) instantiateFragment(fragmentClass);
            if (fragment == null) {
                return;
            }
            fragment.setArguments(bundle == null ? new Bundle() : bundle);
            // The bundle has already become the arguments, so it is cleared to keep showFragment
            // from merging it into itself.
            bundle = null;
        }
        showFragment(fragment, fragName, bundle, enterAnim, exitAnim);
    }

    public Fragment findFragmentByTag(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        return fm.findFragmentByTag(tag);
    }

    public void goBack() {
        showPreviousFragment(null);
    }

    public void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (imm != null && imm.isActive()) {
            imm.hideSoftInputFromWindow(getWindow().peekDecorView().getWindowToken(), 0);
        }
    }

    public BaseFragmentImpl getCurrentFragment() {
        return currentFragment;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Fragments ask through ActivityCompat with this activity, so the answer goes to the one shown.
        // A code above 16 bits was asked by a fragment itself and reached it in super.
        if ((requestCode >> 16) == 0 && currentFragment != null) {
            currentFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While a fragment is current, super is never called and the fragment's answer is returned
        // as it is.
        if(getCurrentFragment() == null) return super.onKeyDown(keyCode, event);
        return getCurrentFragment().onKeyDown(keyCode, event);
    }
}
