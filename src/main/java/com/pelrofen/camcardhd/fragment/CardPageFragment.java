/*
 * Shows the cards in a full-page pager next to a vertical letter index. Touching a letter shows a
 * floating hint and moves the pager to that letter's page, and the hint is set to hide after a
 * delay. The group id and sort mode come from the arguments or saved state in onCreate and are
 * saved back in onSaveInstanceState. The pager data comes from loader 6. Its callbacks sit in a
 * static field so that restartSlidePageLoader can reload it from any activity. onCreateView
 * creates and registers the callbacks, and onDestroy destroys the loader, clears the field and
 * removes the hint overlay.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.cards.CardWallPagerAdapter;
import com.pelrofen.camcardhd.cards.ContactListController;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.view.LettersView;
import com.pelrofen.camcardhd.view.LetterListener;

import java.util.LinkedHashMap;

public class CardPageFragment extends HDFragment
    implements LetterListener
{
    private Handler handler;
    private View rootView;
    LettersView lettersView;
    TextView sortHintView;
    private ViewPager pageViewPager;
    LinkedHashMap letterPositions;
    CardWallPagerAdapter pageAdapter;
    ContactListController cardListModel;
    /**
     * Milliseconds the letter hint waits after the last letter event before hideHintTask runs.
     */
    private int hideDelay = 800;

    Runnable hideHintTask;
    long groupId = -1;
    int sortMode = 0;
    
    private ViewPager.OnPageChangeListener pageChangeListener = 
        new CardPageScrollListener(this);
    /**
     * Static so that restartSlidePageLoader, which has no fragment instance, can pass the same
     * callbacks. It is null after onDestroy until the next onCreateView.
     */
    private static LoaderManager.LoaderCallbacks slideLoaderCallbacks;
    
    public CardPageFragment()
    {
        hideHintTask = new HideViewRunnable(this);
        
    }
    
    /**
     * Restarts loader 6 with the callbacks last set by initSlidePageLoader, which discards its
     * current data and queries again.
     */
    public static void restartSlidePageLoader(Activity activity)
    {
        final int CARD_SLIDE_PAGE_ID = 6;
            LoaderManager.LoaderCallbacks callbacks = CardPageFragment.slideLoaderCallbacks;
            activity.getLoaderManager().restartLoader(CARD_SLIDE_PAGE_ID, null, callbacks);
    }

    public void onCreate(Bundle outstate)
    {
        super.onCreate(outstate);
        Bundle bundle = getArguments();
        // Arguments take priority over saved state. When neither exists, groupId stays -1 and
        // sortMode stays 0.
        if (bundle == null)
        {
            bundle = outstate;
        }
        if (bundle != null)
        {
            groupId = bundle.getLong("argument.groupid", -1);
            sortMode = bundle.getInt("argument.sort", 0);
        }
        if (handler == null)
        {
            // Bound to the main looper so the hide task posted by showHint runs on the UI thread.
            handler = new Handler(Looper.getMainLooper());
        }
        if (cardListModel == null)
        {
            cardListModel = ContactListController.getInstance(
                    getActivity());
        }
    }

    public void onSaveInstanceState(Bundle outstate)
    {
        outstate.putLong("argument.groupid", groupId);
        outstate.putInt("argument.sort", sortMode);
        super.onSaveInstanceState(outstate);
    }

    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Resources res = activity.getResources();
        int hintX = res.getDimensionPixelSize(R.dimen.page_sort_hint_x);
        int hintY = 0;
        // The hint overlay is built once and kept across re-attachments until onDestroy removes
        // it. Its y offset is 0 and its x offset comes from a dimension resource.
        if (sortHintView == null)
        {
            sortHintView = ProfileFragment.createOverlayView(getActivity(),
                    hintX, hintY);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle bundle)
    {
        // The view tree is inflated once and reused on later calls, so the letters view, adapter
        // and pager are wired only the first time.
        if (rootView == null)
        {
            rootView = inflater.inflate(R.layout.card_full_page, null);
            lettersView = (LettersView) rootView
                    .findViewById(R.id.card_sort_letters);
            lettersView.setOrientation(1);
            lettersView.setListener(this);
            pageAdapter = new CardWallPagerAdapter(getActivity(), null);
            pageViewPager = (ViewPager) rootView.findViewById(R.id.card_full_page);
            pageViewPager.setAdapter(pageAdapter);
            pageViewPager.setOnPageChangeListener(pageChangeListener);
        } 
        CardUtils.logInfo("", "card page " + rootView);
        // Runs on every call, even when the cached view is returned, so the static callbacks are
        // re-created for this fragment each time.
        initSlidePageLoader();
        return rootView;
    }

    public void onDestroy()
    {
        // Removing a view that the window manager does not hold throws. Any exception here is
        // swallowed so that the loader teardown below still runs.
        try
        {
            WindowManager windowManager = getActivity().getWindowManager();
            if (windowManager != null)
            {
                windowManager.removeView(sortHintView);
                sortHintView = null;
            }
        }
        catch (Exception exc)
        {
            // ingore it
        }
        
        final int CARD_SLIDE_PAGE_ID = 6;
        getActivity().getLoaderManager().destroyLoader(CARD_SLIDE_PAGE_ID);
        // Cleared so the static field stops referencing this destroyed fragment.
        CardPageFragment.slideLoaderCallbacks = null;
        super.onDestroy();
    }
    
    /**
     * Shows the letter hint and, if asked, moves the pager to the letter's page
     * @param showText
     */
    void showHint(String showText, boolean notifyPos)
    {
        // Cancels any pending hide first, so a stream of letter events keeps the hint up until
        // hideDelay ms after the last one.
        handler.removeCallbacks(hideHintTask);
        if (showText != null && showText.length() > 0) 
        {
            sortHintView.setText(showText);
            sortHintView.setVisibility(0);
            if (notifyPos && letterPositions != null) 
            {
                // The stored position divided by four gives the page index. For example, a letter
                // stored at 9 opens page 2, because 9 / 4 is 2 in integer math. The jump has no
                // animation.
                int position = ((Integer) letterPositions.get(showText))
                        .intValue() / 4;
                pageViewPager.setCurrentItem(position, false);
            }
        }
        // The hide is posted even for a null or empty letter, so it also clears a hint still on
        // screen.
        handler.postDelayed(hideHintTask, hideDelay);
    }

    public void onLetterSelecting(int index, String letter)
    {
        showHint(letter, true);
    }

    public void onLetterChanged(String letter)
    {
        showHint(letter, true);
    }

    /**
     * 加载器回调设置
     */
    private void initSlidePageLoader()
    {
        final int CARD_SLIDE_PAGE_ID = 6;
        CardUtils.logInfo("", "initSlidePageLoader " + CardPageFragment.slideLoaderCallbacks);
        // Each call makes a new callbacks object that replaces the earlier one. initLoader reuses
        // loader 6 if it already exists and switches it to these callbacks.
        CardPageFragment.slideLoaderCallbacks = new CardPageLoaderCallbacks(
                this);
                
            getActivity().getLoaderManager().initLoader(
                CARD_SLIDE_PAGE_ID, null,
                    CardPageFragment.slideLoaderCallbacks);
    }

}
