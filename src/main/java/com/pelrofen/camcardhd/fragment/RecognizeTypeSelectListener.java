/*
 * Receives the chosen type pair, which must have at least two entries, logs both, and starts a new
 * RectRecognizeTask with the fragment and that pair on each selection.
 */
package com.pelrofen.camcardhd.fragment;

import com.pelrofen.camcardhd.model.CardUtils;

class RecognizeTypeSelectListener implements TypeSelectCallback {
	final RectRecognizeFragment fragment;

	RecognizeTypeSelectListener(RectRecognizeFragment f){
		fragment = f;
	}
	
	@Override
	public void onTypeSelected(int[] type) {
		CardUtils.logDebug("RectRecognizeFragment", "type select:"+type[0]+","+type[1]);
        new RectRecognizeTask(fragment, type).execute();
	}

}
