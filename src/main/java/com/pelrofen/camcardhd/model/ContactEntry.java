/*
 * Holds one editable contact field (its kind, label, value and database row) and keeps its edit
 * view, change state and stored row in step. inflateView builds the view once, registers the entry
 * with its EntryListener and wires focus, text and delete handlers. Typing moves a stored entry
 * from state 0 to 2, and markDeleted moves it to 3. buildOperation then reads the text back from
 * the view and turns the state into an insert, update or delete on ContactsDataContract, or into
 * no operation. The listener and container must be set by inflateView before markDeleted or any
 * listener callback runs.
 */
package com.pelrofen.camcardhd.model;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrofen.camcard.provider.ContactsDataContract;
import com.pelrofen.camcardhd.R;

public class ContactEntry implements TextWatcher {
    /**
     * Picks the layout and input type, is written as the mimetype column, and decides whether the
     * label spinner shows: types 8 and 9 hide it.
     */
    public int type;

    /**
     * Written to data2; a value of 0 also makes buildOperation write the free-text label to data3.
     */
    public int labelType;

    public String label;

    public String data;

    public boolean changed = false;

    public long rowId = -1L;

    /**
     * buildOperation maps 1 to an insert, 2 to an update, 3 to a delete and 0 to nothing; new
     * entries start at 1 and setNewState switches between 1 and 0.
     */
    public int state = 1;

    public EntryListener listener;

    public View entryView;

    public Spinner labelSpinner;

    public ViewGroup container;

    /**
     * Read by EntryFocusListener when focus arrives and by buildOperation for inserts; index 4
     * minus index 0 gives the width, index 5 minus index 1 the height.
     */
    public int[] bounds;

    public int[] initialBounds;

    public ContactEntry()
    {
    }

    public ContactEntry(int type, int labelType, String label, String data, int[] initialBounds)
    {
        this.type = type;
        this.labelType = labelType;
        this.label = label;
        this.data = data;
        this.initialBounds = initialBounds;
    }

    public ContactEntry(int type, int labelType, String label, String data)
    {
        this(type, labelType, label, data, null);
    }

    public View inflateView(Context context, ViewGroup root, EntryListener listener)
    {
        return inflateView(context, root, listener, false);
    }

    /**
     * The view is built only on the first call; later calls just swap container and listener and
     * return the cached view, so atStart only matters the first time.
     */
    public View inflateView(Context context, ViewGroup root, EntryListener listener, boolean atStart)
    {
        this.container = root;
        this.listener = listener;

        if (null == entryView)
        {
            if (this.type == 8)
            {
                entryView = View.inflate(context, R.layout.edit_note_entry, null);
            } else
            {
                entryView = View.inflate(context, R.layout.edit_contact_entry, null);
            }

            labelSpinner = (Spinner) entryView.findViewById(R.id.edit_contact_label);
            if ((type == 8) || (type == 9))
            {
                labelSpinner.setVisibility(View.GONE);
            }

            TextView textview = (TextView) entryView.findViewById(R.id.edit_contact_data);
            // The text is set before the watcher is attached, so loading the stored value does not
            // fire afterTextChanged and move state from 0 to 2.
            textview.setText(data);
            textview.setInputType(getInputType(type));

            setupFocusListener();
            // Calls the listener directly, so the listener passed in must not be null here.
            registerEntry();
            addTextWatcher(textview);
            setDeleteListener();
            if (atStart)
            {
                root.addView(entryView, 0);
            } else
            {
                root.addView(entryView);
            }
        }
        return entryView;
    }

    @SuppressWarnings("unused")
    public void bindView(View view)
    {
        entryView = view;

        TextView textview = (TextView) entryView.findViewById(R.id.edit_contact_data);
        textview.setText(data);
        textview.setInputType(getInputType(type));
    }

    @SuppressWarnings("unused")
    public View attachView(View view, EntryListener listener)
    {
        this.listener = listener;

        bindView(view);
        attachFocusListener(view);
        return view;
    }

    /**
     * Unlike setupFocusListener, the listener reports the bounds given here rather than the
     * entry's current bounds field.
     */
    public void setFocusListener(int resId, int[] bounds)
    {
        View view = entryView.findViewById(resId);
        if (null != view)
            view.setOnFocusChangeListener(new EntryBoundsFocusListener(this, bounds));
    }

    public void setupFocusListener()
    {
        View view = entryView.findViewById(R.id.edit_contact_data);
        attachFocusListener(view);
    }

    public void attachFocusListener(View view)
    {
        view.setOnFocusChangeListener(new EntryFocusListener(this));
    }

    protected void addTextWatcher(int resId)
    {
        TextView v = (TextView) entryView.findViewById(resId);
        addTextWatcher(v);
    }

    protected void addTextWatcher(TextView view)
    {
        view.addTextChangedListener(this);
    }

    public void registerEntry()
    {
        listener.onEntryAdded(this);
    }

    public void setSelected(boolean selected)
    {
    }

    public void setDeleteListener()
    {
        View btn = entryView.findViewById(R.id.delete);
        btn.setOnClickListener(new DeleteClickListener(this));
    }

    @SuppressWarnings("unused")
    public int[] getBounds()
    {
        return bounds;
    }

    public void setBounds(int[] bounds)
    {
        this.bounds = bounds;
    }

    @SuppressWarnings("unused")
    public boolean isReadOnly()
    {
        return false;
    }

    @SuppressWarnings("unused")
    public boolean isDeleted()
    {
        return state == 3;
    }

    @SuppressWarnings("unused")
    public boolean isInvalid()
    {
        return isDataEmpty() || isDeleted();
    }

    protected boolean isDataEmpty()
    {
        return TextUtils.isEmpty(data);
    }

    @SuppressWarnings("unused")
    public boolean isNew()
    {
        return this.state == 1;
    }

    @SuppressWarnings("unused")
    public boolean isModified()
    {
        return this.state == 2 || state == 3;
    }

    /**
     * Removes the view from the container set by inflateView. Returns false only when the entry
     * was stored (state 0 or 2), which is then marked 3 so buildOperation deletes its row; a new
     * entry (state 1) or one already at 3 returns true and keeps its state.
     */
    public boolean markDeleted()
    {
        boolean is_temp = true;
        container.removeView(entryView);
        if (state == 2 || state == 0)
        {
            state = 3;
            is_temp = false;
        }
        return  is_temp;
    }

    @SuppressWarnings("unused")
    public String getValueString()
    {
        return null;
    }

    public void updateDataFromView()
    {
        View view = entryView.findViewById(R.id.edit_contact_data);
        if (null != view)
            data = ((TextView) view).getText().toString();
    }

    /**
     * Maps four entry types to their own input types; any other type gets 1.
     */
    int getInputType(int type)
    {
        int retval = 1;
        switch (type)
        {
            case 2: // '\002'
            {
                retval = 3;
                break;
            }
            case 5: // '\005'
            {
                retval = 32;
                break;
            }
            case 7: // '\007'
            {
                retval = 160;
                break;
            }
            case 8: // '\b'
            {
                retval = 131073;
                break;
            }
        }
        return retval;
    }

    /**
     * Only an unchanged stored entry (0) becomes pending (2); new and deleted entries keep their
     * state.
     */
    public void markPending()
    {
        if (state == 0)
        {
            state = 2;
        }
    }

    /**
     * The listener hears of the change before the state moves, so it still sees state 0 on the
     * first edit of a stored entry.
     */
    public void afterTextChanged(Editable s)
    {
        if (null != listener)
            listener.onEntryChanged(this);
        if (state == 0)
            state = 2;
    }

    public void beforeTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }

    public void onTextChanged(CharSequence charsequence, int i, int j, int k)
    {
    }

    public void setRowId(long rowId)
    {
        this.rowId = rowId;
    }

    public void setNewState(boolean newState)
    {
        if (newState)
        {
            state = 1;
        } else
        {
            state = 0;
        }
    }

    /**
     * Returns null when nothing is to be written: state 0, or a new entry whose text is empty. The
     * text is pulled from the view first, so data reflects the latest edit.
     */
    public ContentProviderOperation buildOperation(long rawContactId)
    {
        ContentProviderOperation.Builder builder = null;
        ContentProviderOperation operation = null;

        updateDataFromView();

        boolean isDataEmpty = isDataEmpty();

        switch (state)
        {
            case 1: // '\001'
                if (!isDataEmpty)
                {
                    builder = ContentProviderOperation.newInsert(ContactsDataContract.CONTENT_URI);
                    if (null != bounds)
                    {
                        // Example: bounds {10, 20, _, _, 110, 50} gives "10,20,100,30", stored as
                        // x, y, width, height.
                        int width = bounds[4] - bounds[0];
                        int height = bounds[5] - bounds[1];
                        builder.withValue("data10", bounds[0] + "," + bounds[1] + "," + width + "," + height);
                    }
                } else
                {
                    return operation;
                }
                break;

            // A pending entry whose text was cleared has no break and falls through to case 3, so
            // its row is deleted rather than updated.
            case 2: // '\002'
                if (!isDataEmpty)
                {
                    builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(ContactsDataContract.CONTENT_URI, rowId));
                    break;
                }

            case 3: // '\003'
                return ContentProviderOperation.newDelete(ContentUris.withAppendedId(ContactsDataContract.CONTENT_URI, rowId)).build();

            case 0: // '\0'
                return operation;
        }

        // Columns below are written for both insert and update; a delete has already returned.
        builder.withValue("contact_id", rawContactId);
        builder.withValue("content_mimetype", type);
        builder.withValue("data2", labelType);
        if (labelType == 0)
        {
            builder.withValue("data3", label);
        }
        // Type 6 writes its label type and custom label a second time, into data4 and data5.
        if (type == 6)
        {
            builder.withValue("data4", labelType);
            if (labelType == 0)
            {
                builder.withValue("data5", label);
            }
        }
        builder.withValue("data1", data);
        operation = builder.build();
        return operation;
    }

    public String toString()
    {
        return (new StringBuilder("ContactEntity [type=")).append(type).append(", labeltype=").append(
                labelType).append(", label=").append(label).append(", rowId=").append(rowId).append(
                ", state=").append(state).append("]").toString();
    }
}
