/*
 * Shows a list of language strings, each with a built-in default text and an optional custom value
 * that the user can edit in place. setList fills the adapter's own list, and editItem marks at
 * most one row as being edited. getView then renders that row with a focused EditText and every
 * other row as read-only text. When the keyboard's Done action fires, the typed text is stored in
 * the row's LangItem, the row leaves edit mode and the subclass gets the item through
 * onItemChanged.
 */
package com.quavotro.launcher.grandlauncher.ui.settings;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.quavotro.launcher.grandlauncher.core.LangItem;
import com.quavotro.launcher.grandlauncher.oem.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for ListView, that contains custom text that can be edited
 */
public abstract class LangAdapter extends BaseAdapter {

    private static final String TAG = "LangAdapter";
    private Context context;
    /**
     * EditText of the row most recently drawn in edit mode. It is set in getView and exposed
     * through getEditText.
     */
    private EditText editTextEditing;
    private final int layoutItemId;
    /**
     * Adapter-owned list. setList copies the caller's elements into it rather than keeping the
     * caller's list.
     */
    private List<LangItem> items = new ArrayList<>();

    public LangAdapter(Context context, int layoutItemId) {
        this.context = context;
        this.layoutItemId = layoutItemId;
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Clears the edit flag on every item before setting the chosen one, so at most one row is in
     * edit mode. editItem(3, true) edits only row 3, and editItem(3, false) leaves no row in edit
     * mode. Throws if position is out of range.
     */
    public void editItem(int position, boolean edit) {
        for (LangItem item : items) item.setEdit(false);
        items.get(position).setEdit(edit);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public EditText getEditText() {
        return editTextEditing;
    }

    @Override
    public LangItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply list positions, so they change whenever setList replaces the items.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        // A new row is inflated and wired up only when there is no recycled view. The ViewHolder
        // is stored as the row's tag so that later calls skip the findViewById lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutItemId, parent, false);
            viewHolder = new ViewHolder();

            viewHolder.etLangItemValue = convertView.findViewById(R.id.etLangItemValue);
            viewHolder.etLangItemValue.setShowSoftInputOnFocus(true);
            viewHolder.etLangItemValue
                    .setOnFocusChangeListener(new View.OnFocusChangeListener() {

                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            Log.d(getTag(), "onFocusChange: id=" + view.getId() + ",hasFocus=" + hasFocus);
                        }
                    });

            viewHolder.etLangItemValue.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View view, int keyCode, KeyEvent event) {
                    Log.d(getTag(), "onKey: keyCode=" + keyCode + ",event=" + event);
                    return false;
                }
            });

            // This listener is attached once per inflated row, but the row is reused for different
            // positions. It therefore reads the current position from the EditText's tag, which
            // getView sets while the row is in edit mode.
            viewHolder.etLangItemValue.setOnEditorActionListener(
                    new TextView.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            Log.d(getTag(), "onEditorAction: id=" + actionId + ", event=" + event);

                            // Only the Done action commits. The order is: leave edit mode, copy
                            // the text into the item, then notify the subclass.
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                int pos = (int) v.getTag();
                                Log.d(getTag(), "onEditorAction: BINGO! position=" + v.getTag());
                                editItem(pos, false);
                                LangItem item = getItem(pos);
                                item.setValue(v.getText().toString());
                                onItemChanged(item);
                            }

                            // Returning false lets the framework's default handling of the editor
                            // action still run.
                            return false;
                        }
                    });

            viewHolder.tvLangItemValue = convertView
                    .findViewById(R.id.tvLangItemValue);
            viewHolder.tvLangItemValueCustom = convertView
                    .findViewById(R.id.tvLangItemValueCustom);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // The default text always comes from the item's string resource, whatever the mode.
        final LangItem item = getItem(position);
        viewHolder.tvLangItemValue.setText(context.getString(item.getResourceId()));
        boolean isEdit = item.isEdit();
        EditText editText = viewHolder.etLangItemValue;

        if (isEdit) {
            // The default text stays visible above the editor, and the custom label is hidden
            // while editing.
            editTextEditing = editText;
            viewHolder.tvLangItemValue.setVisibility(View.VISIBLE);
            viewHolder.tvLangItemValueCustom.setVisibility(View.GONE);

            viewHolder.etLangItemValue.setVisibility(View.VISIBLE);
            // The position is stored on the EditText so the Done handler knows which item it is
            // editing.
            viewHolder.etLangItemValue.setTag(position);
            viewHolder.etLangItemValue.setText(item.getValue());
            // Places the cursor at the end of the text. For a value of "Hola" the cursor goes to
            // index 4. This needs getValue() to be non-null for an item in edit mode.
            viewHolder.etLangItemValue.setSelection(item.getValue().length());
            viewHolder.etLangItemValue.requestFocus();
            viewHolder.etLangItemValue.requestFocusFromTouch();
        } else {
            viewHolder.etLangItemValue.setVisibility(View.GONE);
            // Clearing the tag keeps a recycled row from carrying another position's index.
            viewHolder.etLangItemValue.setTag(null);
            boolean isEmpty = TextUtils.isEmpty(item.getValue());
            // set visible for custom value only if value is not empty
            viewHolder.tvLangItemValue.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            viewHolder.tvLangItemValueCustom.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            viewHolder.tvLangItemValueCustom.setText(item.getValue());
        }

        return convertView;
    }

    /**
     * Method called when some item changed
     */
    abstract public void onItemChanged(LangItem item);

    /**
     * Fill the list with the given items
     */
    public void setList(List<LangItem> items) {
        // A null or empty argument leaves the adapter empty, and the view is still told to
        // refresh.
        this.items.clear();
        if ((items != null) && (!items.isEmpty()))
            this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Holds the three child views of one inflated row.
     */
    private class ViewHolder {
        EditText etLangItemValue;
        TextView tvLangItemValue;
        TextView tvLangItemValueCustom;
    }
}
