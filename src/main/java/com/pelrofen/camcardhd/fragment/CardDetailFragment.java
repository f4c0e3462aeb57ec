package com.pelrofen.camcardhd.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.cards.ContactListController;

/**
 * Detail pane of the two-pane main screen. It shows the card the list selects (ContactListController
 * card id) in a ProfileImagePanel and reloads it whenever that card's row changes.
 */
public class CardDetailFragment extends HDFragment {

    private static final int LOADER_CARD = 1;

    /**
     * The card shown, -1 for none.
     */
    long cardId = -1;

    /**
     * Set when the list selects another card; the next load then starts on the front side.
     */
    boolean cardChanged;

    boolean resetPanelState;

    ProfileImagePanel imagePanel;

    View panelContainer;

    Handler handler;

    private CardDetailFragmentCallback listListener;

    private CardDetailLoaderCallbacks loaderCallbacks;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new CardDetailHandler(this);
        loaderCallbacks = new CardDetailLoaderCallbacks(this);
        listListener = new CardDetailFragmentCallback(this);
        ContactListController controller = ContactListController.getInstance(getActivity());
        if (controller != null) {
            cardId = controller.getCardId();
            controller.addListener(listListener);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        panelContainer = inflater.inflate(R.layout.card_detail, container, false);
        // The panel is built here on the UI thread; the loader only fills it with the card.
        imagePanel = new ProfileImagePanel(this, panelContainer, -1);
        panelContainer.setVisibility(View.INVISIBLE);
        return panelContainer;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (cardId > 0) {
            getLoaderManager().initLoader(LOADER_CARD, null, loaderCallbacks);
        }
    }

    /**
     * Shows another card, or an empty pane for ids of 0 or below.
     */
    void loadCard(long id) {
        cardId = id;
        resetPanelState = cardChanged;
        if (id > 0) {
            getLoaderManager().restartLoader(LOADER_CARD, null, loaderCallbacks);
        } else {
            getLoaderManager().destroyLoader(LOADER_CARD);
            panelContainer.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Runs on the UI thread after each load has refreshed the panel.
     */
    void refreshDetail() {
        cardChanged = false;
        panelContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The panel starts its requests from this fragment, so their results arrive here.
        imagePanel.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Keeps the image area's shown/hidden state for the next panel.
        imagePanel.showNote();
    }

    @Override
    public void onDestroy() {
        ContactListController controller = ContactListController.getInstance(getActivity());
        if (controller != null) {
            controller.removeListener(listListener);
        }
        super.onDestroy();
    }
}
