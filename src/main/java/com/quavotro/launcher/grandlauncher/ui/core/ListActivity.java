/*
 * Shows a list of choices as one full-width button per row and returns the tapped row's index to
 * the caller. getFromIntent reads the title, the encoded item list and the selected and cancel
 * indices from the launching intent and builds the rows through addRow. It runs from onCreate and
 * again from onNewIntent, so a new intent replaces the whole list. A click marks the tapped button
 * as selected, unless its index is the cancel index, and then finishes with a result holding that
 * index.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.lib.ui.UtilUI;
import com.quavotro.lib.utils.core.UtilString;

public class ListActivity extends SpeechBaseActivity {
    /*
     *	Intent Data:
     *		title (string) => header text
     *		data (string) => parsed with UtilString.parseArrayStr => displayed list
     *		list_selected_index (int)
     *		list_cancel_index (int)
     *
     *	Result Data:
     *		id (int) => clicked index
     */

    public static final String EXTRA_SELECTED_INDEX = "list_selected_index";
    public static final String EXTRA_CANCEL_INDEX = "list_cancel_index";

    /**
     * Both indices default to -1, which matches no row because row indices start at 0.
     */
    private int selectedIndex = -1;
    private int cancelIndex = -1;

    private TableLayout tlButtons;


    private void addRow(int index, String data) {
        final TableRow tr = new TableRow(this);
        tr.setLayoutParams(new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, 0
        ));

        // create button
        MyButton btn = new MyButton(this);
        // The view id is the row index plus one, and onClick subtracts one to get the index back;
        // for example the third entry, index 2, gets id 3.
        btn.setId(index + 1);

        UtilUI.setTextAppearance(this, btn, android.R.style.TextAppearance_Large);
        btn.setBackground(getMyButtonBackground());
        // The button whose index matches selectedIndex starts out highlighted.
        btn.setSelected(index == selectedIndex);

        btn.setTextColor(pref.getColorTextButton());
        btn.setTypeface(btn.getTypeface(), Typeface.BOLD);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                getPixelsFromRes(R.dimen.text_size_large));
        btn.setText(data);

        setOnClickListener(btn);

        // place button
        final TableRow.LayoutParams buttonLayoutImage = new TableRow.LayoutParams(
                0, TableRow.LayoutParams.MATCH_PARENT
        );
        // Zero width with weight 1 makes the button fill the whole width of its row.
        buttonLayoutImage.width = 0;
        buttonLayoutImage.weight = 1f;
        btn.setLayoutParams(buttonLayoutImage);

        tr.addView(btn);

        // add table row - with button
        final TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.WRAP_CONTENT, 0
        );
        // Zero height with weight 1 gives every row an equal share of the table's height, however
        // many entries there are.
        lp.height = 0;
        lp.weight = 1f;

        if (index == 0) {
            setMarginTopBottom(btn, getPixelsFromRes(
                R.dimen.margin_button_half), false
            );
        }
        else if (index == list.size()) {
            setMarginTopBottom(btn, getPixelsFromRes(
                R.dimen.margin_button_half), true
            );
        }
        else {
            setMarginTopBottom(btn, getPixelsFromRes(
                R.dimen.margin_button_half), true
            );
            setMarginTopBottom(btn, getPixelsFromRes(
                R.dimen.margin_button_half), false
            );
        }

        tlButtons.addView(tr, lp);
    }

    private void getFromIntent(Intent intent) {
        selectedIndex = intent.getIntExtra(
                EXTRA_SELECTED_INDEX, -1
        );
        cancelIndex = intent.getIntExtra(
                EXTRA_CANCEL_INDEX, -1
        );

        // Clearing first makes a repeated call from onNewIntent replace the rows instead of
        // appending to them.
        tlButtons.removeAllViews();

        String data = intent.getStringExtra("com.quavotro.intent.extra.data");
        // With a missing or empty data extra no rows are built and the screen shows only the
        // header.
        if (!UtilString.isEmpty(data)) {
            final String[] splitted = UtilString.parseArrayStr(data);

            for (int i = 0; i < splitted.length; i++) {
                addRow(i, splitted[i]);
            }
        }

        final String title = intent.getStringExtra("com.quavotro.intent.extra.title");

        if (!UtilString.isEmpty(title)) {
            tvHeader.setText(title);
            // The same title is set again 100 ms later, so any text written to the header in
            // between is replaced by it.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    tvHeader.setText(title);
                }
            }, 100);
        }
    }

    private void runResult(int id, String voice)
    {
        final Intent i = new Intent();
        i.putExtra("com.quavotro.intent.extra.id", id);

        // The voice value is added only when it is non-empty; onClick passes null, so a tap
        // returns only the id.
        if (!UtilString.isEmpty(voice)) {
            i.putExtra("com.quavotro.intent.extra.value", voice);
        }

        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);

        final int index = v.getId() - 1;
        // Tapping the cancel entry leaves the highlight where it was, but it still returns its
        // index as the result.
        if (index != cancelIndex) {
            for (int i = 0; i < tlButtons.getChildCount(); i++) {
                final ViewGroup r = (TableRow) tlButtons.getChildAt(i);
                // The button is the only child of each row, and only the tapped one ends up
                // selected.
                r.getChildAt(0).setSelected(r.getChildAt(0) == v);
            }
        }

        runResult(v.getId() - 1, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_list_activity);

        tlButtons = findViewById(R.id.tlButtons);

        getFromIntent(getIntent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        getFromIntent(newIntent);
    }
}
