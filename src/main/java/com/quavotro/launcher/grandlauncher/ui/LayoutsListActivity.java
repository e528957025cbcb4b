/*
 * Lets the user pick a button layout for one page of the launcher menu and stores it in
 * preferences as a visibility flag for each of that page's eight slots (0 to 7). onCreate reads
 * the page index, slot position and value from the intent, builds three parallel lists of layout
 * ids, labels and icons with loadList, and shows the entry at the current index through
 * updateControls. Back and next move through the entries and speak the new label. Pressing the
 * contact button maps the index to a layout id, and setButtonLayout rewrites the page's slot
 * visibility around the chosen position; the activity then finishes with RESULT_OK.
 */
package com.quavotro.launcher.grandlauncher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TableRow;

import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.launcher.grandlauncher.ui.core.ListBaseActivity;
import com.quavotro.lib.utils.android.UtilSystemAndroid;

import java.util.ArrayList;

public class LayoutsListActivity extends ListBaseActivity {
    /**
     * These are stored ids, not list positions. On page 0 the list starts with 1x1, so index
     * equals id (index 3 gives LAYOUT_ID_1x4 = 3). On other pages 1x1 is left out, so index is id
     * minus one (index 3 gives LAYOUT_ID_2x1 = 4). LAYOUT_ID_NONE is also the default read for a
     * slot with no stored id.
     */
    public static final int LAYOUT_ID_NONE = -1;
    public static final int LAYOUT_ID_1x1 = 0;
    public static final int LAYOUT_ID_1x2 = 1;
    public static final int LAYOUT_ID_1x3 = 2;
    public static final int LAYOUT_ID_1x4 = 3;
    public static final int LAYOUT_ID_2x1 = 4;
    public static final int LAYOUT_ID_2x2 = 5;
    public static final int LAYOUT_ID_2x3 = 6;
    public static final int LAYOUT_ID_2x4 = 7;

    /**
     * loadList fills these lists in the same order, so one index selects the id, the text on the
     * contact button and the drawable shown as the image.
     */
    private final ArrayList<Integer> listIds = new ArrayList<>();
    private final ArrayList<String> listLabels = new ArrayList<>();
    private final ArrayList<Integer> listIcons = new ArrayList<>();
    /**
     * Set on the first matching talk-done event in onSpeakerTalkDone, so the label is spoken there
     * only once.
     */
    private boolean wasFirstCall;

    private void applyFromIntent(Intent intent) {
    }

    @Override
    public void back() {
        super.back();

        talkLabel(false);
    }

    @Override
    public boolean loadList() {
        // Clearing first makes a repeated call rebuild the lists instead of appending duplicates.
        // The adds below must keep the same order in all three lists, or ids, labels and icons
        // would no longer line up.
        listIds.clear();
        listLabels.clear();
        listIcons.clear();

        // The 1x1 entry is offered only on page 0, giving eight entries there and seven on any
        // other page.
        if (indexPage == 0) {
            listIds.add(LAYOUT_ID_1x1);
            listLabels.add("1x1");

            listIcons.add(R.drawable.layout1x1);
        }

        listIds.add(LAYOUT_ID_1x2);
        listIds.add(LAYOUT_ID_1x3);
        listIds.add(LAYOUT_ID_1x4);
        listIds.add(LAYOUT_ID_2x1);
        listIds.add(LAYOUT_ID_2x2);
        listIds.add(LAYOUT_ID_2x3);
        listIds.add(LAYOUT_ID_2x4);
        listLabels.add("1x2");
        listLabels.add("1x3");
        listLabels.add("1x4");
        listLabels.add("2x1");
        listLabels.add("2x2");
        listLabels.add("2x3");
        listLabels.add("2x4");
        listIcons.add(R.drawable.layout1x2);
        listIcons.add(R.drawable.layout1x3);
        listIcons.add(R.drawable.layout1x4);
        listIcons.add(R.drawable.layout2x1);
        listIcons.add(R.drawable.layout2x2);
        listIcons.add(R.drawable.layout2x3);
        listIcons.add(R.drawable.layout2x4);

        count = list.size();

        return true;
    }

    @Override
    public void next(long multiple) {
        super.next(multiple);

        talkLabel(false);
    }

    @Override
    public void onClickButtonContact() {
        super.onClickButtonContact();

        // index is a list position, so getMenuLayout translates it into a layout id; the constants
        // explain why the two differ between pages.
        final int layoutId = getMenuLayout(index);

        setButtonLayout(layoutId);

        // The layout is already written to preferences by setButtonLayout; the result code is set
        // before finish so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize
        TableRow trReplyRemove = findViewById(R.id.trReplyRemove);
        // The reply-remove row, title, label and options button are hidden because this picker
        // does not use them.
        trReplyRemove.setVisibility(View.GONE);
        tvHeader.setText(getStringCustom(R.string.gl_layouts));
        tvTitle.setVisibility(View.GONE);
        tvLabel.setVisibility(View.GONE);
        btnOptions.setVisibility(View.GONE);

        // The intent is read before loadList, because loadList checks indexPage to decide whether
        // the 1x1 entry is included.
        loadFromIntent(getIntent());
        loadList();

        // Load
        applyFromIntent(getIntent());

        // Update
        updateControls();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        loadFromIntent(intent);
        applyFromIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        connectToGrandPhoneAndGrandSms();

        super.onResume();
    }

    @Override
    public void onSpeakerTalkDone(String tag) {
        super.onSpeakerTalkDone(tag);

        // The tag of a finished utterance is compared with the decimal string of the hash of
        // prefixWindow plus the header text. Only the first match speaks the current label, with
        // true passed for cancel; wasFirstCall blocks every later match.
        if (!wasFirstCall && tag.equals(String.valueOf((prefixWindow + tvHeader.getText().toString()).hashCode()))) {
            wasFirstCall = true;

            talkLabel(true);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // updateControls is posted to the handler instead of being called directly, so it runs in
        // a later message after onStart has returned.
        handler.post(new Runnable() {
            @Override
            public void run() {
                updateControls();
            }
        });
    }

    @Override
    public void updateControls() {
        // index must be a valid position in the lists built by loadList, otherwise get throws
        // IndexOutOfBoundsException. Label and icon share the index because the lists are
        // parallel.
        btnContact.setText(listLabels.get(index));
        setImage(listIcons.get(index));

        updateBackNext(listLabels);
    }

    private int getMenuButtonLayoutId(int indexPage, int index) {
        // Reads the layout id stored for one slot of a page, with LAYOUT_ID_NONE as the default
        // value.
        final String key = pref.getKeyMenuButtonLayoutId(indexPage, index);
        final int layoutId = pref.getInt(key, LAYOUT_ID_NONE);

        return layoutId;
    }

    private int getMenuLayout(int index) {
        int layoutId;

        // On page 0, index 0 yields LAYOUT_ID_1x1; on page 1 the same index yields LAYOUT_ID_1x2
        // because the 1x1 entry is absent.
        layoutId = listIds.get(index);

        return layoutId;
    }

    private void hideAllButtons() {
        // Covers all eight slots of the current page. Slots whose stored value marks a back button
        // become visible and every other slot is hidden, so on page 0 all eight end up hidden.
        for (int i = 0; i <= 7; i++) {
            if (isBtnMenuBack(indexPage, i)) {
                pref.setMenuButtonVisibility(indexPage, i, true);
            } else {
                pref.setMenuButtonVisibility(indexPage, i, false);
            }
        }
    }

    private boolean isBtnMenuBack(int indexPage, int index) {
        // Page 0 never counts as having a back button. The stored value is compared with the
        // resource name of R.id.btnPrev, which the Back function stores.
        if (indexPage > 0) {
            String btnBackKey = UtilSystemAndroid.getResourceName(this, R.id.btnPrev);
            String value = pref.getMenuValue(indexPage, index, "");

            if (value.equals(btnBackKey)) {
                return true;
            }
        }

        return false;
    }

    private void loadFromIntent(Intent intent) {
        // A null intent leaves indexPage, position and valueLayout unchanged. Missing extras set
        // indexPage to 0 and position to -1, while an empty or missing value keeps the previous
        // valueLayout.
        if (intent != null) {
            indexPage = intent.getIntExtra("com.quavotro.intent.extra.index_page", 0);
            position = intent.getIntExtra("com.quavotro.intent.extra.position", -1);

            final String valueLayout = intent.getStringExtra("com.quavotro.intent.extra.value");

            if (!TextUtils.isEmpty(valueLayout)) {
                this.valueLayout = valueLayout;
            }
        }
    }

    private void removeButtonsLayouts(int indexPage, int layoutId) {
        // Removes only the layout-id keys of slots 0 to 7 whose stored value equals layoutId and
        // leaves the other slots alone. A missing key reads as LAYOUT_ID_NONE, so it matches only
        // when layoutId is LAYOUT_ID_NONE.
        for (int i = 0; i <= 7; i++) {
            final String key = pref.getKeyMenuButtonLayoutId(indexPage, i);
            int layoutIdTemp = pref.getInt(key, LAYOUT_ID_NONE);

            if (layoutIdTemp == layoutId) {
                pref.remove(key);
            }
        }
    }

    private void resetButtonsLayouts(boolean visible) {
        // The resource name of R.id.btnRemoved marks a removed button. A slot holding it has its
        // menu value deleted, and every slot is then set to the given visibility, so all eight end
        // with the same flag.
        final String valueHide = UtilSystemAndroid.getResourceName(this, R.id.btnRemoved);

        for (int i = 0; i <= 7; i++) {
            final String menuValue = pref.getMenuValue(indexPage, i, "");

            if (menuValue.equals(valueHide)) {
                pref.removeMenuValue(indexPage, i);
            }

            pref.setMenuButtonVisibility(indexPage, i, visible);
        }
    }

    private void setButtonLayout(int layoutId) {
        // Only stored layout ids equal to LAYOUT_ID_2x4 are cleared for this page, whatever
        // layoutId was chosen.
        removeButtonsLayouts(indexPage, LAYOUT_ID_2x4);

        // Sets all eight slots to false; hideAllButtons then shows a back button again, so the
        // branches below start from every other slot hidden.
        resetButtonsLayouts(false);

        hideAllButtons();

        // The chosen slot is shown before the switch, and most branches only add its partner
        // slots. 1x1 rewrites every slot, and NONE hides every slot again.
        pref.setMenuButtonVisibility(indexPage, position, true);

        switch (layoutId) {
            case LayoutsListActivity.LAYOUT_ID_1x1:
                // Rewrites all eight slots so that only position stays visible, which also hides a
                // back button that hideAllButtons had shown. Example: position 3 leaves slot 3
                // visible and slots 0 to 2 and 4 to 7 hidden.
                for (int i = 0; i <= 7; i++) {
                    pref.setMenuButtonVisibility(indexPage, i, i == position);
                }
                break;

            case LayoutsListActivity.LAYOUT_ID_1x2:
                // Adds one slot: positions 0 and 4 add slot 2, 1 and 5 add 3, 2 and 6 add 4, and 3
                // and 7 add 5. For example, position 4 ends with slots 2 and 4 visible. A position
                // outside 0 to 7 matches no case here, so only the steps before the switch apply.
                switch (position) {
                    case 0:
                    case 4:
                        pref.setMenuButtonVisibility(indexPage, 2, true);
                        break;

                    case 1:
                    case 5:
                        pref.setMenuButtonVisibility(indexPage, 3, true);
                        break;

                    case 2:
                    case 6:
                        pref.setMenuButtonVisibility(indexPage, 4, true);
                        break;

                    case 3:
                    case 7:
                        pref.setMenuButtonVisibility(indexPage, 5, true);
                        break;
                }
                break;

            case LayoutsListActivity.LAYOUT_ID_1x3:
                // Even positions use slots 0, 2 and 4, and odd positions use 1, 3 and 5, adding
                // the two that differ from position. Positions 6 and 7 add 2 and 4 or 3 and 5, so
                // position 6 ends with slots 2, 4 and 6 visible.
                switch (position) {
                    case 0:
                        pref.setMenuButtonVisibility(indexPage, 2, true);
                        pref.setMenuButtonVisibility(indexPage, 4, true);
                        break;
                    case 2:
                        pref.setMenuButtonVisibility(indexPage, 0, true);
                        pref.setMenuButtonVisibility(indexPage, 4, true);
                        break;
                    case 4:
                        pref.setMenuButtonVisibility(indexPage, 0, true);
                        pref.setMenuButtonVisibility(indexPage, 2, true);
                        break;
                    case 6:
                        pref.setMenuButtonVisibility(indexPage, 2, true);
                        pref.setMenuButtonVisibility(indexPage, 4, true);
                        break;

                    case 1:
                        pref.setMenuButtonVisibility(indexPage, 3, true);
                        pref.setMenuButtonVisibility(indexPage, 5, true);
                        break;
                    case 3:
                        pref.setMenuButtonVisibility(indexPage, 1, true);
                        pref.setMenuButtonVisibility(indexPage, 5, true);
                        break;
                    case 5:
                        pref.setMenuButtonVisibility(indexPage, 1, true);
                        pref.setMenuButtonVisibility(indexPage, 3, true);
                        break;
                    case 7:
                        pref.setMenuButtonVisibility(indexPage, 3, true);
                        pref.setMenuButtonVisibility(indexPage, 5, true);
                        break;
                }
                break;

            case LayoutsListActivity.LAYOUT_ID_1x4:
                // Even positions end with all of 0, 2, 4 and 6 visible, and odd positions with all
                // of 1, 3, 5 and 7. Each case adds the three slots of its group other than
                // position.
                switch (position) {
                    case 0:
                        pref.setMenuButtonVisibility(indexPage, 2, true);
                        pref.setMenuButtonVisibility(indexPage, 4, true);
                        pref.setMenuButtonVisibility(indexPage, 6, true);
                        break;
                    case 2:
                        pref.setMenuButtonVisibility(indexPage, 0, true);
                        pref.setMenuButtonVisibility(indexPage, 4, true);
                        pref.setMenuButtonVisibility(indexPage, 6, true);
                        break;
                    case 4:
                        pref.setMenuButtonVisibility(indexPage, 0, true);
                        pref.setMenuButtonVisibility(indexPage, 2, true);
                        pref.setMenuButtonVisibility(indexPage, 6, true);
                        break;
                    case 6:
                        pref.setMenuButtonVisibility(indexPage, 0, true);
                        pref.setMenuButtonVisibility(indexPage, 2, true);
                        pref.setMenuButtonVisibility(indexPage, 4, true);
                        break;

                    case 1:
                        pref.setMenuButtonVisibility(indexPage, 3, true);
                        pref.setMenuButtonVisibility(indexPage, 5, true);
                        pref.setMenuButtonVisibility(indexPage, 7, true);
                        break;
                    case 3:
                        pref.setMenuButtonVisibility(indexPage, 1, true);
                        pref.setMenuButtonVisibility(indexPage, 5, true);
                        pref.setMenuButtonVisibility(indexPage, 7, true);
                        break;
                    case 5:
                        pref.setMenuButtonVisibility(indexPage, 1, true);
                        pref.setMenuButtonVisibility(indexPage, 3, true);
                        pref.setMenuButtonVisibility(indexPage, 7, true);
                        break;
                    case 7:
                        pref.setMenuButtonVisibility(indexPage, 1, true);
                        pref.setMenuButtonVisibility(indexPage, 3, true);
                        pref.setMenuButtonVisibility(indexPage, 5, true);
                        break;
                }
                break;

            case LayoutsListActivity.LAYOUT_ID_2x1:
                // Pairs each slot with the one that differs only in the lowest bit (0 with 1, 2
                // with 3, 4 with 5, 6 with 7), so position 5 adds slot 4.
                switch (position) {
                    case 0:
                        pref.setMenuButtonVisibility(indexPage, 1, true);
                        break;
                    case 1:
                        pref.setMenuButtonVisibility(indexPage, 0, true);
                        break;
                    case 2:
                        pref.setMenuButtonVisibility(indexPage, 3, true);
                        break;
                    case 3:
                        pref.setMenuButtonVisibility(indexPage, 2, true);
                        break;
                    case 4:
                        pref.setMenuButtonVisibility(indexPage, 5, true);
                        break;
                    case 5:
                        pref.setMenuButtonVisibility(indexPage, 4, true);
                        break;
                    case 6:
                        pref.setMenuButtonVisibility(indexPage, 7, true);
                        break;
                    case 7:
                        pref.setMenuButtonVisibility(indexPage, 6, true);
                        break;
                }
                break;

            case LayoutsListActivity.LAYOUT_ID_2x2:
                // Positions 0 to 3 show slots 0 to 3. Positions 4 and 5 show 4 and 5 together with
                // 2 and 3. Positions 6 and 7 show 6 and 7 together with 4 and 5; for example,
                // position 6 ends with slots 4 to 7 visible.
                switch (position) {
                    case 0:
                        pref.setMenuButtonVisibility(indexPage, 1, true);
                        pref.setMenuButtonVisibility(indexPage, 2, true);
                        pref.setMenuButtonVisibility(indexPage, 3, true);
                        break;
                    case 1:
                        pref.setMenuButtonVisibility(indexPage, 0, true);
                        pref.setMenuButtonVisibility(indexPage, 2, true);
                        pref.setMenuButtonVisibility(indexPage, 3, true);
                        break;
                    case 2:
                        pref.setMenuButtonVisibility(indexPage, 0, true);
                        pref.setMenuButtonVisibility(indexPage, 1, true);
                        pref.setMenuButtonVisibility(indexPage, 3, true);
                        break;
                    case 3:
                        pref.setMenuButtonVisibility(indexPage, 0, true);
                        pref.setMenuButtonVisibility(indexPage, 1, true);
                        pref.setMenuButtonVisibility(indexPage, 2, true);
                        break;

                    case 4:
                        pref.setMenuButtonVisibility(indexPage, 5, true);
                        pref.setMenuButtonVisibility(indexPage, 2, true);
                        pref.setMenuButtonVisibility(indexPage, 3, true);
                        break;
                    case 5:
                        pref.setMenuButtonVisibility(indexPage, 4, true);
                        pref.setMenuButtonVisibility(indexPage, 2, true);
                        pref.setMenuButtonVisibility(indexPage, 3, true);
                        break;
                    case 6:
                        pref.setMenuButtonVisibility(indexPage, 7, true);
                        pref.setMenuButtonVisibility(indexPage, 4, true);
                        pref.setMenuButtonVisibility(indexPage, 5, true);
                        break;
                    case 7:
                        pref.setMenuButtonVisibility(indexPage, 6, true);
                        pref.setMenuButtonVisibility(indexPage, 4, true);
                        pref.setMenuButtonVisibility(indexPage, 5, true);
                        break;
                }
                break;

            case LayoutsListActivity.LAYOUT_ID_2x3:
                // Positions 0 to 5 show all of slots 0 to 5. Positions 6 and 7 show slots 2 to 5
                // plus the other of 6 and 7, so position 7 ends with slots 2 to 7 visible.
                switch (position) {
                    case 0:
                        pref.setMenuButtonVisibility(indexPage, 1, true);
                        pref.setMenuButtonVisibility(indexPage, 2, true);
                        pref.setMenuButtonVisibility(indexPage, 3, true);
                        pref.setMenuButtonVisibility(indexPage, 4, true);
                        pref.setMenuButtonVisibility(indexPage, 5, true);
                        break;
                    case 1:
                        pref.setMenuButtonVisibility(indexPage, 0, true);
                        pref.setMenuButtonVisibility(indexPage, 2, true);
                        pref.setMenuButtonVisibility(indexPage, 3, true);
                        pref.setMenuButtonVisibility(indexPage, 4, true);
                        pref.setMenuButtonVisibility(indexPage, 5, true);
                        break;
                    case 2:
                        pref.setMenuButtonVisibility(indexPage, 0, true);
                        pref.setMenuButtonVisibility(indexPage, 1, true);
                        pref.setMenuButtonVisibility(indexPage, 3, true);
                        pref.setMenuButtonVisibility(indexPage, 4, true);
                        pref.setMenuButtonVisibility(indexPage, 5, true);
                        break;
                    case 3:
                        pref.setMenuButtonVisibility(indexPage, 0, true);
                        pref.setMenuButtonVisibility(indexPage, 1, true);
                        pref.setMenuButtonVisibility(indexPage, 2, true);
                        pref.setMenuButtonVisibility(indexPage, 4, true);
                        pref.setMenuButtonVisibility(indexPage, 5, true);
                        break;
                    case 4:
                        pref.setMenuButtonVisibility(indexPage, 0, true);
                        pref.setMenuButtonVisibility(indexPage, 1, true);
                        pref.setMenuButtonVisibility(indexPage, 2, true);
                        pref.setMenuButtonVisibility(indexPage, 3, true);
                        pref.setMenuButtonVisibility(indexPage, 5, true);
                        break;
                    case 5:
                        pref.setMenuButtonVisibility(indexPage, 0, true);
                        pref.setMenuButtonVisibility(indexPage, 1, true);
                        pref.setMenuButtonVisibility(indexPage, 2, true);
                        pref.setMenuButtonVisibility(indexPage, 3, true);
                        pref.setMenuButtonVisibility(indexPage, 4, true);
                        break;

                    case 6:
                        pref.setMenuButtonVisibility(indexPage, 2, true);
                        pref.setMenuButtonVisibility(indexPage, 3, true);
                        pref.setMenuButtonVisibility(indexPage, 4, true);
                        pref.setMenuButtonVisibility(indexPage, 5, true);
                        pref.setMenuButtonVisibility(indexPage, 7, true);
                        break;
                    case 7:
                        pref.setMenuButtonVisibility(indexPage, 2, true);
                        pref.setMenuButtonVisibility(indexPage, 3, true);
                        pref.setMenuButtonVisibility(indexPage, 4, true);
                        pref.setMenuButtonVisibility(indexPage, 5, true);
                        pref.setMenuButtonVisibility(indexPage, 6, true);
                        break;
                }
                break;

            case LayoutsListActivity.LAYOUT_ID_2x4:
                // All eight slots are shown regardless of position.
                pref.setMenuButtonVisibility(indexPage, 0, true);
                pref.setMenuButtonVisibility(indexPage, 1, true);
                pref.setMenuButtonVisibility(indexPage, 2, true);
                pref.setMenuButtonVisibility(indexPage, 3, true);
                pref.setMenuButtonVisibility(indexPage, 4, true);
                pref.setMenuButtonVisibility(indexPage, 5, true);
                pref.setMenuButtonVisibility(indexPage, 6, true);
                pref.setMenuButtonVisibility(indexPage, 7, true);
                break;

            case LayoutsListActivity.LAYOUT_ID_NONE:
                // Hides every slot again, including position and any back button shown above.
                resetButtonsLayouts(false);
                break;
        }
    }

    private void talkLabel(boolean cancel) {
        // Speaks whatever text the contact button currently shows and passes cancel through to
        // talk.
        final String label = btnContact.getText().toString();

        talk(label, cancel);
    }
}
