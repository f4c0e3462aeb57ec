/*
 * Dialog for managing contact groups: it lists every group except the one with sync_gid 'MyCards',
 * in group_index order, and offers an add button, rename on item click and drag reordering through
 * TouchInterceptor. onCreateDialog builds the adapter, onStart queries the cursor and hands it to
 * that adapter, and onStop detaches it, so loadGroups needs createView to have run first. A drag
 * rewrites group_index for the moved row and every row it passes, in one provider batch.
 */
package com.pelrofen.camcardhd.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.camcard.provider.GroupsContract;
import com.pelrofen.camcard.provider.ProviderConfig;
import com.pelrofen.camcardhd.R;
import com.pelrofen.camcardhd.model.CardUtils;
import com.pelrofen.camcardhd.view.OnItemMoveListener;
import com.pelrofen.camcardhd.view.TouchInterceptor;

import java.util.ArrayList;

public class GroupManagerDialogFragment extends DialogFragment implements View.OnClickListener, OnItemMoveListener {

    Context context;
    
    /**
     * Column order matters: moveGroups reads index 0 as the row id and index 3 as group_index.
     */
    private static final String[] PROJECTION = { "_id", "group_name", "group_desc", "group_index" };
    
    private GroupCursorAdapter adapter;
    /**
     * Shared by the adapter and moveGroups, and replaced on every loadGroups call.
     */
    Cursor cursor;
    private AdapterView.OnItemClickListener itemClickListener = new GroupRenameItemClickListener(this);
    View.OnClickListener rowClickListener = new GroupDeleteClickListener(this);
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Light_Dialog_NoTitleBar);
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = CardUtils.newAlertDialogBuilder(getActivity());
        builder.setView(createView());
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public View createView() {
        View view = View.inflate(getActivity(), R.layout.sort_manager, null);
        view.findViewById(R.id.sort_add_button).setOnClickListener(this);
        // The cursor may still be null here; loadGroups supplies the rows when the dialog starts.
        adapter = new GroupCursorAdapter(this, getActivity(), R.layout.sort_data_layout, cursor,
                new String[] { "group_name" }, new int[] { R.id.sort_group_name });
        ListView listView = (ListView) view.findViewById(R.id.sort_manage_list);
        listView.setVerticalScrollBarEnabled(false);
        listView.setAdapter(adapter);
        listView.setEnabled(true);
        listView.setOnItemClickListener(itemClickListener);
        // The list in sort_manager must be a TouchInterceptor, or this cast fails.
        TouchInterceptor interceptor = (TouchInterceptor) listView;
        interceptor.setDraggable(true);
        interceptor.setOnItemMoveListener(this);
        // A blank 90-pixel footer adds empty space below the last group row.
        TextView textView = new TextView(context);
        textView.setHeight(90);
        textView.setWidth(-1);
        listView.addFooterView(textView);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadGroups();
    }

    @Override
    public void onStop() {
        // Detaches the cursor from the adapter while the dialog is stopped; onStart queries a
        // fresh one.
        adapter.changeCursor(null);
        super.onStop();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.sort_add_button:
            ProfileFragment.showAddGroupDialog(getActivity());
            break;
        }
    }

    public void loadGroups() {
        cursor = getActivity().getContentResolver().query(
                GroupsContract.CONTENT_URI, PROJECTION, "sync_gid<>'MyCards'", null,
                "group_index ASC");
        adapter.changeCursor(cursor);
    }
    
    @Override
    public void onItemMove(int oldPosition, int newPosition) {
        // Dropping a row back where it started writes nothing.
        if (oldPosition != newPosition) {
            moveGroups(oldPosition, newPosition, false);
        }
    }

    /**
     * When itemMoved is false, the row at oldPosition gets its index shifted by newPosition -
     * oldPosition, and each row between moves one place the other way. For example, old 1 and new
     * 3 gives step -1 and three rows: row 1 gets +2, rows 2 and 3 get -1. When itemMoved is true,
     * the row at oldPosition is skipped and every later row to the end shifts by step. The loop
     * stops early if moveToPosition fails.
     */
    final void moveGroups(int oldPosition, int newPosition, boolean itemMoved) {
        int step = 1;
        if (oldPosition < newPosition) {
            step = -1;
        }
        ArrayList operations = new ArrayList();
        Cursor cursor = this.cursor;
        int current = 0;
        // With itemMoved, moveCount covers oldPosition through the last row. The skipped first row
        // still uses up one count, because continue also runs current++.
        int moveCount = itemMoved ? (cursor.getCount() - oldPosition) : Math.abs(oldPosition - newPosition)+1;
        
        System.out.println("BBB " + oldPosition);
        int oldFlag;
        for (int i = oldPosition; current < moveCount && cursor.moveToPosition(i); current++) {
            oldFlag = cursor.getInt(3);
            long oldId = cursor.getLong(0);
            Uri uri = ContentUris.withAppendedId(GroupsContract.CONTENT_URI, oldId);
            
            int delta;
            
            System.out.println("BBB " + current + "\t " + i + " \t" + oldFlag);
            
            if (current == 0) {
                if (itemMoved) {
                    i++;
                    continue;
                } else {
                    delta = (oldFlag + (newPosition - oldPosition));
                }
            } else {
                delta = (oldFlag + step);
            }
            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newUpdate(uri);
            builder.withValue("group_index", delta);
            operations.add(builder.build());
            
            if (itemMoved) {
                i++;
            } else {
                int temp = -step + i;
                i = temp;
            }
        }
        try {
            // All updates go through in one batch. A failure is only printed, and the cursor is
            // not re-queried here.
            context.getContentResolver().applyBatch(ProviderConfig.authority, operations);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
