/*
 * Saves a contact to the chosen accounts off the UI thread behind a progress dialog. Selected
 * accounts that are not of type CamCard get the contact exported through ContactExporter, and the
 * returned raw ids with their selected group ids are joined into one string for
 * cardDetail.resetRecognizeState. The CamCard account instead has its group links rewritten
 * through RelationshipContract. setAccounts, if used, must be called before execution; otherwise
 * the accounts are collected in the background.
 */
package com.pelrofen.camcardhd.cards;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelrofen.camcard.provider.RelationshipContract;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.fragment.ChooseAccountsDialogFragment;
import com.pelrofen.camcardhd.model.AccountEntry;
import com.pelrofen.camcardhd.model.AccountGroups;
import com.pelrofen.camcardhd.ContactExporter;

import java.util.ArrayList;
import java.util.List;

class SaveGroupTask extends AsyncTask<Void, Void, Boolean> {
	final DetailViewEntity cardDetail;

	private Context context;
  private long contactId;

	private ProgressDialog progressDialog;

  private ArrayList selectedAccounts;

  public SaveGroupTask(DetailViewEntity cardDetail, Context context, long contactId) {
      this.cardDetail = cardDetail;
      this.context = context;
      this.contactId = contactId;
  }

  public void setAccounts(ArrayList selectedAccounts) {
      this.selectedAccounts = selectedAccounts;
  }

  @Override
  protected void onPreExecute() {
      progressDialog = new ProgressDialog(context,
              ProgressDialog.THEME_HOLO_LIGHT);
      // The dialog cannot be cancelled, so it stays up until onSaveFinished dismisses it.
      progressDialog.setCancelable(false);
      progressDialog.setMessage(context.getString(R.string.save_patch_result));
      progressDialog.show();
  }

  @Override
  protected void onPostExecute(Boolean result) {
      onSaveFinished(result);
  }

  /**
   * Runs on the UI thread; the success toast is shown whatever value result holds.
   */
  protected void onSaveFinished(Boolean result) {
      if (progressDialog != null && progressDialog.isShowing()) {
          progressDialog.dismiss();
      }

      Toast.makeText(this.context, R.string.add_success, Toast.LENGTH_LONG).show();
  }

  @Override
  protected Boolean doInBackground(
          Void... params) {
      return saveInBackground(params);
  }

  protected Boolean saveInBackground(Void... params) {
      boolean result = true;
      AccountGroups camcardAccount = null;

      // When setAccounts supplied no accounts, they are collected here, on the worker thread.
      if (selectedAccounts == null) {
          selectedAccounts = ChooseAccountsDialogFragment.collectAccounts(context,
                  false, true);
      }
      // Builds "rawId:groupId,groupId" for each exported account, joined by semicolons: account 57
      // with groups 2 and 5, then account 58 with none, gives "57:2,5;58:".
      StringBuilder sb = new StringBuilder();
      if (selectedAccounts != null) {
          boolean hasSaved = false;
          for (Object obj : selectedAccounts) {
              AccountGroups account = (AccountGroups) obj;
              // An account of type CamCard is taken whether or not it is selected; if there are
              // several, the last one wins.
              if (!"CamCard".equals(account
                      .getAccountType())) {
                  if (account.isSelected()) {
                      long rawId = ContactExporter.saveToContacts(
                              context, account, contactId);
                      if (hasSaved) {
                          sb.append(";");
                      } else {
                          hasSaved = true;
                      }
                      sb.append(rawId + ":");
                      boolean firstGroup = true;
                      List<AccountEntry> groups = account.getGroups();
                      for (AccountEntry group : groups) {
                          if (group.isSelected()) {
                              if (!firstGroup) {
                                  sb.append(",");
                              } else {
                                  firstGroup = false;
                              }
                              sb.append(group.getId());
                          }
                      }
                  }
              } else {
                  camcardAccount = account;
              }
          }
      }
      // result stays true when there is no CamCard account, and syncGroupMembership itself always
      // returns true.
      if (camcardAccount != null) {
          result = syncGroupMembership(camcardAccount);
      }

      // Called on the background thread after all exports, with an empty string when nothing was
      // exported.
      cardDetail
              .resetRecognizeState(contactId, sb.toString());
      return result;
  }

  /**
   * Links the contact to each selected group with an id above -1, then deletes its other links.
   * Selected groups 4 and 9 for contact 12 give the delete clause "contact_id=12 AND group_id not
   * in(4, 9)". With no selected groups, or no group list at all, every link of the contact is
   * deleted.
   */
  private boolean syncGroupMembership(AccountGroups account) {
      if (account != null) {
          List<Long> selectGroupIds = null;
          ContentResolver contentResolver = context
                  .getContentResolver();
          List<AccountEntry> groups = account.getGroups();
          if (groups != null) {
              ContentValues values = new ContentValues();
              selectGroupIds = new ArrayList<Long>();
              for (AccountEntry group : groups) {
                  if (group.isSelected()) {
                      long id = group.getId();
                      if (id > -1) {
                          selectGroupIds.add(id);
                          values.clear();
                          values.put(
                                  "group_id",
                                  id);
                          values.put(
                                  "contact_id",
                                  contactId);
                          contentResolver.insert(
                                  RelationshipContract.CONTENT_URI,
                                  values);
                      }
                  }
              }
          }
          String where = "";
          if (selectGroupIds != null && !selectGroupIds.isEmpty()) {
              where = " AND group_id not in"
                      + selectGroupIds.toString()
                              .replace("[", "(")
                              .replace("]", ")");
          }

          contentResolver
                  .delete(RelationshipContract.CONTENT_URI,
                          "contact_id="
                                  + contactId + where, null);
      }

      return true;
  }
}
