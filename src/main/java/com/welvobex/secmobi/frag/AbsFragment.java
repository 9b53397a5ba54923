/*
 * Provides the base class for the main-page tabs and keeps one static instance of each of the
 * three tab fragments. onLoad(true) creates the instances and onLoad(false) clears them.
 * switchFragmentPage hides every fragment, then adds or shows the chosen tab in
 * main_page_container. Subclasses supply the layout id and an inflation hook that runs inside
 * onCreateView.
 */
package com.welvobex.secmobi.frag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pribevel.common.base.log;
import com.welvobex.sslvpn.R;

public abstract class AbsFragment extends android.support.v4.app.Fragment {
    private static final String TAG = "AbsFragment";
    public static final String FRAG_TAG_MAIN = "com.welvobex.sslvpn.frag";

    protected LayoutInflater mInflater = null;
    protected View mRootView;

    /**
     * These static instances are shared across activities. onLoad(true) must run before
     * switchFragmentPage can return a page.
     */
    static private HomeTabFrag homeFrag;
    static private AboutPageFragment aboutFrag;
    static private AppStoreFragment appFrag;

    public static void onLoad(boolean isNew, FragmentActivity act) {
        log.w("AbsFragment.onLoad: isInit="+isNew+", appFrag="+appFrag);
        if (isNew) {
            log.w("AbsFragment.onLoad: create fragments");
            appFrag = AppStoreFragment.newInstance();
            homeFrag = new HomeTabFrag();
            aboutFrag = new AboutPageFragment();
        } else {
            log.w("AbsFragment.onLoad: set fragments as null");
            appFrag = null;
            homeFrag = null;
            aboutFrag = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log.d("onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        // The layout is inflated without attaching it, and mRootView is set before the subclass
        // hook runs.
        mRootView = inflater.inflate(layoutResID(), container, false);
        onInflateView(inflater, container, savedInstanceState);
        mRootView.requestFocus();
        return mRootView;
    }

    protected abstract void onInflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    protected abstract int layoutResID();

    public static AbsFragment switchFragmentPage(FragmentActivity activity, int pageIndex, int tabIndex) {
        log.d("switchFragmentPage,index:"+pageIndex);
        AbsFragment currentFrag = null;
        // Page 0 is the app store tab, page 1 is home and page 2 is about.
        switch (pageIndex) {
            case 0:
                currentFrag = appFrag;
                break;
            case 1:
                currentFrag = homeFrag;
                break;
            case 2:
                currentFrag = aboutFrag;
                break;
            default:
                log.e("AbsFragment.switchFragmentPage: Unknown pageIndex="+pageIndex);
                break;
        }
        log.i("AbsFragment.switchFragmentPage: currentFrag="+currentFrag+", pageIndex="+pageIndex);
        FragmentManager fmg = activity.getSupportFragmentManager();
        FragmentTransaction ft = fmg.beginTransaction();
        // Every fragment in the manager is hidden first, so only the chosen page ends up visible.
        for (Fragment frag : fmg.getFragments()) {
            ft.hide(frag);
        }
        // An unknown index, or any call before onLoad(true), leaves the value null and throws
        // IllegalStateException before commit.
        if( currentFrag == null ) {
            String errHint = "currentFrag is null for pageIndex is " + pageIndex;
            log.e(TAG, "switchFragmentPage:  " + errHint);
            throw new IllegalStateException(errHint);
        }
        else {
            // The first switch to a page adds it to the container; later switches only show it
            // again.
            if( !currentFrag.isAdded() ) {
                ft.add(R.id.main_page_container, currentFrag);
            }
            else {
                ft.show(currentFrag);
            }
        }

        // A commit failure, such as committing after the activity's state is saved, is only
        // logged, and the fragment is still returned.
        try {
            ft.commit();
        } catch (Exception e) {
            log.e(TAG, "switchFragmentPage commit failed: " + e, e);
        }

        return currentFrag;
    }

    public static HomeTabFrag getHomeFrag() {
        return homeFrag;
    }
}
