/*
 * Adapter that shows a copy of the given items as one button per row and reports taps by position.
 * getView inflates the item layout once per recycled view, keeps the button in a ViewHolder stored
 * as the view's tag, and sets the text from a message, a phone call or a contact. When the context
 * is a BaseActivity, contact rows get a photo bound to the button and other rows have it cleared.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quavotro.launcher.grandlauncher.core.db.DbContact;
import com.quavotro.launcher.grandlauncher.core.db.DbCore;
import com.quavotro.launcher.grandlauncher.core.db.DbMessage;
import com.quavotro.launcher.grandlauncher.core.db.DbPhoneCall;
import com.quavotro.launcher.grandlauncher.oem.R;

import java.util.ArrayList;

public class ListAdapter<T> extends BaseAdapter {
    public interface OnClickListener
    {
        void onClick(int i);
    }

    public static final String TAG = ListAdapter.class.getSimpleName();

    private OnClickListener listener;
    private final int resIdItem;

    private Context context;

    /**
     * The adapter keeps its own list; the constructor and setItems copy the elements in, so later
     * changes to the caller's list are not shown until setItems is called again.
     */
    ArrayList<T> list = new ArrayList<>();

    public ListAdapter(Context context, int resIdItem, ArrayList<T> list) {
        this.resIdItem = resIdItem;

        this.context = context;
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an item when setItems changes the
        // order.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // reuse views
        final ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(resIdItem, null);

            // configure view holder
            viewHolder = new ViewHolder();
            viewHolder.btn = convertView.findViewById(R.id.btnListHorizontal);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (listener != null) {
            // A new listener is set on every bind because a recycled button would otherwise report
            // the position it showed before.
            viewHolder.btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "onClick: " + position);
                    listener.onClick(position);
                }
            });
        }

        // fill data
        final T o = getItem(position);

        // The text stays empty for any other item type, and a contact's name takes precedence over
        // the earlier checks.
        String text = "";
        if (o instanceof DbMessage) {
            text = ((DbMessage) o).text;
        }

        if (o instanceof DbPhoneCall) {
            text = ((DbPhoneCall) o).number;
        }

        boolean isContact = o instanceof DbContact;
        if (isContact) {
            text = ((DbContact) o).name;
        }

        viewHolder.btn.setText(text);

        if (context instanceof BaseActivity) {
            final BaseActivity bc = (BaseActivity) context;

            if (isContact) {
                final DbContact c = (DbContact) o;

                // In system database mode the contact id is passed; in any other mode -1 is passed
                // instead.
                bc.contactPhotos().bind(
                    viewHolder.btn,
                    DbCore.mode == DbCore.Mode.DatabaseSystem ? c.getId().longValue() : -1L,
                    c.photoLookup,
                    c.number,
                    null
                );
            }
            else {
                // Clearing keeps a recycled button from showing a photo from the contact it
                // displayed earlier.
                bc.contactPhotos().clear(viewHolder.btn);
            }
        }

        return convertView;
    }

    public void setItems(ArrayList<T> list) {
        this.list.clear();
        this.list.addAll(list);
        notifyDataSetChanged();
    }

    public void setListener(OnClickListener listener)
    {
        this.listener = listener;
    }

    private static class ViewHolder {
        public MyButton btn;
    }
}
