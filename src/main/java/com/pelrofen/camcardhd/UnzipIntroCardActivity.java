/*
 * Imports business cards handed to the activity as a URI: an import task is started with the
 * intent's data and MIME type, and the parse paths here (importVcf for vCard text, importZip for
 * an AES-encrypted zip of vCard files and images) build one CardItem per card and post it to the
 * main thread for the grid adapter. The user picks cards into selectedCards and accounts through
 * ChooseAccountsDialogFragment, which reports back through updateItems and reads checkLoggedIn.
 * saveCards then takes each selected card and writes it to every chosen system account with
 * saveToSystemContacts. It also stores it in the app's own provider as a card row, its data rows
 * and its group links. Temporary files extracted or rendered here are removed in onDestroy unless
 * altSource is set.
 */
package com.pelrofen.camcardhd;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.Toast;

import com.pelrofen.image.cache.BitmapCache;
import com.pelrofen.image.cache.ImageLoadCallback;
import com.pelrofen.camcard.provider.ProviderConfig;
import com.pelrofen.camcard.provider.RelationshipContract;
import com.pelrofen.camcard.provider.CardsContract;
import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcardhd.fragment.ChooseAccountsDialogFragment;
import com.pelrofen.camcardhd.fragment.CardItem;
import com.pelrofen.camcardhd.fragment.ExpandableItems;
import com.pelrofen.camcardhd.model.AccountEntry;
import com.pelrofen.camcardhd.model.AccountGroups;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.model.Constants;
import com.pelrofen.cardrender.CardRenderer;
import com.pelrofen.template.Template;
import com.pelrofen.camcard.provider.UuidGenerator;
import com.pelrofen.sync.FileSyncAdapter;
import com.pelrofen.vcard.TextUtils;
import com.pelrofen.vcard.VCard;
import com.pelrofen.vcard.VCardConfig;
import com.pelrofen.vcard.VCardEntry;
import com.pelrofen.vcard.VCardEntry.EmailData;
import com.pelrofen.vcard.VCardEntry.EventData;
import com.pelrofen.vcard.VCardEntry.ImData;
import com.pelrofen.vcard.VCardEntry.OrganizationData;
import com.pelrofen.vcard.VCardEntry.PhoneData;
import com.pelrofen.vcard.VCardEntry.PhotoData;
import com.pelrofen.vcard.VCardEntry.PostalData;
import com.pelrofen.vcard.VCardEntry.SnsData;
import com.pelrofen.vcard.VCardEntry.WebSiteData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementing ExpandableItems lets the account chooser dialog push the user's account and group
 * selection in through updateItems and read it back through checkLoggedIn; both go through the
 * accountGroups field.
 */
public class UnzipIntroCardActivity extends CheckLoginStateActivity implements ExpandableItems{
	
	/**
	 * Bound to the main looper, so the import methods can post each new CardItem through it and
	 * the adapter is only changed on the UI thread, whatever thread parses the file.
	 */
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Holds AccountGroups objects; stays null until the chooser calls updateItems, and saveCards
	 * fills it with ChooseAccountsDialogFragment.collectAccounts when it is still null at save
	 * time.
	 */
	private ArrayList accountGroups;
	
	/**
	 * Cards the user has ticked, in the order they were added; saveCards walks this list and
	 * reports progress by position, and the select-all menu action adds to it or clears it.
	 */
	ArrayList selectedCards;
	
	UnzipCardAdapter adapter;
	
	MenuItem selectAllItem;
	
	/**
	 * While true, the options menu is not inflated.
	 */
	boolean previewMode = true;
	
	/**
	 * When true, onDestroy leaves the extracted and rendered files on disk and insertCardRecord
	 * stores card_source 12 instead of 7.
	 */
	boolean altSource = false;
	
	BitmapCache bitmapCache;
	/**
	 * Size handed to the BitmapCache constructor when initBitmapCache first creates the cache.
	 */
	private int cacheSize = 4410000;
	
	/**
	 * Built with this activity so image loads can call back into it.
	 */
	ImageLoadCallback imageCallback = new UnzipCardImageCallback(UnzipIntroCardActivity.this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Orientation is locked before super.onCreate, so the activity is not recreated by a
		// rotation while an import or save is running.
		CardUtils.lockOrientation(this);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.unzip_intro_cards);
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.pad_actionbar_background));
		
		UnzipCardItemClickListener l = new UnzipCardItemClickListener(this);
		
		boolean twoPanes = CamCardHDApplication.isShowTwoPane();
		
		GridView gridView = (GridView) findViewById(R.id.intro_cards);
		// Three columns when the application reports a two-pane layout, two otherwise.
		gridView.setNumColumns(twoPanes ? 3 : 2);
		adapter = new UnzipCardAdapter(this, this, R.layout.grid_profile_data_layout, R.id.profile_name);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(l);
		
		selectedCards = new ArrayList();
		
		// Runs last so the adapter and selectedCards already exist when the import task starts
		// posting items.
		handleIntent();
	}
	
	private void handleIntent(){
		Intent intent = getIntent();
		Uri uri = intent.getData();
		String mimeType = intent.getType();
		if(uri != null){
			// Keeps the options menu empty while the file is still being read.
			previewMode = true;
			new ImportCardFileTask(this, mimeType).execute(uri);
			
			CardUtils.logError("UnzipIntroCardActivity", "onCreate uri="+uri);
		} else {
			// Nothing to import without data, so the activity closes straight away.
			finish();
		}
	}
	

	@Override
	public void updateItems(ArrayList items, boolean needSave) {
		accountGroups = items;
		
		if(needSave){
			ImportProgressTask task = new ImportProgressTask(this);
			task.execute();
		}
	}

	
	@Override
	public ArrayList checkLoggedIn() {
		return accountGroups;
	}
	
	
	@Override
	public void onBackPressed() {
		// Back asks for confirmation through dialog 11 instead of closing, so an import in
		// progress is not dropped by accident.
		showDialog(11);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is only inflated once preview mode is off; selectAllItem stays null until then.
		if(!previewMode){
			getMenuInflater().inflate(R.menu.menu_unzip, menu);
			selectAllItem = menu.findItem(R.id.select_all);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.save_done:
			// Saving needs at least one ticked card; if the preference is on (it defaults to true)
			// the account chooser appears first, otherwise the save starts with whatever
			// accountGroups holds.
			if(selectedCards != null && selectedCards.size() >= 1){
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(UnzipIntroCardActivity.this);
				boolean alwaysShowChooseAccount = settings.getBoolean("setting_always_show_choose_account", true);
				if(alwaysShowChooseAccount){
					showAccountChooser(true);
				} else {
					ImportProgressTask task = new ImportProgressTask(UnzipIntroCardActivity.this);
					task.execute();
				}
			} else {
				// 没有选择名片
				Toast.makeText(this, R.string.no_item_selected, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.choose_account:
			showAccountChooser(false);
			break;
		case R.id.select_all:
			// Acts as a toggle: when every adapter item is selected the list is cleared, otherwise
			// each missing item is added, and the contains check keeps duplicates out. With 5
			// items and 2 selected, the other 3 are added and the title changes to the cancel-all
			// text. The case then falls through to default, which only breaks.
			if(selectedCards.size() == adapter.getCount()){
				selectedCards.clear();
				selectAllItem.setTitle(R.string.a_unzip_btn_select_all);
			} else {
				for(int i = 0; i < adapter.getCount(); i ++){
					CardItem item_i = (CardItem) adapter.getItem(i);
					if(!selectedCards.contains(item_i)){
						selectedCards.add(item_i);
					}
				}
				
				selectAllItem.setTitle(R.string.a_unzip_menu_cancel_all);
			}
			// Redraws the grid so item views show the new selection state.
			adapter.notifyDataSetChanged();
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	private void showAccountChooser(boolean chooseAnyway){
		FragmentManager manager = getFragmentManager();
		FragmentTransaction ft = manager.beginTransaction();
		
		ChooseAccountsDialogFragment fragment = ChooseAccountsDialogFragment.newInstance(1, false, chooseAnyway, null);
		// Hands this activity to the fragment, which is how the fragment's result reaches
		// updateItems.
		fragment.setAccountSource(this);
		fragment.show(ft, "ChooseAccountDialog");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onDestroy() {
		// Temp files are only removed for the default source; with altSource set they are left in
		// place.
		if(!altSource){
			deleteTempFiles();
		}
		
		// Frees the bitmaps held by the cache and drops the reference so it is not used after
		// destroy.
		if(bitmapCache != null){
			bitmapCache.release();
			bitmapCache = null;
		}
		super.onDestroy();
	}
	
	
	/**
	 * For each adapter item, deletes the extracted vCard file held in group, then the front and
	 * back image names held in website and note, resolved under baseDir. The image files are
	 * deleted only when isInsideDir accepts the name. Last, it deletes the decrypted zip at
	 * introCardZipPath.
	 */
	private void deleteTempFiles(){
		for(int i = 0; i < adapter.getCount(); i ++){
			CardItem item_i = (CardItem) adapter.getItem(i);
			if(item_i != null){
				if(item_i.group != null){
					File file = new File(item_i.group);
					if(file.exists()){
						file.delete();
					}
				}
				
				// Names that are null or resolve outside baseDir are skipped, so only files under
				// that directory are removed.
				if(isInsideDir(CardUtils.baseDir, item_i.website)){
					File f1 = new File(CardUtils.baseDir + item_i.website);
					if(f1.exists()){
						f1.delete();
					}
				}
				
				if(isInsideDir(CardUtils.baseDir, item_i.note)){
					File f2 = new File(CardUtils.baseDir + item_i.note);
					if(f2.exists()){
						f2.delete();
					}
				}
			}
		}
		
		File importZip = new File(CardUtils.introCardZipPath);
		if(importZip.exists()){
			importZip.delete();
		}
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
		
		Dialog dialog;
		
		switch (id) {
		// Confirmation shown on back; cancel just closes it, and OK is handled by
		// UnzipImportConfirmListener.
		case 11:
			AlertDialog.Builder builder = new AlertDialog.Builder(UnzipIntroCardActivity.this);
			builder.setMessage(R.string.import_intro_give_up);
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setPositiveButton(android.R.string.ok, new UnzipImportConfirmListener(UnzipIntroCardActivity.this));
			dialog = builder.create();
			break;
		// Spinner for the save, not cancelable, so the user cannot dismiss it while rows are being
		// written.
		case 10:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage(getString(R.string.import_ing));
			pd.setCancelable(false);
	        dialog = pd;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	
	/**
	 * Canonicalizes both dir and dir + name, which resolves any ".." and links, then checks that
	 * the target starts with the base plus a trailing separator. The separator keeps a sibling
	 * such as "/a/bc/x" from matching base "/a/b". Example: dir "/a/b/" with name "c.jpg" gives
	 * "/a/b/c.jpg", which is accepted; name "../x.jpg" gives "/a/x.jpg", which is rejected. A null
	 * name or a failed resolution returns false.
	 */
	private static boolean isInsideDir(String dir, String name){
		if(name == null){
			return false;
		}
		try {
			String base = new File(dir).getCanonicalPath();
			String target = new File(dir + name).getCanonicalPath();
			if(!base.endsWith(File.separator)){
				base += File.separator;
			}
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Deletes the file at path if it exists; null is ignored.
	 */
	void removeFile(String path){
		if(path != null){
			File file = new File(path);
			if(file.exists()){
				file.delete();
			}
		}
	}
	
	
	/**
	 * Creates the cache lazily and only once; onDestroy sets the field back to null after
	 * releasing it.
	 */
	final void initBitmapCache() {
		if (bitmapCache == null)
			bitmapCache = new BitmapCache(cacheSize);
	}
	
	
	
	/**
	 * Parses vCard text into entries and loads the bundled card.zip templates. Each entry becomes
	 * a CardItem whose id is its position in the file, and each item is posted to the adapter.
	 * Unless fastMode is set, a card image is first rendered with the first template and saved
	 * under baseDir. The method returns true only when at least one entry was parsed and nothing
	 * threw. Any exception, including an empty template list, is printed and yields false.
	 */
	boolean importVcf(InputStream vcfInput, boolean fastMode){
		
		boolean importSucess = false;
		
		try{
			ArrayList vCardEntries = VCard.parse(vcfInput);
			
			// No parse result means nothing to show, so it fails early before loading templates.
			if(vCardEntries == null){
				return false;
			}

			List templates;
			try {
				AssetManager am = getAssets();
				InputStream inputStream = am.open("card.zip");
				// load must run before getTemplates, and the renderer keeps these templates
				// afterwards; insertContactData reads CardRenderer.getTemplates again when it
				// makes thumbnails for rendered cards.
				CardRenderer.load(null, inputStream);
				templates = CardRenderer.getTemplates();
			} catch (IOException e) {
				e.printStackTrace();
				CardUtils.logInfo("UnzipIntroCardActivity", "addvcf failed because of open card.zip failed");
				return false;
			}
			
			int count = vCardEntries.size();
			CardUtils.logInfo("UnzipIntroCardActivity", "vCardEntries size " + count);
			for(int i = 0; i < count; i ++){
				VCardEntry entry = (VCardEntry) vCardEntries.get(i);
				CardItem item = new CardItem(i);
				
				//unless in fast mode, render a card image from the first template in card.zip
				if(!fastMode){
					Bitmap bitmap = CardRenderer.render(entry, (Template) templates.get(0));
					if (bitmap != null) {
						// A generated id gives each rendered image its own file name under
						// baseDir.
						String photoName = UuidGenerator.generateId() + ".jpg";
						String photoPath = CardUtils.baseDir + photoName;
						CardUtils.saveBitmap(photoPath, bitmap, 100);
						
						entry.addPhoto(photoName);
						// Recycled right after saving; from here on the entry refers to the image
						// only by its file name.
						bitmap.recycle();
					}
				}
				
				String cardName = entry.getDisplayName();
				String cardFrontPhoto = entry.getCardPhoto();
				String cardBackPhoto = entry.getBackPhoto();
				
				// CardItem fields carry card data under other names: website holds the front image
				// name, note holds the back image name, and vCardEntry keeps the parsed entry so
				// saveCards does not parse it again. lastName holds the template id, and
				// insertContactData treats a non-empty lastName as a rendered card.
				item.name = cardName;
				item.website = cardFrontPhoto;
				item.note = cardBackPhoto;
				item.vCardEntry = entry;
				item.lastName = ((Template) templates.get(0)).getId();
				
				mainHandler.post(new AddUnzipCardRunnable(this, item));
			}
			
			// Success means the file held at least one entry; every one of them has been posted by
			// now.
			if(vCardEntries != null && vCardEntries.size() > 0){
				importSucess = true;
			}
			
		}catch (Exception e){
			e.printStackTrace();
		}
		return importSucess;
	}
	
	/**
	 * Decrypts the input with AES in CBC mode without padding, using the key and IV from
	 * Constants. The first 8 decrypted bytes are read as a number and only logged; the rest is
	 * written out as the zip at introCardZipPath. Each zip entry is then extracted under baseDir,
	 * and every entry whose name contains ".vcf" becomes a card numbered from 1. Returns true only
	 * if decryption and extraction both finish without an exception.
	 */
	boolean importZip(InputStream zipInput){
		boolean importSucess = false;
		try {
			SecretKeySpec key = new SecretKeySpec(Constants.keyBytes, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
			IvParameterSpec iv = new IvParameterSpec(Constants.blankBlock);
			cipher.init(Cipher.DECRYPT_MODE, key, iv);
			
			InputStream copy = zipInput;
			
			
			CardUtils.logError("UnzipIntroCardActivity", "copyFileWithCipher  supposed len is " + copy.available());
			
			String tempFile = CardUtils.baseDir + "/tmpIntroCards.is";
			// available() is used as the input length, because NoPadding needs whole 16-byte
			// blocks. Example: 1000 bytes leaves a remainder of 8, so addSize is 8 and the padded
			// stream is 1008 bytes, or 63 blocks. A remainder of 0 gives addSize 16, which is
			// skipped.
			int remainder = (int)(copy.available() % 16);
			CardUtils.logError("UnzipIntroCardActivity", "copyFileWithCipher  addSize is " + remainder);
			int addSize = (16 - remainder);
			// pad the input with zeros to a whole number of cipher blocks
			if( addSize > 0 && addSize != 16){
				// The input is copied to a temporary file with the zero bytes appended, and the
				// copy is reopened as the stream to decrypt.
				FileOutputStream tMP = new FileOutputStream(tempFile);
				byte[] buf = new byte[1024];
				int len;
				while((len = copy.read(buf)) != -1){
					tMP.write(buf, 0, len);
				}
				byte[] bAdd = new byte[addSize];
				for (int i = 0; i < addSize; i++)
					bAdd[i] = 0;
				tMP.write(bAdd, 0, addSize);
				tMP.close();
				copy = new FileInputStream(tempFile);
			}
			
			CipherInputStream cipherInput = new CipherInputStream(copy, cipher);
			FileOutputStream fos = new FileOutputStream(CardUtils.introCardZipPath);
			try {
			
			// These 8 bytes come off the decrypted stream before the copy loop, so they never
			// reach the zip file.
			byte[] number = new byte[8];
			cipherInput.read(number);
			long num = CardUtils.bytesToLong(number);
			
			CardUtils.logError("UnzipIntroCardActivity","number=" + num);
			
			byte[] bytes = new byte[1024];
			int len;
			
			while((len = cipherInput.read(bytes)) != -1){
				fos.write(bytes, 0, len);
			}
			
			fos.flush();
			} finally {
				cipherInput.close();
				fos.close();
			}
			// The temporary padded copy only exists when padding was needed; otherwise this check
			// finds nothing.
			File copyFile = new File(tempFile);
			if(copyFile.exists()){
				copyFile.delete();
			}
			
			ZipInputStream zipIn = new ZipInputStream(new FileInputStream(CardUtils.introCardZipPath));
			try {
			ZipEntry nextEntry;
			// Counts only vCard entries, so image entries do not use up card ids.
			int i = 1;
			while((nextEntry = zipIn.getNextEntry()) != null){
				String fileName = nextEntry.getName();
				CardUtils.logError("UnzipIntroCardActivity", "unZipFolder fileName=" + fileName);
				
				// skip entries that would be written outside the base directory
				if (fileName != null && fileName.contains("..")){
					continue;
				}
				
				// The entry is written and closed before the vCard check below, because
				// addIntroCard reads the file back from disk.
				FileOutputStream fileOut = new FileOutputStream(CardUtils.baseDir + fileName);
				try {
					byte[] buffer = new byte[1024];
					int len1;
					while((len1 = zipIn.read(buffer)) != -1){
						fileOut.write(buffer, 0, len1);
						fileOut.flush();
					}
				} finally {
					fileOut.close();
				}
				
				// The vCard file stays on disk; its path is kept in the item's group field, and
				// saveCards or deleteTempFiles removes it later.
				if (fileName != null && fileName.contains(".vcf")){

					addIntroCard(CardUtils.baseDir + fileName, i);
					i++ ;
				}
			}
			
			} finally {
				zipIn.close();
			}
			importSucess = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return importSucess;
	}
	
	
	/**
	 * Reads the vCard file at filePath and uses only its first entry. The item's group field keeps
	 * filePath, so saveCards can parse the file again and delete it after saving. state takes the
	 * card angle, and the item is posted to the adapter through AddUnzipCardSecondRunnable. A file
	 * with no entries is only logged; open or read errors are printed and no item is added.
	 */
	private void addIntroCard(String filePath, int itemId){
		try {
			InputStream input = new FileInputStream(filePath);
			
			List vCard;
			try {
				vCard = VCard.parse(input);
			} finally {
				input.close();
			}
			
			if(vCard.size() > 0){
				VCardEntry vcardEntry = (VCardEntry) vCard.get(0);
				CardItem item = new CardItem(itemId);
				
				item.name = vcardEntry.getDisplayName();
				item.website = vcardEntry.getCardPhoto();
				item.note = vcardEntry.getBackPhoto();
				item.group = filePath;
				item.state = vcardEntry.getAngle();
				
				mainHandler.post(new AddUnzipCardSecondRunnable(this, item));
			} else {
				CardUtils.logError("UnzipIntroCardActivity", "addIntroCards read failed");
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * For each selected card, in order: it takes the cached entry or parses the vCard file in
	 * group. It writes a system contact to every selected account other than the app's own. It
	 * joins the resulting ids with their checked group ids into one relation string, then stores
	 * the card through saveEntry. The card's vCard file is deleted afterwards. Progress is
	 * reported after every card, failed ones included. Returns true if any card was stored.
	 */
	boolean saveCards(ImportProgressTask task){
		boolean success = false;
		
		int count = selectedCards.size();
		// No selection from the chooser yet, so the account list is built here with
		// collectAccounts.
		if(accountGroups == null){
			accountGroups = ChooseAccountsDialogFragment.collectAccounts(UnzipIntroCardActivity.this, true, true);
		}
		
		for(int i = 0; i < count; i ++){
			CardItem card_i = (CardItem) selectedCards.get(i);
			String path = card_i.group;
			try {
				VCardEntry entry = null;
				
				if (card_i.vCardEntry != null) {
					entry = card_i.vCardEntry;

				} else {
					InputStream input = new FileInputStream(path);
					List vCardEntries = VCard.parse(input);
					entry = (VCardEntry) vCardEntries.get(0);
					
					input.close();
				}
				
				if(entry != null){
					long systemContactId;
					
					// relation string: contactId:groupId,groupId;contactId:groupId
					StringBuilder builder = new StringBuilder();
					boolean appendSystemContactRelation = false;
					
					AccountGroups camcardAccount = null;
					
					for(AccountGroups group : (ArrayList<AccountGroups>)accountGroups){
						
						// The app's own account type gets no system contact; it is set aside for
						// insertGroupMemberships, and if several groups have that type the last
						// one wins.
						if("CamCard".equals(group.getAccountType())){
							camcardAccount = group;
							continue;
						}
						
						if(group.isSelected()){
							// The front image is passed on only when its name resolves inside
							// baseDir; otherwise photoOperation gets null.
							String frontPhotoPath = isInsideDir(CardUtils.baseDir, card_i.website) ? CardUtils.baseDir + card_i.website : null;
							// Returns -1 when the batch fails, and that value still goes into the
							// relation string as "-1:".
							systemContactId = saveToSystemContacts(UnzipIntroCardActivity.this, entry, group, frontPhotoPath);
							
							if(appendSystemContactRelation){
								builder.append(";");
							} else {
								appendSystemContactRelation = true;
							}
							
							builder.append(systemContactId+":");
							
							boolean appendGroups = true;
							// Only checked groups are listed, comma-separated after the contact id
							// and colon.
							for(AccountEntry entry_j : (List<AccountEntry>) group.getGroups()){
								if(entry_j.isChecked()){
									if(appendGroups){
										appendGroups = false;
									} else {
										builder.append(",");
									}
									builder.append(entry_j.getId());
								}
							}
							group.clearEntries();
						}
					}
					
					String sysContactIds = builder.toString();
					saveEntry(entry, card_i, sysContactIds, camcardAccount);
					success = true;
				}
				
				// The vCard file is removed even when no entry could be saved from it.
				if(path != null){
					File file = new File(path);
					if(file.exists()){
						file.delete();
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Progress is 1-based, so the last call reports the number of selected cards.
			task.reportProgress(i + 1);
		}
		
		return success;
	}
	
	/**
	 * The card row goes in first, because its id keys both the data rows and the group links that
	 * follow.
	 */
	private void saveEntry(VCardEntry entry, CardItem card, String systemContactId, AccountGroups camcardAccount){
		long cardId = insertCardRecord(entry, card, systemContactId);
		insertContactData(entry, cardId, card.lastName);
		insertGroupMemberships(cardId, camcardAccount);
	}
	
	
	/**
	 * Builds one batch of inserts under personUri with cardId appended, one insert per data kind,
	 * each tagged with its own content_mimetype code, and applies it to the app's provider. Image
	 * files are moved into a per-account directory named by the Account_UID preference and
	 * registered with FileSyncAdapter. Batch failures are only printed, so the card row from
	 * insertCardRecord stays even if its data rows are missing.
	 */
	private void insertContactData(VCardEntry entry, long cardId, String lastName){
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder;
		Uri uri;
		
		uri = ContentUris.withAppendedId(ContactsDataContract.personUri, cardId);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Without a stored account id, files go under the "noaccount@default" directory.
		String accountUid = pref.getString("Account_UID", "noaccount@default");
		FileSyncAdapter fileHelper = null;
		
		String accountDirPath = CardUtils.baseDir + accountUid + "/";
		fileHelper = FileSyncAdapter.getInstance(accountDirPath, CardUtils.tmpDir);
		
		File checkAccount = new File(accountDirPath);
		// The account directory is created before any image is moved into it.
		if (!checkAccount.exists()) {
			checkAccount.mkdirs();
		}
		
		//name
		builder = ContentProviderOperation.newInsert(uri);
		builder.withValue("content_mimetype", 1);
		builder.withValue("data3", entry.getFamilyName());
		builder.withValue("data2", entry.getGivenName());
		builder.withValue("data5", entry.getMiddleName());
		builder.withValue("data6", entry.getSuffix());
		builder.withValue("data4", entry.getPrefix());
		builder.withValue("data1", entry.getDisplayName());
		builder.withValue("data8", CardUtils.getPinyinString(entry.getFamilyName(), true));
		builder.withValue("data7", CardUtils.getPinyinString(entry.getGivenName(), false));
		operationList.add(builder.build());
		
		
		//photo
		List<PhotoData> photoList = entry.getPhotoList();
		if(photoList != null && photoList.size() > 0){
			// Only the first vCard photo is used; it is decoded and saved under cacheDir with a
			// timestamp name. Decode failures and out-of-memory errors skip this row and do not
			// stop the batch.
			byte[] photoBytes = photoList.get(0).photoBytes;
			if(photoBytes != null){
				try {
					Bitmap photoBitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
					
					String profilePhotoPath = CardUtils.cacheDir + CardUtils.getTimestampString();
					CardUtils.saveBitmap(profilePhotoPath, photoBitmap);
					
					builder = ContentProviderOperation.newInsert(uri);
					builder.withValue("content_mimetype", 15);
					builder.withValue("data1", profilePhotoPath);
					operationList.add(builder.build());
				} catch (Exception e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e){
					e.printStackTrace();
					System.gc();
				}
			}
		}
		
		
		//cardPhoto
		String cardPhotoFileName = entry.getCardPhoto();
		int state = entry.getAngle();
		// The front image is handled only if its name resolves inside baseDir and either the card
		// was not rendered (empty lastName) or the name also resolves inside tmpDir. Example: a
		// zip card with image "a.jpg" and no template id goes down the first branch below.
		if(cardPhotoFileName != null && isInsideDir(CardUtils.baseDir, cardPhotoFileName)
				&& (TextUtils.isEmpty(lastName) || isInsideDir(CardUtils.tmpDir, cardPhotoFileName))){
			builder = ContentProviderOperation.newInsert(uri);
			
			String cardPhotoPath = null;
			File cardPhotoFile = new File(CardUtils.baseDir + cardPhotoFileName);
			// Unrendered cards have their image moved into the account directory: data2 keeps that
			// location and data1 the tmpDir path under the new name. Rendered cards are only
			// renamed into tmpDir.
			if(TextUtils.isEmpty(lastName)){
				String cardName = CardUtils.moveCardImage(cardPhotoFile.getAbsolutePath(), null, accountDirPath);
				String cameCardUrl = accountDirPath + cardName;
				
				cardPhotoPath = CardUtils.tmpDir + cardName;
				
				if(fileHelper != null){
					fileHelper.addLocalFile(accountUid, cardName);
				}
				
				builder.withValue("data2", cameCardUrl);
			} else {
				cardPhotoPath = CardUtils.tmpDir + cardPhotoFileName;
				
				cardPhotoFile.renameTo(new File(cardPhotoPath));
			}
			
			builder.withValue("content_mimetype", 12);
			
			// The angle is stored only when it is between 1 and 359; 0 leaves the column unset.
			if(state > 0 && state < 360){
				builder.withValue("data4", state);
			}
			builder.withValue("data1", cardPhotoPath);
			
			Bitmap cardThumbnailBitmap = null, renderedBitmap = null;
			try {
				// Rendered cards get a thumbnail made from a fresh render with the first loaded
				// template; other cards load one from the image file, passing the negated angle.
				if(!TextUtils.isEmpty(lastName)){
					List templates = CardRenderer.getTemplates();
					if(templates != null && !templates.isEmpty()){
						renderedBitmap = CardRenderer.render(entry, (Template) templates.get(0));
						cardThumbnailBitmap = CardUtils.createCardThumbnail(this, renderedBitmap);
					}
				} else {
					cardThumbnailBitmap = CardUtils.loadCardThumbnail(UnzipIntroCardActivity.this, cardPhotoPath, -state);
				}
				
				if(cardThumbnailBitmap != null){
					String cardThumbnailPath = CardUtils.cacheDir + CardUtils.getTimestampString();
					boolean saveSuccess = CardUtils.saveBitmap(cardThumbnailPath, cardThumbnailBitmap);
					// The thumbnail column is only set when the bitmap was written out.
					if(saveSuccess){
						builder.withValue("data5", cardThumbnailPath);
					}
					try {
						cardThumbnailBitmap.recycle();
					} catch (OutOfMemoryError e) {
						System.gc();
					}
				}
				
				if(renderedBitmap != null && !renderedBitmap.isRecycled()){
					renderedBitmap.recycle();
				}
				
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			operationList.add(builder.build());
		}
		
		
		//card back photo
		String cardPhotoBack = entry.getBackPhoto();
		int state2 = entry.getBackAngle();
		// The back image is always moved into the account directory when its name resolves inside
		// baseDir; data1 holds the tmpDir path and data2 the account-directory path.
		if(cardPhotoBack != null && isInsideDir(CardUtils.baseDir, cardPhotoBack)){
			
			String cardBackPfoofileName = CardUtils.moveCardImage(new File(CardUtils.baseDir + cardPhotoBack).getAbsolutePath(), null, accountDirPath);
			String cameCardUrl2 = accountDirPath + cardBackPfoofileName;
			String cardBackPhotoPath = CardUtils.tmpDir + cardBackPfoofileName;

			builder = ContentProviderOperation.newInsert(uri);
			
			if(fileHelper != null){
				fileHelper.addLocalFile(accountUid, cardBackPfoofileName);
			}
			
			builder.withValue("content_mimetype", 13);
			
			if(state2 > 0 && state2 < 360){
				builder.withValue("data4", state2);
			}
			builder.withValue("data1", cardBackPhotoPath);
			builder.withValue("data2", cameCardUrl2);
			operationList.add(builder.build());
		}
		
		
		List<PhoneData> phoneList = entry.getPhoneList();
		if(phoneList != null){
			for(final PhoneData phoneData : phoneList){
				builder = ContentProviderOperation.newInsert(uri);
				builder.withValue("content_mimetype", 2);
				builder.withValue("data2", phoneData.type);
				builder.withValue("data3", phoneData.label);
				builder.withValue("data1", phoneData.data);
				
				operationList.add(builder.build());
			}
		}
		
		List<EmailData> emailList = entry.getEmailList();
		if(emailList != null){
			for(final EmailData emailData : emailList){
				builder = ContentProviderOperation.newInsert(uri);
				builder.withValue("content_mimetype", 5);
				builder.withValue("data2", emailData.type);
				builder.withValue("data3", emailData.label);
				builder.withValue("data1", emailData.data);
				
				operationList.add(builder.build());
			}
		}
		
		List<PostalData> postalList = entry.getPostalList();
		if(null != postalList){
			for(PostalData postalData : postalList){
				builder = ContentProviderOperation.newInsert(uri);
				builder.withValue("content_mimetype", 3);
				builder.withValue("data2", postalData.type);
				builder.withValue("data3", postalData.label);
				builder.withValue("data9", postalData.country);
				builder.withValue("data6", postalData.localty);
				builder.withValue("data7", postalData.region);
				builder.withValue("data4", postalData.street);
				builder.withValue("data8", postalData.postalCode);
				builder.withValue("data5", postalData.extendedAddress);
				builder.withValue("data1", postalData.getFormattedAddress(VCardConfig.VCARD_TYPE_DEFAULT));
				
				operationList.add(builder.build());
			}
		}
		
		List<OrganizationData> organizationList = entry.getOrganizationList();
		if(null != organizationList){
			boolean primaryUsed = false;
			for(OrganizationData organizationData : organizationList){
				if(organizationData.isPrimary){
					primaryUsed = true;
				}
			}
			// without a primary organization the first one becomes primary
			for(OrganizationData organizationData : organizationList){
				builder = ContentProviderOperation.newInsert(uri);
				builder.withValue("content_mimetype", 4);
				builder.withValue("data2", organizationData.type);
				builder.withValue("data3", organizationData.label);
				builder.withValue("data6", organizationData.companyName);
				builder.withValue("data5", organizationData.departmentName);
				builder.withValue("data4", organizationData.titleName);
				if(!primaryUsed){
					builder.withValue("is_primary", true);
					primaryUsed = true;
				} else {
					builder.withValue("is_primary", organizationData.isPrimary);
				}
				
				operationList.add(builder.build());
			}
		}
		
		List<ImData> imList = entry.getImList();
		if(null != imList){
			for(ImData imData : imList){
				builder = ContentProviderOperation.newInsert(uri);
				builder.withValue("content_mimetype", 6);
				// The protocol value goes into both data4 and data2, and the custom protocol text
				// into both data3 and data5.
				builder.withValue("data4", imData.protocol);
				builder.withValue("data2", imData.protocol);
				builder.withValue("data3", imData.customProtocol);
				builder.withValue("data5", imData.customProtocol);
				builder.withValue("data1", imData.data);
				
				operationList.add(builder.build());
			}
		}
		
		List<WebSiteData> webSiteList = entry.getWebsiteList();
		if(null != webSiteList){
			for(final WebSiteData webSiteData : webSiteList){
				builder = ContentProviderOperation.newInsert(uri);
				builder.withValue("content_mimetype", 7);
				builder.withValue("data2", webSiteData.type);
				builder.withValue("data3", webSiteData.label);
				builder.withValue("data1", webSiteData.data);
				
				operationList.add(builder.build());
			}
		}
		
		List<SnsData> snsList = entry.getSnsList();
		if(null != snsList){
			for(final SnsData snsData : snsList){
				builder = ContentProviderOperation.newInsert(uri);
				builder.withValue("content_mimetype", 10);
				builder.withValue("data2", snsData.type);
				builder.withValue("data3", snsData.label);
				builder.withValue("data1", snsData.data);
				
				operationList.add(builder.build());
			}
		}
		
		String birthday = entry.getBirthday();
		if(null != birthday){
			builder = ContentProviderOperation.newInsert(uri);
			builder.withValue("content_mimetype", 11);
			builder.withValue("data1", birthday);
			builder.withValue("data2", 3);
			
			operationList.add(builder.build());
		}
		
		List<EventData> anniversaryList = entry.getAnniversaryList();
		if(null != anniversaryList){
			for(EventData anniversaryData : anniversaryList){
				builder = ContentProviderOperation.newInsert(uri);
				builder.withValue("content_mimetype", 11);
				builder.withValue("data1", anniversaryData.data);
				builder.withValue("data3", anniversaryData.label);
				builder.withValue("data2", anniversaryData.type);
				
				operationList.add(builder.build());
			}
		}
		
		List<String> nickNameList = entry.getNickNameList();
		if(nickNameList != null){
			// The loop breaks after the first nickname, so at most one nickname row is written.
			for(String nickname : nickNameList){
				builder = ContentProviderOperation.newInsert(uri);
				builder.withValue("content_mimetype", 9);
				builder.withValue("data1", nickname);
				
				operationList.add(builder.build());
				break;
			}
		}
		
		List<String> notes = entry.getNotes();
		if(notes != null){
			// As with nicknames, only the first note is stored.
			for (String note : notes) {
				builder = ContentProviderOperation.newInsert(uri);
				builder.withValue("content_mimetype", 8);
				builder.withValue("data1", note);
				
				operationList.add(builder.build());
				break;
			}
		}
		// A template id row is added only when one was set, which importVcf does for each of its
		// cards.
		if(lastName != null){
			builder = ContentProviderOperation.newInsert(uri);
			builder.withValue("content_mimetype", 14);
			builder.withValue("data1",  lastName);
			operationList.add(builder.build());
		}
		
		// Errors are printed and not rethrown, so saveEntry goes on to insertGroupMemberships
		// either way.
		try {
			getContentResolver()
			.applyBatch(ProviderConfig.authority, operationList);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Links the card to each checked group of the app's own account whose id is not -1, in a
	 * single batch of relationship inserts. It does nothing when the account is missing, has
	 * another type, or has no group list.
	 */
	private void insertGroupMemberships(long cardId, AccountGroups groupItem) {
		if(groupItem == null || !"CamCard".equals(groupItem.getAccountType())) {
			return;
		}
		
		if(groupItem.getGroups() == null) {
			return;
		}
		
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		
		int size = groupItem.getGroups().size();
		for(int i=0; i<size; i++) {
			AccountEntry group = (AccountEntry) groupItem.getGroups().get(i);
			
			if(!group.isChecked()) {
				continue;
			}
			
			ContentProviderOperation.Builder builder = null;
			long groudId = group.getId();
			if(groudId != -1) {
				builder = ContentProviderOperation.newInsert(RelationshipContract.CONTENT_URI);
				builder.withValue("contact_id", cardId);
				builder.withValue("group_id", groudId);
				operationList.add(builder.build());
			}
		}
		
		try {
			getContentResolver().applyBatch(ProviderConfig.authority, operationList);
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Inserts the card's main row with a fixed recognize_state, the relation string built in
	 * saveCards and a source code chosen by altSource. It also adds pinyin sort keys for the name
	 * and the company. Returns the new row id, or -1 when the insert gives back no URI.
	 */
	private long insertCardRecord(VCardEntry vCardEntry, CardItem item, String systemContactId){
		long personId = -1;
		
		ContentValues values = new ContentValues();
		values.put("recognize_state", 4);
		values.put("sys_contact_id", systemContactId);
		values.put("card_source", altSource ? 12 : 7);
		String displayName = vCardEntry.getDisplayName();
		if (displayName != null){
			String pinyin = CardUtils.getPinyinString(displayName, false);
			values.put("sort_name_pinyin", pinyin);
		}
		
		// The company sort key uses the entry's pyCorp when it is not blank. Otherwise it uses the
		// company of the first primary organization, then that of the first organization. With no
		// organization list at all, the column is left unset.
		String pyCorp = vCardEntry.getPyCorp();
		if (pyCorp != null && pyCorp.trim().length() > 0){
			values.put("sort_comapny_pinyin", pyCorp);
		} else {
			List organizationList = vCardEntry.getOrganizationList();
			if(null != organizationList){
				String companyName = null;
				for(OrganizationData organizationData : (List<OrganizationData>)organizationList){
					if(organizationData.isPrimary){
						companyName = organizationData.companyName;
						break;
					}
				}
				if (companyName == null && organizationList != null && organizationList.size() > 0){
					companyName = ((OrganizationData)organizationList.get(0)).companyName;
				}
				values.put("sort_comapny_pinyin", CardUtils.toPinyin(companyName));
			}
		}
		
		Uri cardUri = getContentResolver().insert(CardsContract.CONTENT_URI, values);
		if(cardUri != null){
			personId = ContentUris.parseId(cardUri);
		}
		
		return personId;
	}
	
	/**
	 * Each static builder helper points its row at the insert at index 0 of the batch, so
	 * saveToSystemContacts must keep the raw contact insert first.
	 */
	private static Builder nameOperation(VCardEntry vCardEntry) {
		Builder builder = null;
		if (null != vCardEntry) {
			builder = ContentProviderOperation
					.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(
					StructuredName.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Contacts.Entity.MIMETYPE,
					StructuredName.CONTENT_ITEM_TYPE);
			builder.withValue(StructuredName.FAMILY_NAME,
					vCardEntry.getFamilyName());
			builder.withValue(StructuredName.GIVEN_NAME,
					vCardEntry.getGivenName());
			builder.withValue(StructuredName.MIDDLE_NAME,
					vCardEntry.getMiddleName());
			builder.withValue(StructuredName.SUFFIX,
					vCardEntry.getSuffix());
			builder.withValue(StructuredName.PREFIX,
					vCardEntry.getPrefix());
		}
		return builder;
	}

	/**
	 * Returns null for a null entry or an empty number, and the caller then skips it. Types not
	 * listed below get no TYPE column.
	 */
	private static Builder phoneOperation(final PhoneData phoneData) {
		Builder builder = null;
		if (null != phoneData) {
			if (TextUtils.isEmpty(phoneData.data)) {
				return builder;
			}
			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(
					ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Contacts.Entity.MIMETYPE,
					ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER,
					phoneData.data);
			switch (phoneData.type) {
			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
				builder.withValue(
						ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME);
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
				builder.withValue(
						ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK);
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
				builder.withValue(
						ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_HOME);
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
				builder.withValue(
						ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
				builder.withValue(
						ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_OTHER);
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_PAGER);
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
				builder.withValue(
						ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK);
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE);
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_CAR);
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN);
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_ISDN);
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_MAIN);
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX);
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_RADIO);
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_TELEX);
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD);
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER);
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT);
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
				builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.TYPE_MMS);
				break;
			default:
				break;
			}
		}
		return builder;
	}

	/**
	 * Unlike phones, the address is not checked for emptiness; listed types are copied, others
	 * leave TYPE unset.
	 */
	private static Builder emailOperation(final EmailData emailData) {
		Builder builder = null;
		if (null != emailData) {
			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(
					ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Contacts.Entity.MIMETYPE,
					ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Email.DATA,
					emailData.data);
			switch (emailData.type) {
			case ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM:
				builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
						ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM);
				break;
			case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
				builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
						ContactsContract.CommonDataKinds.Email.TYPE_HOME);
				break;
			case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
				builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
						ContactsContract.CommonDataKinds.Email.TYPE_OTHER);
				break;
			case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
				builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
						ContactsContract.CommonDataKinds.Email.TYPE_WORK);
				break;
			case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
				builder.withValue(ContactsContract.CommonDataKinds.Email.TYPE,
						ContactsContract.CommonDataKinds.Email.TYPE_MOBILE);
				break;
			default:
				break;
			}
		}
		return builder;
	}

	/**
	 * Copies the structured address parts; the neighborhood column takes the extended address.
	 */
	private static Builder postalOperation(
			final PostalData postalData) {
		Builder builder = null;
		if (null != postalData) {
			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(
					ContactsContract.CommonDataKinds.StructuredPostal.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Contacts.Entity.MIMETYPE,
					ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET, postalData.street);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY,
					postalData.country);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE,
					postalData.postalCode);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY,
					postalData.localty);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION,
					postalData.region);
			builder.withValue(ContactsContract.CommonDataKinds.StructuredPostal.NEIGHBORHOOD,
					postalData.extendedAddress);
			switch (postalData.type) {
			case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM:
				builder.withValue(
						ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
						ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM);
				break;
			case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME:
				builder.withValue(
						ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
						ContactsContract.CommonDataKinds.StructuredPostal.TYPE_HOME);
				break;
			case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER:
				builder.withValue(
						ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
						ContactsContract.CommonDataKinds.StructuredPostal.TYPE_OTHER);
				break;
			case ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK:
				builder.withValue(
						ContactsContract.CommonDataKinds.StructuredPostal.TYPE,
						ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
				break;
			default:
				break;
			}
		}
		return builder;
	}

	/**
	 * The title column joins department and title: "Sales" and "Manager" give "Sales Manager", an
	 * empty department gives the title alone, and an empty title gives the department alone.
	 */
	private static Builder organizationOperation(
			final OrganizationData organizationData) {
		Builder builder = null;
		if (null != organizationData) {
			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(
					ContactsContract.CommonDataKinds.Organization.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Contacts.Entity.MIMETYPE,
					ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY,
					organizationData.companyName);
			if (TextUtils.isEmpty(organizationData.departmentName)) {
				builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE,
						organizationData.titleName);
			} else {
				builder.withValue(ContactsContract.CommonDataKinds.Organization.TITLE,
						organizationData.departmentName + (TextUtils.isEmpty(organizationData.titleName) ? "" : " "
								+ organizationData.titleName));
			}
			switch (organizationData.type) {
			case ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM:
				builder.withValue(
						ContactsContract.CommonDataKinds.Organization.TYPE,
						ContactsContract.CommonDataKinds.Organization.TYPE_CUSTOM);
				break;
			case ContactsContract.CommonDataKinds.Organization.TYPE_OTHER:
				builder.withValue(
						ContactsContract.CommonDataKinds.Organization.TYPE,
						ContactsContract.CommonDataKinds.Organization.TYPE_OTHER);
				break;
			case ContactsContract.CommonDataKinds.Organization.TYPE_WORK:
				builder.withValue(
						ContactsContract.CommonDataKinds.Organization.TYPE,
						ContactsContract.CommonDataKinds.Organization.TYPE_WORK);
				break;
			default:
				break;
			}
		}
		return builder;
	}

	private static Builder imOperation(final ImData imData) {
		Builder builder = null;
		if (null != imData) {
			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(
					ContactsContract.CommonDataKinds.Im.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Contacts.Entity.MIMETYPE,
					ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Im.DATA, imData.data);
			// the vCard protocol index is one above the contacts provider's value
			switch (imData.protocol) {
			case 0:
				builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
						ContactsContract.CommonDataKinds.Im.PROTOCOL_CUSTOM);// protocol
				break;
			case 1:
				builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
						ContactsContract.CommonDataKinds.Im.PROTOCOL_AIM);
				break;
			case 2:
				builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
						ContactsContract.CommonDataKinds.Im.PROTOCOL_MSN);
				break;
			case 3:
				builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
						ContactsContract.CommonDataKinds.Im.PROTOCOL_YAHOO);
				break;
			case 4:
				builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
						ContactsContract.CommonDataKinds.Im.PROTOCOL_SKYPE);
				break;
			case 5:
				builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
						ContactsContract.CommonDataKinds.Im.PROTOCOL_QQ);
				break;
			case 6:
				builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
						ContactsContract.CommonDataKinds.Im.PROTOCOL_GOOGLE_TALK);
				break;
			case 7:
				builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
						ContactsContract.CommonDataKinds.Im.PROTOCOL_ICQ);
				break;
			case 8:
				builder.withValue(ContactsContract.CommonDataKinds.Im.PROTOCOL,
						ContactsContract.CommonDataKinds.Im.PROTOCOL_JABBER);
				break;
			default:
				break;
			}
			// The IM type is mapped on its own, apart from the protocol; unknown values leave TYPE
			// unset.
			switch (imData.type) {
			case ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM:
				builder.withValue(ContactsContract.CommonDataKinds.Im.TYPE,
						ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM);
				break;
			case ContactsContract.CommonDataKinds.Im.TYPE_HOME:
				builder.withValue(ContactsContract.CommonDataKinds.Im.TYPE,
						ContactsContract.CommonDataKinds.Im.TYPE_HOME);
				break;
			case ContactsContract.CommonDataKinds.Im.TYPE_OTHER:
				builder.withValue(ContactsContract.CommonDataKinds.Im.TYPE,
						ContactsContract.CommonDataKinds.Im.TYPE_OTHER);
				break;
			case ContactsContract.CommonDataKinds.Im.TYPE_WORK:
				builder.withValue(ContactsContract.CommonDataKinds.Im.TYPE,
						ContactsContract.CommonDataKinds.Im.TYPE_WORK);
				break;
			default:
				break;
			}
		}
		return builder;
	}

	private static Builder websiteOperation(
			final WebSiteData webSiteData) {
		Builder builder = null;
		if (null != webSiteData) {
			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(
					ContactsContract.CommonDataKinds.Website.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Contacts.Entity.MIMETYPE,
					ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Website.URL,
					webSiteData.data);
			// Website types are copied only when they match one of the platform's website types.
			switch (webSiteData.type) {
			case ContactsContract.CommonDataKinds.Website.TYPE_BLOG:
				builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE,
						ContactsContract.CommonDataKinds.Website.TYPE_BLOG);
				break;
			case ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM:
				builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE,
						ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM);
				break;
			case ContactsContract.CommonDataKinds.Website.TYPE_FTP:
				builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE,
						ContactsContract.CommonDataKinds.Website.TYPE_FTP);
				break;
			case ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE:
				builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE,
						ContactsContract.CommonDataKinds.Website.TYPE_HOMEPAGE);
				break;
			case ContactsContract.CommonDataKinds.Website.TYPE_HOME:
				builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE,
						ContactsContract.CommonDataKinds.Website.TYPE_HOME);
				break;
			case ContactsContract.CommonDataKinds.Website.TYPE_OTHER:
				builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE,
						ContactsContract.CommonDataKinds.Website.TYPE_OTHER);
				break;
			case ContactsContract.CommonDataKinds.Website.TYPE_PROFILE:
				builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE,
						ContactsContract.CommonDataKinds.Website.TYPE_PROFILE);
				break;
			case ContactsContract.CommonDataKinds.Website.TYPE_WORK:
				builder.withValue(ContactsContract.CommonDataKinds.Website.TYPE,
						ContactsContract.CommonDataKinds.Website.TYPE_WORK);
				break;
			default:
				break;
			}
		}
		return builder;
	}

	/**
	 * Holds the collected overflow text from saveToSystemContacts as one note row.
	 */
	private static Builder noteOperation(String extraStr) {
		Builder builder = null;
		if (null != extraStr) {
			builder = ContentProviderOperation
					.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(
					ContactsContract.CommonDataKinds.Note.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Contacts.Entity.MIMETYPE,
					ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Note.NOTE, extraStr);
		}
		return builder;
	}

	
	private static Builder nicknameOperation(String nicknameData) {
		Builder builder = null;
		if (null != nicknameData) {
			builder = ContentProviderOperation
					.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(
					ContactsContract.CommonDataKinds.Nickname.RAW_CONTACT_ID, 0);
			builder.withValue(ContactsContract.Contacts.Entity.MIMETYPE,
					ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE);
			builder.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, nicknameData);
		}
		return builder;
	}	
	

	/**
	 * Uses the first vCard photo when it decodes. Otherwise the card image at cardPhotoPath is
	 * decoded at half size in RGB_565, rotated by the card angle and cropped to a square. The
	 * result is compressed to JPEG at quality 100 and stored as the contact photo. Returns null
	 * when neither image gives a bitmap.
	 */
	private static Builder photoOperation(VCardEntry vCardEntry,
			String cardPhotoPath) {
		Builder builder = null;
		if (null != vCardEntry) {
			Bitmap talkingPhoto = null;

			List<PhotoData> photoList = vCardEntry.getPhotoList();
			if (photoList != null && photoList.size() > 0) {
				byte[] photo_vcard = photoList.get(0).photoBytes;
				if (photo_vcard != null) {
					try {
						talkingPhoto = BitmapFactory.decodeByteArray(photo_vcard, 0, photo_vcard.length);
					} catch (Exception e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
						e.printStackTrace();
						System.gc();
					}
				}
			}
			
			// without a vCard photo, use a square crop of the card image
			if (talkingPhoto == null) {
				try {
					int state = vCardEntry.getAngle();
					BitmapFactory.Options op = new BitmapFactory.Options();
					op.inSampleSize = 2;
					op.inPreferredConfig = Bitmap.Config.RGB_565;
					Bitmap source = CardUtils.decodeRotatedBitmap(cardPhotoPath, op, state);
					talkingPhoto = CardUtils.cropBitmap(source, 1, 1);
					source.recycle();
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				
			}
			if (null != talkingPhoto) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				talkingPhoto.compress(CompressFormat.JPEG, 100, bos);
				byte[] photo = bos.toByteArray();
				builder = ContentProviderOperation
						.newInsert(Data.CONTENT_URI);
				builder.withValueBackReference(
						ContactsContract.CommonDataKinds.Photo.RAW_CONTACT_ID,
						0);
				builder.withValue(ContactsContract.Contacts.Entity.MIMETYPE,
						ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
				builder.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO,
						photo);
				talkingPhoto.recycle();
			}
		}
		return builder;
	}
	
	
	
	/**
	 * Builds one batch for the contacts provider. First comes a raw contact in the given account,
	 * then group memberships, then one row per vCard field, then a note holding any overflow text
	 * and a photo row. extraMethod (isExchangeAccount) switches on the one-value-per-type rules
	 * below. Returns the raw contact id parsed from the first result, or -1 for a null account or
	 * a failed batch.
	 */
	public static long saveToSystemContacts(Context context, VCardEntry vCardEntry,
			AccountGroups groupItem, String cardPhotoPath) {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		long phoneContactId = -1;
		
		if(groupItem == null) {
			return phoneContactId;
		}
		
		// For the "local" type, account type and name are both null, which puts the contact in the
		// device's local store.
		boolean bLocal = groupItem.getAccountType().equals("local");

		ContentProviderOperation.Builder builder = ContentProviderOperation
				.newInsert(RawContacts.CONTENT_URI);
		builder.withValue(RawContacts.ACCOUNT_TYPE, bLocal ? null
				: groupItem.getAccountType());
		builder.withValue(RawContacts.ACCOUNT_NAME, bLocal ? null
				: groupItem.getAccountName());
		operationList.add(builder.build());
		if (groupItem.getGroups() != null
				&& groupItem.getGroups().size() > 0) {
			for (AccountEntry it : (List<AccountEntry>) groupItem.getGroups()) {
				long groupId = it.getId();
				// Only checked groups with an id above -1 become membership rows.
				if (groupId > -1 && it.isChecked()) {
					builder = ContentProviderOperation
							.newInsert(Data.CONTENT_URI);
					builder.withValueBackReference(
							GroupMembership.RAW_CONTACT_ID, 0);
					builder.withValue(
							ContactsContract.Contacts.Entity.MIMETYPE,
							GroupMembership.CONTENT_ITEM_TYPE);
					builder.withValue(GroupMembership.GROUP_ROW_ID, groupId);
					operationList.add(builder.build());
				}
			}
		}

		final Resources resources = context.getResources();
		// exchange accounts keep one value per type; the rest goes into a note
		boolean extraMethod = groupItem.isExchangeAccount();
		// Label given to entries that are moved to a free type slot.
		String freeLabel = resources.getStringArray(R.array.label_email_type)[3];
		String mimetype_event = ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE;
		
		ContentProviderOperation.Builder builder1;
		ArrayList<PhoneData> phone_list_delay = new ArrayList<PhoneData>();
		ArrayList<EmailData> email_list_delay = new ArrayList<EmailData>();
		ArrayList<PostalData> address_list_delay = new ArrayList<PostalData>();
		// Type values tried in array order for deferred entries; the maps below record which types
		// are already taken, under keys such as "phone2".
		int[] email_free = {1, 2, 3, 4};
		int[] phone_free = {1, 2, 3, 4, 5, 6, 9, 10, 20, 14, 19};
		int[] address_free = {1, 2, 3};
		HashMap use_email = new HashMap<String, Integer>();
		HashMap use_phone = new HashMap<String, Integer>();
		HashMap use_address = new HashMap<String, Integer>();
		
		builder1 = nameOperation(vCardEntry);
		if (null != builder1) {
			operationList.add(builder1.build());
		}
		String extra = ": ";
		String extraStr = "";
		boolean mPrimaryOrganizationUsed = false;
		List<PhoneData> phoneList = vCardEntry.getPhoneList();
		if (phoneList != null) {
				for (final PhoneData phoneData : phoneList) {
					// With extraMethod, the first phone of each nonzero type is written directly;
					// repeats and type 0 are deferred. Example: types 2, 2 and 0 write the first
					// 2, and the deferred two then get 1 and 3, the first unused values in
					// phone_free. Without extraMethod every phone is written and nothing is
					// deferred.
					if (extraMethod) {
						if(!use_phone.containsKey("phone"+phoneData.type) && phoneData.type != 0){
							use_phone.put("phone"+phoneData.type, 1);
						}else{
							phone_list_delay.add(phoneData);
							continue;
						}
					}
					builder1 = phoneOperation(phoneData);
					if (null != builder1) {
						operationList.add(builder1.build());
					}
				}
				for (final PhoneData phoneData : phone_list_delay) {
					int type = 0;
					for(int i : phone_free){
						if(!use_phone.containsKey("phone"+i)){
							use_phone.put("phone"+i, 1);
							type = i;
							break;
						}
					}
					// With no free type left, the phone goes into the note text, labelled with its
					// own label or the type's name.
					if(type != 0){
						PhoneData free = new PhoneData(type, phoneData.data, freeLabel, false);
						builder1 = phoneOperation(free);
						if (null != builder1) {
							operationList.add(builder1.build());
						}
					}else{
						String label = (android.text.TextUtils.isEmpty(phoneData.label)) ? CardUtils.getLabelName(resources, 2, phoneData.type)
								: phoneData.label;
						extraStr += resources.getString(R.string.phone) + " " + label + extra
								+ phoneData.data + "\n";
					}
				}
		}

		List<EmailData> emailList = vCardEntry.getEmailList();
		if (emailList != null) {
				for (final EmailData emailData : emailList) {
					

					// Emails follow the same rule as phones, with four free slots.
					if (extraMethod) {
							if(!use_email.containsKey("email"+emailData.type) && emailData.type != 0){
								use_email.put("email"+emailData.type, 1);
							}else{
								email_list_delay.add(emailData);
								continue;
							}
					}
					builder1 = emailOperation(emailData);
					if (null != builder1) {
						operationList.add(builder1.build());

					}
				}
				for (final EmailData emailData : email_list_delay) {
					int type = 0;
					for(int i : email_free){
						if(!use_email.containsKey("email"+i)){
							use_email.put("email"+i, 1);
							type = i;
							break;
						}
					}
					if(type != 0){
						EmailData free = new EmailData(type, emailData.data, freeLabel, false);
						builder1 = emailOperation(free);
						if (null != builder1) {
							operationList.add(builder1.build());
						}
					}else{
						String label = (android.text.TextUtils.isEmpty(emailData.label)) ? CardUtils.getLabelName(resources, 5, emailData.type)
								: emailData.label;
						extraStr += resources.getString(R.string.email) + " " + label + extra
								+ emailData.data +  "\n";
					}
				}
		}

		List<PostalData> postalList = vCardEntry.getPostalList();
		if (null != postalList) {
			int count = 0;
			for (PostalData postalData : postalList) {

				// With extraMethod only the first two addresses can become address rows, and a
				// repeated or zero type there is deferred. From the third address on, each one is
				// added to the note text. Example: three home addresses give one row, a deferred
				// second that takes the first free slot, and a third in the note.
				if (extraMethod)
				{
					count++;
					if(count <= 2){
						if(!use_address.containsKey("address"+postalData.type) && postalData.type != 0){
							use_address.put("address"+postalData.type, 1);
						}else{
							address_list_delay.add(postalData);
							continue;
						}
					}else{
						String label = (android.text.TextUtils.isEmpty(postalData.label)) ? CardUtils.getLabelName(resources, 3, postalData.type)
								: postalData.label;
						extraStr += label + extra
								+ postalData.street + " " + postalData.localty + " " + postalData.region 
								+ " " + postalData.country + " " + postalData.postalCode + " " + "\n" +
								postalData.extendedAddress + " " + postalData.pobox + "\n";
						continue;
					}
				}
				builder1 = postalOperation(postalData);
				if (null != builder1) {
					operationList.add(builder1.build());
				}
			}
			for (final PostalData addressData : address_list_delay) {
				int type = 0;
				for(int i : address_free){
					if(!use_address.containsKey("address"+i)){
						use_address.put("address"+i, 1);
						type = i;
						break;
					}
				}
				if(type != 0){
					// The parts go into the list in this order: PO box, extended address, street,
					// locality, region, postal code, country.
					List<String> add_list = new ArrayList();
					add_list.add(addressData.pobox);
					add_list.add(addressData.extendedAddress);
					add_list.add(addressData.street);
					add_list.add(addressData.localty);
					add_list.add(addressData.region);
					add_list.add(addressData.postalCode);
					add_list.add(addressData.country);
					PostalData free2 = new PostalData(type, add_list, freeLabel, false);
					builder1 = postalOperation(free2);
					if (null != builder1) {
						operationList.add(builder1.build());
					}
				}else{
					String label = (android.text.TextUtils.isEmpty(addressData.label)) ? CardUtils.getLabelName(resources, 3, addressData.type)
							: addressData.label;
					extraStr += label + extra
							+ addressData.street + " " + addressData.localty + " " + addressData.region 
							+ " " + addressData.country + " " + addressData.postalCode + " " + "\n" +
							addressData.extendedAddress + " " + addressData.pobox + "\n";
				}
			}
		}

		List<OrganizationData> organizationList = vCardEntry
				.getOrganizationList();
		if (null != organizationList) {
				for (OrganizationData organizationData : organizationList) {
					// With extraMethod the first organization becomes a row and each later one is
					// added to the note text; without it every organization is written.
					if (mPrimaryOrganizationUsed && extraMethod) {
							String label = (android.text.TextUtils.isEmpty(organizationData.label)) ? CardUtils.getLabelName(resources, 4, organizationData.type)
									: organizationData.label;
							extraStr += resources.getString(R.string.company) + " " + label  + extra
									+ CardUtils.emptyIfNull(organizationData.companyName) + " "
									+ CardUtils.emptyIfNull(organizationData.departmentName) + " "
									+ CardUtils.emptyIfNull(organizationData.titleName) +"\n";
							continue;
					}
					mPrimaryOrganizationUsed = true;

					builder1 = organizationOperation(organizationData);
					if (null != builder1) {
						operationList.add(builder1.build());
					}
				}
		}

		boolean imUsed = false;
		List<ImData> imList = vCardEntry.getImList();
		if (null != imList) {
				for (ImData imData : imList) {
					// imUsed is set only after a row was built, so with extraMethod only the first
					// IM becomes a row.
					if (imUsed && extraMethod) {
							String label = (android.text.TextUtils.isEmpty(imData.customProtocol)) ? CardUtils.getLabelName(resources, 6, imData.protocol)
									: imData.customProtocol;
							extraStr += resources.getString(R.string.im) + " " + label + extra
									+ imData.data + "\n";
							continue;
					}

					builder1 = imOperation(imData);
					if (null != builder1) {
						operationList.add(builder1.build());
						imUsed = true;
					}
				}
		}

		boolean bFirstValue = true;
		List<WebSiteData> webSiteList = vCardEntry.getWebsiteList();
		if (null != webSiteList) {
			for (final WebSiteData webSiteData : webSiteList) {
				// Same first-only rule for websites; later ones are added to the note text.
				if ((!bFirstValue) && extraMethod) {
					String label = (android.text.TextUtils.isEmpty(webSiteData.label)) ? CardUtils.getLabelName(resources, 7, webSiteData.type)
							: webSiteData.label;
					extraStr += resources.getString(R.string.website) + label + extra
							+ webSiteData.data + "\n";
					continue;
				}
				bFirstValue = false;
				builder1 = websiteOperation(webSiteData);
				if (null != builder1) {
					operationList.add(builder1.build());
				}
			}
		}
		
		String birthday = vCardEntry.getBirthday();
		if (null != birthday) {
			// With extraMethod the birthday is added to the note text instead of an event row.
			if (extraMethod)
			{
				extraStr += resources.getString(R.string.label_event_day) + " " + CardUtils.getLabelName(resources, 11, 3)
						+ extra + birthday + "\n";
			}
			else
			{
				builder1 = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				builder1.withValueBackReference(Event.RAW_CONTACT_ID, 0);
				builder1.withValue(Data.MIMETYPE, mimetype_event);
				builder1.withValue(Event.TYPE, ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY);
				builder1.withValue(Event.START_DATE, birthday);
				operationList.add(builder1.build());
			}
		}
		
		
		List<EventData> anniversaryList = vCardEntry.getAnniversaryList();
		if (null != anniversaryList) {
				for (final EventData anniversaryData : anniversaryList) {
					if (extraMethod)
					{
						String label = anniversaryData.type == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM ? anniversaryData.label :
							CardUtils.getLabelName(resources, 11, anniversaryData.type);
						extraStr += resources.getString(R.string.label_event_day) + " " + label
								+ extra + anniversaryData.data + "\n";
					}
					else
					{
						builder1 = ContentProviderOperation.newInsert(Data.CONTENT_URI);
						builder1.withValueBackReference(Event.RAW_CONTACT_ID, 0);
						// A custom event keeps its label in DATA3 only when the label is not
						// empty.
						if (anniversaryData.type == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM
								&& !TextUtils.isEmpty(anniversaryData.label))
						{
							builder1.withValue(ContactsContract.Contacts.Entity.DATA3, anniversaryData.label);
						}
						
						builder1.withValue(Data.MIMETYPE, mimetype_event);
						builder1.withValue(Event.TYPE, anniversaryData.type);
						builder1.withValue(Event.START_DATE, anniversaryData.data);
						operationList.add(builder1.build());
					}
				}
		}
		
		List<String> nickNameList = vCardEntry.getNickNameList();
		if (null != nickNameList) {
			for (final String nicknameData : nickNameList) {
				builder1 = nicknameOperation(nicknameData);
				if (null != builder1) {
					operationList.add(builder1.build());
					// With extraMethod only the first nickname is written; otherwise all are.
					if (extraMethod)
					{
						break;
					}
				}
			}
		}
		
		
		
		List<SnsData> snsList = vCardEntry.getSnsList();
		if (null != snsList) {
				for (final SnsData snsData : snsList) {

					// Social entries never get their own rows; they always go into the note text.
					String label = (android.text.TextUtils.isEmpty(snsData.label)) ? CardUtils.getLabelName(resources, 10, snsData.type)
							: snsData.label;
					extraStr += resources.getString(R.string.sns) + " " + label + extra
							+ snsData.data + "\n";
				}
		}
		
		List<String> notes = vCardEntry.getNotes();
		if (null != notes) {
			// Only the first vCard note is added to the text.
			for (final String noteData : notes) {
				extraStr += noteData + "\n";
				break;
			}
		}
		
		
		
		// A note row is added only if something was collected.
		if (!TextUtils.isEmpty(extraStr)) {
			builder1 = noteOperation(extraStr);
			if (null != builder1) {
				operationList.add(builder1.build());
			}
		}
		
		
		String cardPhotoFileName = cardPhotoPath;
		
		builder1 = photoOperation(vCardEntry, cardPhotoFileName);
		if (null != builder1) {
			operationList.add(builder1.build());
		}
		
		try {
			ContentProviderResult[] result = context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
			
			// The first result belongs to the raw contact insert, so this id is the raw contact id
			// that saveCards puts in the relation string.
			phoneContactId = ContentUris.parseId(result[0].uri);
			
			CardUtils.logError("UnzipIntroCardActivity", " mPhoneContactId="+phoneContactId);
		} catch (SQLiteFullException sqlLiteEx) {
			sqlLiteEx.printStackTrace();
		} catch (SQLiteException sqlLiteEx) {
			sqlLiteEx.printStackTrace();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (OperationApplicationException e) {
			e.printStackTrace();
		}
		
		return phoneContactId;
	}

	
}
