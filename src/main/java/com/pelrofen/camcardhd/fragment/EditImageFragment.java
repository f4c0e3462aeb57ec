/*
 * Lets the user view and edit the front and back images of a business card inside a contact
 * editor, then saves them as files and content-provider rows. The front shows either a
 * photographed image (a front path and no template id) or a gallery of templates rendered from a
 * vCard entry. A new back image comes from the system camera, an in-app capture screen or the
 * image picker, and every route ends in a request-102 result that carries the trimmed and original
 * paths. Rotations build up in 90-degree steps and survive instance-state saves. The host calls
 * loadFromBundle after the view exists, may call isModified, then calls saveCardState before
 * buildContentOperations.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcardhd.CamCardHDApplication;
import com.pelrofen.camcardhd.CaptureBackSideImage;
import com.pelrofen.camcardhd.DealImage;
import com.pelrofen.camcardhd.EditContactActivity;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.cards.CardImageAdapter;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.view.ScrollableImageViewTouch;
import com.pelrofen.sync.FileSyncAdapter;
import com.pelrofen.template.Template;
import com.pelrofen.vcard.VCardEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for both rotate buttons, the back image, the back note label and,
 * on small screens, the two front/back switch views.
 */
public class EditImageFragment extends Fragment implements View.OnClickListener {
	private PopupMenu popupMenu;
	private View rootView;
	private ScrollableImageViewTouch frontImageView;
	private Activity activity;
	/**
	 * Trimmed front image that is decoded for display and written as data1 of the front row.
	 */
	private String frontPath;
	/**
	 * Written as data2 of the front row; saveCardState sets it from defaultCardName.
	 */
	private String frontOrgPath;
	/**
	 * Sum of rotate clicks in degrees, counterclockwise, so decoding uses -frontRotation. It stays
	 * unreduced until saveCardState, so four clicks give 360.
	 */
	private int frontRotation;
	private String backPath;
	private int backRotation;
	private String backOrgPath;
	private String thumbPath;
	private String templateId;
	private Gallery byHandGallery;
	private ImageView rotateCardView;
	private ImageView rotateBackView;
	private ImageView backImageView;
	private TextView backNoteLabel;
	private Bitmap frontBitmap;
	private Bitmap backBitmap;
	/**
	 * Each entry is an int[] of corner x,y pairs in file coordinates, drawn by drawRectsOnBitmap.
	 */
	private ArrayList frontRects;
	/**
	 * Kept so a front rotation can remap the overlay with the new angle.
	 */
	private int[] frontPoints;

	/**
	 * Redraws at once; a null or empty list shows the plain image.
	 */
	public void setRects(ArrayList rects) {
		frontRects = rects;
		refreshFrontImage();
	}

	public int getFrontRotation() {
		return frontRotation;
	}

	private int cardMaxWidth;
	private String backTrimedPath;

	/**
	 * Returns a new bitmap: the selected template rendered large when the gallery is visible,
	 * otherwise the front file decoded at -frontRotation within a cardMaxWidth square.
	 */
	public Bitmap getCurrentBitmap() {
		Bitmap bitmap;
		if (byHandGallery != null && byHandGallery.getVisibility() == View.VISIBLE) {
			int pos = byHandGallery.getSelectedItemPosition();
			CardImageAdapter adapter = (CardImageAdapter) byHandGallery.getAdapter();
			bitmap = adapter.createLargeBitmap(pos);
		} else {
			bitmap = CardUtils.decodeThumbnail(activity, frontPath, -frontRotation,
					cardMaxWidth, cardMaxWidth, false);
		}
		return bitmap;
	}

	@Override
	public void onAttach(Activity activity1) {
		super.onAttach(activity1);
		// The activity and pixel width are stored here, before any view exists, because decoding
		// and dialogs use them.
		activity = activity1;
		cardMaxWidth = getResources().getDimensionPixelSize(R.dimen.card_front_max_width);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated tree is kept across onCreateView calls, so views and listeners are set up
		// only once. Passing no parent means the view is not attached here.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.edit_image_fragment, null);
			rotateCardView = (ImageView) rootView.findViewById(R.id.rotate_card);
			rotateBackView = (ImageView) rootView.findViewById(R.id.rotate_back);
			backImageView = (ImageView) rootView.findViewById(R.id.edit_card_backimage);
			backNoteLabel = (TextView) rootView.findViewById(R.id.edit_back_notelabel);
			rotateCardView.setOnClickListener(this);
			rotateBackView.setOnClickListener(this);
			backNoteLabel.setOnClickListener(this);
			backImageView.setOnClickListener(this);
		}
		// These keys mirror onSaveInstanceState. Empty strings were never saved, so they come back
		// as null.
		if (savedInstanceState != null) {
			frontPath = savedInstanceState.getString("mFrontPath");
			frontOrgPath = savedInstanceState.getString("mFrontOrgPath");
			backPath = savedInstanceState.getString("mBackPath");
			backOrgPath = savedInstanceState.getString("mCurBackOrgPath");
			backTrimedPath = savedInstanceState.getString("mCurBackPath");
			thumbPath = savedInstanceState.getString("mThumbPath");
			templateId = savedInstanceState.getString("mTemplateID");
			tmpPath = savedInstanceState.getString("mTmpPath");
			frontRotation = savedInstanceState.getInt("mRotateFrontDegree", 0);
			backRotation = savedInstanceState.getInt("mRotateBackDegree", 0);
			// The vCard entry is not saved, so the template adapter gets null until
			// updateGalleryEntry supplies one.
			refreshCardView(null);
		}
		// Small screens show one side at a time: the divider is hidden, the two switch views are
		// shown and the front side comes first.
		if(!CamCardHDApplication.isLargeScreen()){
			rootView.findViewById(R.id.edit_divide).setVisibility(View.GONE);
			View view = rootView.findViewById(R.id.view_front);
			view.setVisibility(View.VISIBLE);
			view.setOnClickListener(this);
			view = rootView.findViewById(R.id.view_back);
			view.setVisibility(View.VISIBLE);
			view.setOnClickListener(this);
			showFrontSide(true);
		}
		return rootView;
	}

	private void showFrontSide(boolean isFront) {
		rootView.findViewById(R.id.front_container).setVisibility(isFront ? View.VISIBLE : View.GONE);		
		rootView.findViewById(R.id.back_container).setVisibility(isFront ? View.GONE : View.VISIBLE);		
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before every click action.
		CardUtils.hideSoftInput(activity);
		int action = v.getId();
		switch (action) {
		case R.id.rotate_card: {
			// The counter grows by 90 while the bitmap turns by -90, so a later decode at
			// -frontRotation matches what is shown. The overlay points are remapped only when a
			// bitmap exists.
			frontRotation += 90;
			frontBitmap = CardUtils.rotateBitmap(frontBitmap, -90);
			if (frontBitmap != null) {
				frontImageView.setImageBitmap(frontBitmap);
				setFrontPoints(frontPoints);
			}
			break;
		}
		case R.id.rotate_back: {
			backBitmap = CardUtils.rotateBitmap(backBitmap, -90);
			if (backBitmap != null) {
				backImageView.setImageBitmap(backBitmap);
			}
			// The counter advances even when the back bitmap is null.
			backRotation += 90;
			break;
		}
		case R.id.go_recognize_dismiss: {
			((EditContactActivity) activity).startRectRecognize();
			break;
		}
		case R.id.edit_card_backimage:
		case R.id.edit_back_notelabel: {
			// The popup opens only when the storage check passes.
			if (CardUtils.checkStorageAvailable(activity)) {
				showPopupMenu(v);
			}
			break;
		}
		// Popup menu items reach onImageAction directly; these cases route the same ids when they
		// arrive as clicks.
		case R.id.delete_current:
		case R.id.add_from_camera:
		case R.id.add_from_gallary: {
			onImageAction(action);
			break;
		}
		case R.id.view_back:{
			showFrontSide(false);
			break;
		}
		case R.id.view_front:{
			showFrontSide(true);
			break;
		}
		}
	}

	void onImageAction(final int action) {
		switch (action) {
		case R.id.delete_current:
			// clearBackImage runs only on OK; Cancel leaves the back image untouched.
			new AlertDialog.Builder(activity)
					.setTitle(R.string.a_dialog_title_error)
					.setMessage(R.string.c_dlg_msg_delete_backside_img)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									clearBackImage();
								}
							}).setNegativeButton(android.R.string.cancel, null)
					.create().show();
			break;
		case R.id.add_from_camera:
			if (!CardUtils.hasEnoughStorage()) {
				Toast.makeText(activity, R.string.db_full_capture, Toast.LENGTH_LONG).show();
			} else {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
				boolean systemCamera = prefs.getBoolean("setting_use_system_camera", false);
				// The system camera is used only when the preference is on, the SD card is mounted
				// and 8 MB are free. Otherwise the in-app capture screen runs and answers directly
				// with request 102.
				if (systemCamera && CardUtils.isSdCardMounted() && CardUtils.hasFreeSpaceMb(8)) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes to this file. tmpPath is saved in instance state so
					// request 101 can still find it if the fragment is recreated.
					tmpPath = CardUtils.tmpDir + CardUtils.getTimestampString() + ".jpg";
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse("file://" + tmpPath));
					startActivityForResult(intent, 101);
				} else {
					Intent intent = new Intent(activity, CaptureBackSideImage.class);
					startActivityForResult(intent, 102);
				}
			}
			break;
		case R.id.add_from_gallary:
			Intent intent = new Intent(Intent.ACTION_PICK,
					MediaStore.Images.Media.INTERNAL_CONTENT_URI);
			intent.setType("image/*");
			startActivityForResult(intent, 104);
			break;
		}
	}

	@Override
	public void onActivityResult(int arg0, int arg1, Intent arg2) {
		// A cancelled result is ignored for every request code.
		if (arg1 == Activity.RESULT_CANCELED) {
			return;
		}
		switch (arg0) {
		case 104: {
			// Request 104: the picked image is saved to a file and sent through DealImage, which
			// returns as 102.
			String path = CardUtils.saveGalleryImage(arg2, activity);
			if (!TextUtils.isEmpty(path)) {
				startDealImage(path);
			}
			break;
		}
		case 102: {
			if (arg2 != null) {
				// Drops any earlier unsaved back files first. This does nothing while the back
				// still refers to the loaded backPath, so stored images survive.
				deleteTempFiles(false);
				backTrimedPath = arg2.getStringExtra("trimed_image_path");
				backOrgPath = arg2.getStringExtra("image_path");
				CardUtils.logDebug("EditImageFragment", "after deal back card,trimed="
						+ backTrimedPath + ",org=" + backOrgPath);
				refreshBackImage();
			}
			break;
		}
		case 101:
			// Request 101: the camera file goes to DealImage. tmpPath is cleared so it is not
			// saved again.
			startDealImage(tmpPath);
			tmpPath = null;
			break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (!TextUtils.isEmpty(frontPath)) {
			outState.putString("mFrontPath", frontPath);
		}
		if (!TextUtils.isEmpty(frontOrgPath)) {
			outState.putString("mFrontOrgPath", frontOrgPath);
		}
		if (!TextUtils.isEmpty(backPath)) {
			outState.putString("mBackPath", backPath);
		}
		if (!TextUtils.isEmpty(backOrgPath)) {
			outState.putString("mCurBackOrgPath", backOrgPath);
		}
		if (!TextUtils.isEmpty(backTrimedPath)) {
			outState.putString("mCurBackPath", backTrimedPath);
		}
		if (!TextUtils.isEmpty(thumbPath)) {
			outState.putString("mThumbPath", thumbPath);
		}
		if (!TextUtils.isEmpty(templateId)) {
			outState.putString("mTemplateID", templateId);
		}
		if (!TextUtils.isEmpty(tmpPath)) {
			outState.putString("mTmpPath", tmpPath);
		}
		// Rotations are always saved; strings only when non-empty.
		outState.putInt("mRotateFrontDegree", frontRotation);
		outState.putInt("mRotateBackDegree", backRotation);
		super.onSaveInstanceState(outState);
	}

	private void startDealImage(String path) {
		// Sends the file URI with get_image set, and uses request 102 so the result is handled
		// like the capture screen's.
		Intent intent = new Intent(activity, DealImage.class);
		intent.setData(Uri.parse("file://" + path));
		intent.putExtra("get_image", true);
		startActivityForResult(intent, 102);
	}

	private void initPopupMenu() {
		// Built once, on first use, and anchored to the back container.
		popupMenu = new PopupMenu(activity, rootView.findViewById(R.id.back_container));
		popupMenu.getMenuInflater().inflate(R.menu.add_image_menu,
				popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				onImageAction(item.getItemId());
				return false;
			}
		});
	}

	private void showPopupMenu(View anchor) {
		if (popupMenu == null) {
			initPopupMenu();
		}
		// Delete is offered only when a back image is present.
		if (backTrimedPath != null) {
			popupMenu.getMenu().findItem(R.id.delete_current).setVisible(true);
		} else {
			popupMenu.getMenu().findItem(R.id.delete_current).setVisible(false);
		}
		popupMenu.show();
	}

	private String tmpPath;

	/**
	 * The view must already exist, because adjustBackLayout uses rootView without a null check.
	 * backTrimedPath begins as the same reference as backPath. deleteTempFiles, isModified and
	 * saveCardState compare these references, so the back counts as unchanged until a new image
	 * replaces backTrimedPath.
	 */
	public void loadFromBundle(Bundle card_data, VCardEntry entry) {
		frontPath = card_data.getString("bundle.front.path");
		backPath = card_data.getString("bundle.back.path");
		backTrimedPath = backPath;
		templateId = card_data.getString("bundle.front.template");
		frontRotation = card_data.getInt("bundle.rotate.front", 0);
		backRotation = card_data.getInt("bundle.rotate.back", 0);
		refreshCardView(entry);
		adjustBackLayout();
	}

	/**
	 * Takes the front-photo branch only for a non-empty front path with no template. Every other
	 * case, including both empty, shows the gallery. The back is refreshed in both cases.
	 */
	private void refreshCardView(VCardEntry entry) {
		if (rootView != null) {
			if (TextUtils.isEmpty(templateId)
					&& !TextUtils.isEmpty(frontPath)) {
				showFrontStub();
			} else {
				showTemplateGallery(entry);
			}
			refreshBackImage();
		}
	}

	private void adjustBackLayout() {
		// Outside portrait, the back container gets the front container's current height. Before
		// the first layout pass that height is 0.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation != Configuration.ORIENTATION_PORTRAIT) {
			View layout = rootView.findViewById(R.id.front_container);
			int height = layout.getHeight();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
			rootView.findViewById(R.id.back_container).setLayoutParams(params);
		}
	}

	public void loadFromBundle(Bundle card_data) {
		loadFromBundle(card_data, null);
	}

	/**
	 * A ViewStub replaces itself when inflated, after which its id is no longer found. The null
	 * check therefore makes repeated calls only refresh the image.
	 */
	private void showFrontStub() {
		ViewStub cardFrontStub = (ViewStub) rootView
				.findViewById(R.id.card_front_stub);
		if (cardFrontStub != null && cardFrontStub.getVisibility() != View.VISIBLE) {
			cardFrontStub.setVisibility(View.VISIBLE);
			frontImageView = (ScrollableImageViewTouch) rootView.findViewById(
					R.id.edit_card_image);
		}
		refreshFrontImage();
	}

	private void refreshFrontImage() {
		// Does nothing until the front stub has been inflated.
		if (frontImageView != null) {
			// Decodes at full size; the rect overlay is drawn on a copy of the result.
			frontBitmap = CardUtils
					.decodeRotatedBitmap(frontPath, (BitmapFactory.Options) null, -frontRotation);
			if (frontBitmap != null) {
				if (frontRects != null && !frontRects.isEmpty()) { // draw rects
					frontBitmap = drawRectsOnBitmap(frontBitmap, frontRects,
							-frontRotation, frontPath);
				}
			}
			if (frontBitmap != null) {
				frontImageView.setImageBitmap(frontBitmap);
			} else {
				frontImageView.setImageResource(R.drawable.card_default_frame);
			}
			// The rotate button appears only when a real image is shown.
			if (frontBitmap == null) {
				rotateCardView.setVisibility(View.GONE);
			} else {
				rotateCardView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Builds a new adapter on each call. Selects the template whose id matches templateId; if none
	 * matches, the gallery keeps its default selection.
	 */
	private void showTemplateGallery(VCardEntry entry) {
		ViewStub templateStub = (ViewStub) rootView.findViewById(R.id.gallery_stub);
		if (templateStub != null && templateStub.getVisibility() != View.VISIBLE) {
			templateStub.setVisibility(View.VISIBLE);
			byHandGallery = (Gallery) rootView.findViewById(R.id.edit_byhand_gallery);
			byHandGallery.setUnselectedAlpha(1);
		}
		// Templates are not rotated, so the front rotate button is hidden.
		rotateCardView.setVisibility(View.GONE);
		CardImageAdapter adapter = new CardImageAdapter(
				activity, entry);
		byHandGallery.setAdapter(adapter);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (templateId == null) {
			// Falls back to the template last stored by buildContentOperations.
			templateId = prefs.getString("setting_card_model_id", null);
		}
		if (templateId != null) {
			int pos = 0;
			for (Template item : (List<Template>) adapter.items) {
				if (item.getId().equals(templateId)) {
					byHandGallery.setSelection(pos);
					break;
				}
				pos++;
			}
		}
	}

	/**
	 * Lets the templates re-render with the contact's edited fields; does nothing when no gallery
	 * is shown.
	 */
	public void updateGalleryEntry(VCardEntry entry) {
		if (byHandGallery != null && byHandGallery.getVisibility() == View.VISIBLE) {
			CardImageAdapter adapter = (CardImageAdapter) byHandGallery.getAdapter();
			adapter.setEntry(entry);
			adapter.notifyDataSetChanged();
		}
	}

	private void refreshBackImage() {
		// With no back image, the note label takes its place. A failed decode shows the default
		// frame and hides the rotate button.
		if (TextUtils.isEmpty(backTrimedPath)) {
			backImageView.setVisibility(View.GONE);
			rotateBackView.setVisibility(View.GONE);
			backNoteLabel.setVisibility(View.VISIBLE);
		} else {
			backBitmap = CardUtils.decodeThumbnail(activity, backTrimedPath, -backRotation,
					cardMaxWidth, cardMaxWidth, false);
			backImageView.setVisibility(View.VISIBLE);
			if (backBitmap != null) {
				backImageView.setImageBitmap(backBitmap);
				rotateBackView.setVisibility(View.VISIBLE);
			} else {	
				rotateBackView.setVisibility(View.GONE);
				backImageView.setImageResource(R.drawable.card_default_frame);
			}
			backNoteLabel.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the input unchanged when bitmap or rects is null. Otherwise it copies the bitmap
	 * into a new RGB_565 bitmap of the same size, maps each int[] through the rotation matrix for
	 * the file, and fills the closed quad made from its first eight values. Null entries are
	 * skipped; extra values are ignored.
	 */
	public static Bitmap drawRectsOnBitmap(Bitmap bitmap, List rects,
			int rotation, String path) {
		if (bitmap == null || rects == null) {
			return bitmap;
		}
		CardUtils.logDebug("EditImageFragment", "drawRectsOnBitmap:" + rotation);
		Bitmap tempBitmap = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(tempBitmap);
		canvas.drawBitmap(bitmap, 0, 0, null);
		Paint paint = new Paint();
		paint.setColor(Color.parseColor("#55f29149"));
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setAntiAlias(true);
		Matrix matrix = CardUtils.getRotationMatrixForFile(rotation, path);
		for (int j = 0; j < rects.size(); j++) {
			int[] r = (int[]) rects.get(j);
			if (r != null) {
				float[] points = new float[r.length];
				for (int i = 0; i < r.length; i++) {
					points[i] = r[i];
				}
				matrix.mapPoints(points);
				Path path11 = new Path();
				path11.moveTo(points[0], points[1]);
				path11.lineTo(points[2], points[3]);
				path11.lineTo(points[4], points[5]);
				path11.lineTo(points[6], points[7]);
				path11.close();
				canvas.drawPath(path11, paint);
			}
		}
		return tempBitmap;
	}

	/**
	 * Only null counts as no back image.
	 */
	public boolean hasNoBackImage() {
		return backTrimedPath == null;
	}

	/**
	 * Compares the caller's degrees with the live counters, which are unreduced. For example, a
	 * stored 0 against four clicks (360) reports a change. The template is compared only when the
	 * gallery is visible.
	 */
	public boolean isModified(int frontDegree, int backDegree) {
		boolean modified = false;
		if (backTrimedPath != backPath || frontDegree != frontRotation
				|| backDegree != backRotation) {
			modified = true;
		}
		if (!modified && byHandGallery != null && byHandGallery.getVisibility() == View.VISIBLE) {
			int pos = byHandGallery.getSelectedItemPosition();
			CardImageAdapter adapter = (CardImageAdapter) byHandGallery
					.getAdapter();
			// The selected position indexes straight into the adapter's template list.
			Template item = (Template) adapter.items.get(pos);
			if (!item.getId().equals(templateId)) {
				modified = true;
			}
		}
		return modified;
	}

	/**
	 * backPath is kept, so saveCardState later sees the back as changed and removes the stored
	 * files and row.
	 */
	final void clearBackImage() {
		deleteTempFiles(false);
		backTrimedPath = null;
		backOrgPath = null;
		backRotation = 0;
		backBitmap = null;
		backImageView.setImageBitmap(null);
		// The square background stands in where the back image was.
		backImageView.setBackgroundResource(R.drawable.square);
		backNoteLabel.setVisibility(View.VISIBLE);
		rotateBackView.setVisibility(View.GONE);
	}

	/**
	 * With deleteMine false, nothing is deleted while the back still refers to the loaded
	 * backPath. Otherwise both the trimmed and the original back files are deleted if they exist.
	 */
	public void deleteTempFiles(boolean deleteMine) {
		if (!deleteMine && backTrimedPath == backPath) {
			return;
		}
		File trimedFile;
		if (backTrimedPath != null) {
			trimedFile = new File(backTrimedPath);
			if (trimedFile.exists()) {
				trimedFile.delete();
			}
		}
		File orgFile;
		if (backOrgPath != null) {
			orgFile = new File(backOrgPath);
			if (orgFile.exists()) {
				orgFile.delete();
			}
		}
	}

	// Moves the edited card images into the account directory and keeps the file sync list up to date.
	public void saveCardState(int mode, boolean timerTaskSaved,
			String defaultCardName, String defaultBackOrgPath,
			String frontCardThumb, long frontImageId, long backImageId,
			int backDegree, long backTextId) {
		this.thumbPath = frontCardThumb;
		// Reduces accumulated rotations, for example 450 becomes 90, before they are saved.
		if (frontRotation != 0) {
			frontRotation = frontRotation % 360;
		}
		if (backRotation != 0) {
			backRotation = backRotation % 360;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// Files go under a per-account directory; without an account the default id is used.
		String uid = prefs.getString("Account_UID", "noaccount@default");
		String baseDir = CardUtils.baseDir + uid + "/";
		FileSyncAdapter dataSync = FileSyncAdapter.getInstance(baseDir,
				CardUtils.backupDir);
		if (byHandGallery != null && byHandGallery.getVisibility() == View.VISIBLE) {
			int pos = byHandGallery.getSelectedItemPosition();
			CardImageAdapter adapter = (CardImageAdapter) byHandGallery.getAdapter();
			Template item = (Template) adapter.items.get(pos);
			String newId = item.getId();
			// Regenerates the front unless this is mode 1, not already saved by the timer task,
			// and the same template.
			boolean changed = !(mode == 1 && !timerTaskSaved && newId.equals(templateId));
			CardUtils.logDebug("EditImageFragment", "save template,isModified:" + timerTaskSaved);
			if (changed) {
				templateId = newId;
				// The template is rendered to a new tmpDir JPEG at quality 100 and thumbnailed,
				// replacing the old front file. The bitmap is recycled afterwards.
				Bitmap templateBitmap = adapter.createLargeBitmap(pos);
				if (templateBitmap != null) {
					if (frontPath != null) {
						File del = new File(frontPath);
						if (del != null && del.exists()) {
							del.delete();
						}
					}
					String name = CardUtils.getTimestampString() ;
					frontPath = CardUtils.tmpDir + name + ".jpg";
					CardUtils.saveBitmap(frontPath, templateBitmap, 100);
					saveThumb(name, 0,
							CardUtils.createCardThumbnail(activity, templateBitmap));
					if (!templateBitmap.isRecycled()) {
						templateBitmap.recycle();
					}
				}
				// The old original front file is deleted and dropped from the sync list. Nulling
				// it leaves frontOrgPath null.
				if (defaultCardName != null) {
					File del = new File(defaultCardName);
					if (del != null && del.exists()) {
						del.delete();
					}
					if (dataSync != null) {
						String oldName = CardUtils.getFileName(defaultCardName);
						dataSync.removeLocalFile(uid, oldName);
					}
					defaultCardName = null;
				}
			}
		} else {
			// A front id of -1 means there is no stored front row, so the original (plus frontPath
			// as the trimmed file, unless it is the same file) is moved into the account
			// directory. frontPath is then pointed at the tmpDir name.
			if (frontImageId == -1) {
				if (defaultCardName != null) {
					String target = frontPath;
					if (TextUtils.equals(defaultCardName, target)) {
						target = null;
					}
					String newName = CardUtils.moveCardImage(defaultCardName,
							target, baseDir);
					if (!TextUtils.isEmpty(newName)) {
						defaultCardName = baseDir + newName;
						frontPath = CardUtils.tmpDir + newName;
						if (dataSync != null) {
							dataSync.addLocalFile(uid, newName);
						}
						saveThumb(newName,
								-frontRotation, null);
					}
				}
			} else {
				if (backDegree != frontRotation) {
					saveThumb(CardUtils.getTimestampString(),
							-frontRotation, null);
				}
			}
		}
		// An existing back row with a new back image: the old files are deleted and unlisted, then
		// the new pair is moved in and registered.
		if (backImageId > 0) {
			if (backTrimedPath != null) {
				if (backPath != backTrimedPath) {
					if (backPath != null) {
						File target = new File(backPath);
						if (target != null && target.exists()) {
							target.delete();
						}
					}
					if (defaultBackOrgPath != null) {
						File target = new File(defaultBackOrgPath);
						if (target != null && target.exists()) {
							target.delete();
						}
						if (dataSync != null) {
							dataSync.removeLocalFile(uid,
									CardUtils.getFileName(defaultBackOrgPath));
						}
					}
					String newBackImageName = CardUtils
							.moveCardImage(backOrgPath, backTrimedPath,
									baseDir);
					defaultBackOrgPath = baseDir + newBackImageName;
					backPath = CardUtils.tmpDir + newBackImageName;
					if (dataSync != null) {
						CardUtils.logDebug("EditImageFragment", "add file local name="
								+ newBackImageName);
						dataSync.addLocalFile(uid, newBackImageName);
					}
				}
			} else {
				if (backPath != null) {
					File target = new File(backPath);
					if (target != null && target.exists()) {
						target.delete();
					}
				}
				if (defaultBackOrgPath != null) {
					File target = new File(defaultBackOrgPath);
					if (target != null && target.exists()) {
						target.delete();
					}
					if (dataSync != null) {
						dataSync.removeLocalFile(uid,
								CardUtils.getFileName(defaultBackOrgPath));
					}
				}
				activity.getContentResolver()
						.delete(ContentUris.withAppendedId(
								ContactsDataContract.personUri,
								backTextId),
								"content_mimetype=13", null);
				backPath = null;
				defaultBackOrgPath = null;
				backRotation = 0;
			}
		} else {
			// No stored back row: a new back image is only moved in and registered.
			if (backTrimedPath != null) {
				String newBackImageName = CardUtils
						.moveCardImage(backOrgPath, backTrimedPath,
								baseDir);
				defaultBackOrgPath = baseDir + newBackImageName;
				backPath = CardUtils.tmpDir + newBackImageName;
				if (dataSync != null) {
					dataSync.addLocalFile(uid, newBackImageName);
				}
			}
		}
		// Carries the possibly renamed originals into the fields read by buildContentOperations.
		frontOrgPath = defaultCardName;
		this.backOrgPath = defaultBackOrgPath;
	}

	/**
	 * Deletes the previous thumbnail, then writes a new one to the cache directory. Without a
	 * given bitmap it loads one from frontPath at the given degree. The bitmap is recycled after
	 * saving, so callers must not reuse it.
	 */
	private void saveThumb(String name, int degree, Bitmap saveThumb) {
		if (thumbPath != null) {
			File target = new File(thumbPath);
			if (target != null && target.exists()) {
				target.delete();
			}
		}
		if (name != null) {
			thumbPath = CardUtils.cacheDir
					+ name;
		}
		if (thumbPath == null) {
			thumbPath = CardUtils.cacheDir + CardUtils.getTimestampString();
		}
		if (saveThumb == null && frontPath != null) {
			saveThumb = CardUtils.loadCardThumbnail(activity,
					frontPath, degree);
		}
		if (saveThumb != null) {
			CardUtils.saveBitmap(thumbPath, saveThumb);
			saveThumb.recycle();
		}
	}

	/**
	 * Builds up to three operations, each an insert when its id is negative and an update
	 * otherwise: the template row (mimetype 14), the front row (12) and the back row (13). Rows
	 * with no data are left out.
	 */
	public ArrayList buildContentOperations(long curTemplateID, long mRawContactId,
			long nameId, long backImageId) {
		ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder;
		if (templateId != null) {
			if (curTemplateID < 0) {
				builder = ContentProviderOperation
						.newInsert(ContactsDataContract.CONTENT_URI);
			} else {
				builder = ContentProviderOperation.newUpdate(ContentUris
						.withAppendedId(ContactsDataContract.CONTENT_URI, curTemplateID));
			}
			builder.withValue("contact_id",
					mRawContactId);
			builder.withValue("content_mimetype", 14);
			builder.withValue("data1", templateId);
			list.add(builder.build());
			SharedPreferences.Editor prefEditor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
			// Remembers the template as the default for showTemplateGallery.
			prefEditor.putString("setting_card_model_id", templateId).commit();
		}
		if (frontPath != null || frontOrgPath != null || thumbPath != null) {
			if (nameId >= 0) {
				builder = ContentProviderOperation.newUpdate(ContentUris
						.withAppendedId(ContactsDataContract.CONTENT_URI, nameId));
			} else {
				builder = ContentProviderOperation
						.newInsert(ContactsDataContract.CONTENT_URI);
			}
			builder.withValue("contact_id",
					mRawContactId);
			builder.withValue("content_mimetype", 12);
			builder.withValue("data1", frontPath);
			builder.withValue("data2", frontOrgPath);
			builder.withValue("data4", frontRotation);
			CardUtils.logDebug("EditImageFragment", "save2db mTrimedCardImg=" + frontPath
					+ " mOrgCardImg=" + frontOrgPath);
			builder.withValue("data5", thumbPath);
			list.add(builder.build());
		}
		if (backPath != null || backOrgPath != null) {
			if (backImageId >= 0) {
				builder = ContentProviderOperation.newUpdate(ContentUris
						.withAppendedId(ContactsDataContract.CONTENT_URI, backImageId));
			} else {
				builder = ContentProviderOperation
						.newInsert(ContactsDataContract.CONTENT_URI);
			}
			builder.withValue("contact_id",
					mRawContactId);
			builder.withValue("content_mimetype", 13);
			builder.withValue("data1", backPath);
			builder.withValue("data2", backOrgPath);
			builder.withValue("data4", backRotation);
			list.add(builder.build());
		}
		return list;
	}

	/**
	 * The points are stored even before the image view exists, so a later rotation can reapply
	 * them. They are mapped from file coordinates using the current -frontRotation.
	 */
	public void setFrontPoints(int[] points) {
		this.frontPoints = points;
		if (rootView != null && frontImageView != null) {
			if (points == null) {
				frontImageView.clearDisplayPath();
			} else {
				Matrix matrix = CardUtils.getRotationMatrixForFile(
						-frontRotation, frontPath);
				float[] mappedPoints = new float[points.length];
				for (int i = 0; i < points.length; i++) {
					mappedPoints[i] = points[i];
				}
				matrix.mapPoints(mappedPoints);
				frontImageView.setDisplayPoints(mappedPoints);
			}
		}
	}
}
