/*
 * Base screen for finding a record by typing. Each new text is searched, and while nothing
 * matches, its last character is dropped and the search repeated. Matches go into listItemsFound,
 * and indexSearch selects the one shown. back and next move that index and redraw through
 * updateEditText, which asks the subclass for the record's texts, highlights the query in black on
 * grey and speaks the record. With the system keyboard, createControls covers etList with a
 * TextView that shows the result while the edit text itself is made transparent.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.lib.utils.core.UtilString;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class SearchActivity extends KeyboardBaseActivity {
    /**
     * Query that produced the current results; set by search and replaced by the shortened query
     * in onKeyboardTextChanged.
     */
    protected String text;
    protected Button btnSearchBack;
    protected Button btnSearchNext;
    protected TableRow trSearchButtons;
    protected TextView tvSearchIndex;
    /**
     * Zero-based position of the shown item; reset to 0 by each search and kept within 0 to size-1
     * by back and next.
     */
    protected int indexSearch;
    /**
     * Created only for the system keyboard; when null, etList itself shows the result.
     */
    private TextView tvSearchResult;
    protected List<?> listItemsFound = new ArrayList<>();
    /**
     * A single black span is reused for every highlight, while the rest of the result text is
     * grey.
     */
    private final ForegroundColorSpan fcs = new ForegroundColorSpan(Color.BLACK);

    /**
     * Stops at the first item instead of wrapping and does nothing when the list is empty, then
     * redraws the item and the counter.
     */
    private void back(int itemsCount) {
        if (itemsCount == 0) {
            return;
        }
        if (indexSearch > 0) {
            indexSearch--;
        }
        updateEditText(text);
        updateSearchIndex(itemsCount);
    }

    private TextView getSearchResultView() {
        return tvSearchResult == null ? etList : tvSearchResult;
    }

    @Override
    public void onKeyboardModeChanged(@NonNull KeyboardMode kbdCurrentMode) {
        // keyboard mode changes are ignored here
    }

    @Override
    public void createControls() {
        EditText etList;
        ViewGroup viewGroup;
        int indexEtList;
        ViewGroup.LayoutParams layoutParams;
        FrameLayout frameLayout;
        // Only the system-keyboard layout gets the overlay; with the on-screen keyboard etList is
        // used as it is.
        if (isKeyboardTypeSystem) {
            etList = findViewById(R.id.etList);
            // etList is swapped for a FrameLayout at the same child index with the same layout
            // params, so its place in the layout is kept, and then put back inside the frame.
            viewGroup = (ViewGroup) etList.getParent();
            indexEtList = viewGroup.indexOfChild(etList);
            layoutParams = etList.getLayoutParams();
            viewGroup.removeView(etList);
            frameLayout = new FrameLayout(this);
            viewGroup.addView(frameLayout, indexEtList, layoutParams);
            frameLayout.addView(etList, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            etList.setCursorVisible(false);
            tvSearchResult = new TextView(this);
            // getTextSize returns pixels, hence COMPLEX_UNIT_PX. Size, typeface, gravity,
            // alignment and padding are copied so the overlay text lines up with the hidden edit
            // text.
            tvSearchResult.setTextSize(TypedValue.COMPLEX_UNIT_PX, etList.getTextSize());
            tvSearchResult.setTypeface(etList.getTypeface());
            tvSearchResult.setGravity(etList.getGravity());
            tvSearchResult.setTextAlignment(etList.getTextAlignment());
            tvSearchResult.setPadding(etList.getPaddingLeft(), etList.getPaddingTop(),
                    etList.getPaddingRight(), etList.getPaddingBottom());
            tvSearchResult.setMovementMethod(ScrollingMovementMethod.getInstance());
            // The overlay is added after etList and so lies above it; taps on it open the system
            // keyboard.
            tvSearchResult.setOnClickListener(v -> clickKeyboardButton(v));
            frameLayout.addView(tvSearchResult, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
            updateSearchInputAppearance(etList);
        }
        // The base setup runs only after the overlay exists.
        super.createControls();
    }

    private void clickKeyboardButton(View v) {
        showKeyboardSystem();
    }

    @Override
    public boolean onButtonClick(@NonNull Button button) {
        // The base handling runs first for every button. The search buttons are then matched by
        // identity, and true is returned in all cases.
        super.onButtonClick(button);

        if (button == btnSearchBack) {
            back(listItemsFound.size());
        } else if (button == btnSearchNext) {
            next(listItemsFound.size());
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_keyboard_full);
        trSearchButtons = findViewById(R.id.trSearchButtons);
        trSearchButtons.setVisibility(View.VISIBLE); // set here another visibility than gone
        btnSearchBack = findViewById(R.id.btnSearchBack);
        btnSearchNext = findViewById(R.id.btnSearchNext);
        tvSearchIndex = findViewById(R.id.tvSearchIndex);
        setOnClickListener(btnSearchBack);
        setOnClickListener(btnSearchNext);
        // btnSend is looked up before createControls runs.
        btnSend = findViewById(R.id.btnSend);

        // create controls
        createControls();

        tvHeader.setText(getStringCustom(R.string.gl_search));

        // Six cells per row; btnSpace, btnDigits, btnCancel and btnSend fill several cells of
        // their rows.
        int[][] arrayButtons = {
                {R.id.btnA, R.id.btnB, R.id.btnC, R.id.btnD, R.id.btnE, R.id.btnF},
                {R.id.btnG, R.id.btnH, R.id.btnI, R.id.btnJ, R.id.btnK, R.id.btnL},
                {R.id.btnM, R.id.btnN, R.id.btnO, R.id.btnP, R.id.btnQ, R.id.btnR},
                {R.id.btnS, R.id.btnT, R.id.btnU, R.id.btnV, R.id.btnW, R.id.btnX},
                {R.id.btnY, R.id.btnZ, R.id.btnSpace, R.id.btnSpace, R.id.btnDigits, R.id.btnDigits},
                {R.id.btnCancel, R.id.btnCancel, R.id.btnCancel, R.id.btnSend, R.id.btnSend, R.id.btnSend}
        };
        setArrayButtons(arrayButtons);
        updateControls();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onKeyboardTextChanged(final String pText) {
        // All view updates below go through the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String query;
                boolean noResults = false;
                message = (pText != null) ? pText : "";
                listItemsFound = new ArrayList<>();
                // shorten the query until something is found
                while (!UtilString.isEmpty(message)) {
                    // The query is uppercased in the default locale and, except for Polish,
                    // reduced to ASCII before it is searched.
                    query = message.toUpperCase(Locale.getDefault());
                    if (!isLangPoland) {
                        query = UtilString.toAscii(query);
                    }
                    listItemsFound = search(query);
                    if (listItemsFound.isEmpty()) {
                        message = removeLastChar(message);
                        noResults = true;
                    } else {
                        break;
                    }
                }
                // text keeps the shortened query that back and next reuse.
                text = message;
                btnSend.setVisibility(listItemsFound.isEmpty() ? View.INVISIBLE : View.VISIBLE);
                // The edit text is rewritten only when it differs, so a character that found
                // nothing disappears from the input.
                if (isKeyboardTypeSystem && !TextUtils.equals(etList.getText(), message)) {
                    setText(etList, message, true);
                }
                if (!listItemsFound.isEmpty()) {
                    updateEditText(message);
                    updateSearchIndex(listItemsFound.size());
                } else {
                    // With no results, the selection is reset, navigation and counter are hidden,
                    // and the result and the etList tag are cleared.
                    indexSearch = 0;
                    btnSearchBack.setVisibility(View.INVISIBLE);
                    btnSearchNext.setVisibility(View.INVISIBLE);
                    tvSearchIndex.setVisibility(View.INVISIBLE);
                    getSearchResultView().setText("");
                    etList.setTag(null);
                    showAllButtons();
                }

                // The toast appears whenever a character was dropped, even if a shorter query then
                // found items.
                if (noResults) {
                    toast(R.string.gl_no_results, false);
                }
            }
        });
    }

    private void showAllButtons() {
        // The system keyboard has no on-screen buttons to restore.
        if (isKeyboardTypeSystem) {
            return;
        }
        // show the buttons that fit the current keyboard mode
        if (isKeyboardModeLetters()) {
            goneDigits();
            showLetters(false, true);
            btnLetters.setVisibility(View.GONE);
            btnDigits.setVisibility(View.GONE);
            if (isLangPoland) {
                btnLettersNonAscii.setVisibility(View.VISIBLE);
            } else {
                btnDigits.setVisibility(View.VISIBLE);
            }
        } else if (isKeyboardModeLettersNonAscii()){
            goneDigits();
            showLetters(true, true);
            btnLetters.setVisibility(View.GONE);
            btnLettersNonAscii.setVisibility(View.GONE);
            btnDigits.setVisibility(View.VISIBLE);
        } else {
            goneLetters();
            showDigits(true);
            btnDigits.setVisibility(View.GONE);
            btnLetters.setVisibility(View.VISIBLE);
            btnLettersNonAscii.setVisibility(View.GONE);
        }
        btnSpace.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        btnSend.setText(getStringCustom(R.string.gl_ok));
    }

    @Override
    public void onUpdateCustomLang() {
        super.onUpdateCustomLang();
        setTextCustom(btnSearchBack, R.string.gl_back);
        setTextCustom(btnSearchNext, R.string.gl_next);
    }

    private void next(int itemsCount) {
        if (itemsCount == 0) {
            return;
        }
        if (indexSearch < itemsCount - 1) {
            indexSearch++;
        }
        updateEditText(text);
        updateSearchIndex(itemsCount);
    }

    /**
     *
     * @param obj                   tableRecord
     * @return  Returns an array of strings that are visible for the record.
     */
    public abstract String[] getCharsVisible(Object obj);

    /**
     * Gives an array of three strings for the currently selected record.
     * @return array of three strings: text shown, text used for highlighting, and text for speaker
     */
    public abstract String[] getTextAsciiAndForSpeaker();

    /**
     * True only for a string that equals one digit, "+", "*" or "#"; longer strings give false.
     */
    private static boolean isCharPhoneNumber(String c) {
        boolean result = c.equals("0");
        result = result || c.equals("1");
        result = result || c.equals("2");
        result = result || c.equals("3");
        result = result || c.equals("4");
        result = result || c.equals("5");
        result = result || c.equals("6");
        result = result || c.equals("7");
        result = result || c.equals("8");
        result = result || c.equals("9");
        result = result || c.equals("+");
        result = result || c.equals("*");
        result = result || c.equals("#");

        return result;
    }

    /**
     * Resets the search state for the given text. Subclasses return the items found.
     * @param text text to be found
     * @return list of the items found; null here
     */
    public List<?> search(String text) {
        // onKeyboardTextChanged calls isEmpty on the returned list, so an override must call this
        // method and return a list, not this null.
        this.text = text;
        indexSearch = 0;
        btnSearchBack.setVisibility(android.view.View.INVISIBLE);
        btnSearchNext.setVisibility(View.INVISIBLE);
        tvSearchIndex.setVisibility(View.INVISIBLE);
        return null;
    }

    /**
     * The query is looked up in msgAscii, but the span is set on msg at the same positions, so
     * both must line up character for character. For example, msg "ŁUKASZ" and msgAscii "LUKASZ"
     * with query "UKA" make positions 1 to 4 of msg black. The etList tag then stores the message.
     */
    private void setEditTextColor(String msg, String msgAscii) {
        TextView tvResult;
        int index, indexEnd;
        SpannableStringBuilder ssb;
        String msgSearch;

        tvResult = getSearchResultView();
        tvResult.setTextColor(Color.GRAY);
        ssb = new SpannableStringBuilder(msg);
        msgSearch = message.toUpperCase(Locale.getDefault());

        if (!isLangPoland) {
            msgSearch = UtilString.toAscii(msgSearch);
        }
        index = msgAscii.indexOf(msgSearch);
        indexEnd = index + msgSearch.length();
        // Skips the highlight when the query is absent (index -1), runs past the shown text, or is
        // empty.
        if ((index >= 0) && (indexEnd <= ssb.length()) && !TextUtils.isEmpty(msgSearch)) {
            ssb.setSpan(fcs, index, indexEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tvResult.setText(ssb);
        etList.setTag(message);
    }

    @Override
    public void switchModeLetters(boolean turnSpace) {
        // turnSpace is forced to false whatever the caller passes.
        super.switchModeLetters(false);
    }

    @Override
    public void updateColorsEditText(View v) {
        super.updateColorsEditText(v);
        // After the base class recolours etList, the transparent text and the moved background are
        // applied again, but only when the overlay exists.
        if (tvSearchResult != null) {
            updateSearchInputAppearance(etList);
        }
    }

    private void updateEditText(String text) {
        String recipientsMessage, recipientsMessageAscii, sSpeak;
        // Back shows only when not at the first item, and next only when not at the last.
        btnSearchBack.setVisibility(indexSearch > 0 ? View.VISIBLE : View.INVISIBLE);
        btnSearchNext.setVisibility(indexSearch < listItemsFound.size() - 1 ? View.VISIBLE : View.INVISIBLE);
        String[] keysForMessageAndSpeaker = getTextAsciiAndForSpeaker();
        recipientsMessage = keysForMessageAndSpeaker[0];
        recipientsMessageAscii = keysForMessageAndSpeaker[1];
        sSpeak = keysForMessageAndSpeaker[2];
        setEditTextColor(recipientsMessage, recipientsMessageAscii);
        talkDelayed(sSpeak, false, 500);
    }

    private void updateSearchIndex(int itemsCount) {
        // The counter shows only for more than one item and is one-based; index 2 of 5 reads
        // "3/5".
        tvSearchIndex.setVisibility(itemsCount > 1 ? View.VISIBLE : View.INVISIBLE);
        tvSearchIndex.setText((indexSearch + 1) + "/" + itemsCount);
    }

    private void updateSearchInputAppearance(EditText editText) {
        Drawable editTextBackground = editText.getBackground();
        // The background moves to the overlay's FrameLayout parent so it stays visible behind the
        // overlay; with no background the parent keeps its own.
        if (editTextBackground != null) {
            editText.setBackground(null);
            ((View) tvSearchResult.getParent()).setBackground(editTextBackground);
        }
        editText.setTextColor(Color.TRANSPARENT);
        editText.setHighlightColor(Color.TRANSPARENT);
    }
}
