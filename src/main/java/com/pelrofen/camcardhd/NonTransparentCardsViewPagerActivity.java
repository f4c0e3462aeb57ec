package com.pelrofen.camcardhd;

/**
 * The card pager for the user's own cards (extra bundle.is.mycard); it differs only by the opaque
 * theme the manifest gives it.
 */
public class NonTransparentCardsViewPagerActivity extends CardsViewPagerActivity {
}
