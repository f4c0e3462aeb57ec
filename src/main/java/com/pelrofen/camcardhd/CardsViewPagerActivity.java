/*
 * Shows cards one per page in a ViewPager: either the user's own card or a gallery list described
 * by the search, group, position and sort extras of the starting intent. readIntentExtras runs
 * before the action bar is set up because isMyCard decides whether the bar is hidden or shown with
 * a title and an up button. Page data comes through loader id 5 and CardPagerLoaderCallbacks. A
 * page action records a DetailViewEntity through onAction, so a later activity result can be
 * routed back to it.
 */
package com.pelrofen.camcardhd;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.pelrofen.camcardhd.cards.CardDetailPagerAdapter;
import com.pelrofen.camcardhd.cards.DetailActionCallback;
import com.pelrofen.camcardhd.cards.DetailViewEntity;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.view.Indicator;

public class CardsViewPagerActivity extends Activity implements View.OnClickListener, DetailActionCallback {
    
    CardDetailPagerAdapter pageListener;
    ViewPager.OnPageChangeListener pageChangeListener;
    ViewPager cardPager;
    ProgressDialog loadingDialog;
    
    boolean isMyCard;
    
    String searchText;
    long groupId;
    int curPosition;
    int sortType;
    int orderType;
    
    boolean firstLoad = true;
    
    Indicator indicator;
    
    private DetailViewEntity resultHandler;
    private int pendingIndex;
    private LoaderManager.LoaderCallbacks loaderCallbacks;
    MyCardHelper menuHandler;

    /**
     * The page change listener is built in the constructor, so it exists before onCreate runs.
     */
    public CardsViewPagerActivity() {
        pageChangeListener = new PageChangeListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        CardUtils.lockOrientation(this);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.cards_view_pager);
        indicator = (Indicator)findViewById(R.id.indicator);

        this.readIntentExtras();
        ActionBar action = getActionBar();
        if (!isMyCard) {
            if (action != null) {
                action.hide();
            }
        } else {
            indicator.setVisibility(View.VISIBLE);
            setTitle(R.string.mycard_title);
            if (action != null) {
                action.setDisplayHomeAsUpEnabled(true);
                action.setBackgroundDrawable(getResources().getDrawable(R.drawable.pad_actionbar_background));
            }
        }
        initCardPager();
        initLoader2();
    }

    public void initCardPager() {
        cardPager = (ViewPager)findViewById(R.id.card_pages);
        CardUtils.logInfo("CardsViewPagerActivity", "card pager initCardPager,"+cardPager);
        
        Resources r = getResources();
        DisplayMetrics dm = r.getDisplayMetrics();
        int w = r.getDimensionPixelSize(R.dimen.cards_pager_width);
        int sw = dm.widthPixels;
        // Keeps 200 pixels around the card. If the card plus 200 is wider than the screen, the
        // card shrinks to the screen width minus 20, with a 10-pixel gap. Otherwise, with a
        // 1280-pixel screen and an 800-pixel card, for example, the margin is (1280-800-200)/2 =
        // 140 and the padding is 240 on each side; only this wider layout shows the loading
        // dialog.
        int pw = w + 200;
        int pmargin;
        int cwidth;
        if (pw > sw) {
            pmargin = 10;
            cwidth = sw - 20;
            cardPager.setOffscreenPageLimit(1);
        } else {
            cwidth = w;
            pmargin = (sw - cwidth - 200 )/2;
            cardPager.setOffscreenPageLimit(2);

            loadingDialog = new ProgressDialog(this, 3);
            loadingDialog.setMessage(getString(R.string.a_pager_msg_loading));
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }
        // The gap between pages is the page margin; r7's ViewPager makes a page as wide as the
        // pager minus its padding, so the padding leaves each card cwidth wide.
        cardPager.setPageMargin(pmargin);
        cardPager.setPadding((sw - cwidth) / 2, 0, (sw - cwidth) / 2, 0);

    }
    
    private void initLoader2() {
        loaderCallbacks = new CardPagerLoaderCallbacks(this);
        getLoaderManager().initLoader(5, null, loaderCallbacks);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Codes 4 and 107 are ignored, and 108 and 112 go to menuHandler. Any other code goes to
        // the entity saved by the last onAction, after which the adapter is given the pending page
        // index and the current item.
        switch (requestCode) {
        case 4:
        case 107:
            break;
        case 108:
        case 112:
            menuHandler.handleActivityResult(this, requestCode, resultCode, data);
            break;
        default:
            if (resultHandler != null) {
                resultHandler.onActivityResult(requestCode, resultCode, data);
                if (pageListener !=null) {
                    pageListener.setRequest(pendingIndex, cardPager.getCurrentItem());
                }
            }
            break;
        }
        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isMyCard) {
            getMenuInflater().inflate(R.menu.menu_mycard, menu);
        }
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home acts as back, and any other item id goes to menuHandler.startAddCard; the
        // superclass is called in both cases.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }else {
            if (menuHandler != null) {
                menuHandler.startAddCard(this, item.getItemId());
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAction(DetailViewEntity result, int index) {
        resultHandler = result;
        pendingIndex = index;
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * For the user's own card no gallery extras are read, so groupId stays 0, not the -1 used when
     * the extra is absent.
     */
    private void readIntentExtras() {
        this.isMyCard = this.getIntent().getBooleanExtra("bundle.is.mycard", false);
        if (!isMyCard) {
            this.searchText = this.getIntent().getStringExtra("gallery_search_text");
            this.groupId = this.getIntent().getLongExtra("gallery_category_id", -1L);
            this.curPosition = this.getIntent().getIntExtra("gallery_cur_position", 0);
            this.sortType = this.getIntent().getIntExtra("gallery_sort_type", 0);
            this.orderType = this.getIntent().getIntExtra("gallery_order_type", 0);
            CardUtils.logDebug("CardsViewPagerActivity",
                    "mGroupId=" + this.groupId + ",curPosition=" + this.curPosition + ",mSortOrder=" + this.orderType
                            + ",mSortType=" + this.sortType);
        }
    }
}
