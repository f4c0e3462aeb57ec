/*
 * Shows a settings row that starts a manual sync when clicked and a spinning icon while sync is
 * active. setActive flips the flag and requests a rebind, and onBindView then starts or clears the
 * rotation to match. The created view is cached, so the same icon view is rebound each time.
 */
package com.pelrofen.tsapp.sync;

import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.log.ActionLogger;

public class SyncPreference extends Preference {
	/**
	 * active mirrors the sync state; animating records whether the rotation is already set, so
	 * rebinding while active does not restart it.
	 */
	boolean active = false;
	boolean animating = false;
	private View mCachedView;

	public SyncPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWidgetLayoutResource(R.layout.icon_sync_preference);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		if (mCachedView == null) {
			// Reusing one view keeps the running animation attached across rebinds.
			mCachedView = super.onCreateView(parent);
		}
		return mCachedView;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		ImageView animIcon = (ImageView) view.findViewById(R.id.ic_sync_anim);
		CardUtils.logInfo("SyncPreference", "onBindView,mIsActive=" + active);

		if (active) {
			if (!animating) {
				animIcon.setVisibility(View.VISIBLE);
				RotateAnimation animation = new RotateAnimation(0, 360,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f,
						RotateAnimation.RELATIVE_TO_SELF, 0.5f);
				animation.setRepeatMode(Animation.RESTART);
				animation.setDuration(800);
				// One turn per 800 ms repeated a million times lasts about 800,000 seconds, which
				// is effectively continuous.
				animation.setRepeatCount(1000000);
				animIcon.setAnimation(animation);
				animating = true;
			}
		} else {
			animIcon.clearAnimation();
			animating = false;
			animIcon.setVisibility(View.INVISIBLE);
		}

	}

	@Override
	protected void onClick() {
		super.onClick();
		Context context = getContext();
		Intent intent = new Intent(context, SyncService.class);
		// SyncService maps this action to startSync(true), which queues an immediate sync.
		intent.setAction("com.pelrofen.camcard_SYNC_MANUNAL");
		context.startService(intent);
		ActionLogger.logAction(1125);
	}

	public void setActive(boolean active) {
		if (this.active != active) {
			// A rebind is requested only on a real change, so repeated calls with the same value
			// trigger nothing.
			notifyChanged();
		}

		this.active = active;
	}

	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();
		CardUtils.logInfo("SyncPreference", "onAttachedToActivity");
	}

	@Override
	protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
		super.onAttachedToHierarchy(preferenceManager);
		CardUtils.logInfo("SyncPreference", "onAttachedToHierarchy");
	}

	@Override
	protected void onPrepareForRemoval() {
		super.onPrepareForRemoval();
		CardUtils.logInfo("SyncPreference", "onPrepareForRemoval");
	}

}
