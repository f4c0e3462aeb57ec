package com.pelrofen.camcardhd;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.pelrofen.camcardhd.model.CardDataHelper;
import com.pelrofen.tsapp.sync.SyncConnector;

/**
 * The user's own cards on a two-pane screen: the list of them (shown when there are two or more)
 * beside the detail of the selected one. Tapping a card's sign makes it the default card.
 */
public class HDMyCardActivity extends Activity implements View.OnClickListener {

    int cardCount;

    CursorAdapter cardListAdapter;

    MyCardPanel cardPager;

    MyCardHelper cardSelector;

    long selectedCardId = -1;

    private ListView cardList;

    private View cardContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hd_mycard);
        setTitle(R.string.mycard_title);
        ActionBar action = getActionBar();
        if (action != null) {
            action.setDisplayHomeAsUpEnabled(true);
        }
        cardSelector = new MyCardActivityHelper(this);
        cardSelector.initMyGroupId(this);
        cardSelector.registerSyncListener(this);

        cardList = (ListView) findViewById(R.id.mycard_list);
        cardListAdapter = new MyCardAdapter(this, this, null);
        cardList.setAdapter(cardListAdapter);
        cardList.setOnItemClickListener(new MyCardItemClickListener(this));
        cardContent = findViewById(R.id.mycard_content);
        cardPager = new MyCardPanel(this, cardContent, -1);

        getLoaderManager().initLoader(0, null, new MyCardLoaderCallbacks(this));
    }

    /**
     * Runs on the loader thread (MyCardCursorLoader), so it touches no view on screen: it picks the
     * card to show (the selected one while it still exists, else the first) and reads it into the
     * panel, which MyCardLoaderCallbacks then shows.
     */
    void bindCursor(Cursor cursor) {
        selectedCardId = cardSelector.checkMyCardState(cursor, this, selectedCardId);
        cardPager.setDefaultId(cardSelector.getMyCardId());
        if (selectedCardId > 0) {
            cardPager.setContactId(selectedCardId);
            cardPager.loadRecognizeState(true);
            cardPager.refreshDetailView();
        }
    }

    /**
     * The list is shown only with more than one card; on its first showing it scrolls to the
     * default card.
     */
    void updateDrawerVisibility(boolean firstLoad) {
        if (cardCount > 1) {
            cardList.setVisibility(View.VISIBLE);
            if (firstLoad) {
                cardList.setSelection(cardSelector.getMyCardIndex());
            }
        } else {
            cardList.setVisibility(View.GONE);
        }
    }

    void updateContentVisibility() {
        cardContent.setVisibility(cardCount > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * A tap on a list row's sign (tagged with its card id) makes that card the default.
     */
    @Override
    public void onClick(View v) {
        long id = (Long) v.getTag();
        CardDataHelper.setDefaultMyCard(this, id);
        cardSelector.setMyCardId(id);
        cardPager.setDefaultId(id);
        cardPager.isDbFull();
        cardListAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_mycard, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        cardSelector.startAddCard(this, item.getItemId());
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 4 is the manual editor; the loader shows the new card.
            case 4:
                break;
            case 108:
            case 112:
                cardSelector.handleActivityResult(this, requestCode, resultCode, data);
                break;
            default:
                cardPager.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        SyncConnector.unbindSync(this);
        super.onDestroy();
    }
}
