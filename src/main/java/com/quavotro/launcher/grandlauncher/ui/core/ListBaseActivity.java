/*
 * Base screen that shows a list either one item at a time with Back/Next paging (horizontal mode)
 * or as a scrolling list (vertical mode). onCreate reads `mode` once to choose which include is
 * visible, and only in horizontal mode does it look up the paging views, buttons and text area.
 * Back and next move the inherited `index` within the inherited `count`, refresh the controls and
 * rebuild the 3x2 button grid used for focus and voice navigation. Subclasses supply behaviour
 * through the empty onClickButton* hooks.
 */
package com.quavotro.launcher.grandlauncher.ui.core;

import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.quavotro.launcher.grandlauncher.core.UtilContacts;
import com.quavotro.launcher.grandlauncher.oem.R;
import com.quavotro.lib.utils.android.UtilSystemAndroid;
import com.quavotro.lib.utils.core.UtilString;

import java.util.ArrayList;
import java.util.List;

public class ListBaseActivity extends SpeechBaseActivity {
	protected ListAdapter adapterListVertical;
	protected MyButton btnContact;
	protected Button btnBack, btnNext, btnCancel, btnCancelRow, btnReply, btnOptions;
	protected TableRow trButtonsBackNext, trCancel, trReplyRemove;
	protected EditText etList;
	protected TextView tvHeader, tvTitle, tvLabel, tvListCounter;
	private ListView lvList;
	private RelativeLayout includeListHorizontal, includeListVertical;

	public enum ModeList {HORIZONTAL, VERTICAL}

	/**
	 * Read only in onCreate, so it has to be set before that point; changing it later does not
	 * swap the visible layout.
	 */
	protected ModeList mode = ModeList.HORIZONTAL;

	/**
	 * Guarded by horizontal mode because these views are looked up only in that branch of
	 * onCreate.
	 */
	private void updateColorsList() {
		if (isModeListHorizontal()) {
			tvListCounter.setTextColor(pref.getColorWindowText());

			tvTitle.setTextColor(pref.getColorHeaderText());
			tvTitle.setBackgroundColor(pref.getColorHeaderBackground());

			tvLabel.setTextColor(pref.getColorHeaderText());
			tvLabel.setBackgroundColor(pref.getColorHeaderBackground());

			btnContact.setTextColor(pref.getColorTextButton());

			updateColorButton(btnContact);
			updateColorButton(btnReply);
			updateColorButton(btnOptions);
			updateColorButton(btnBack);
			updateColorButton(btnNext);
			updateColorButton(btnCancelRow);
			updateColorButton(btnCancel);
		}
	}

	/**
	 * The position line is written only when there is more than one item, using a 1-based number,
	 * e.g. index 2 of count 5 gives "label : 3". Weekday and day of month are added only when
	 * timeMillis is not today, and the time line is always added.
	 */
	public void appendDateTimeInfo(StringBuffer buff, int resIdInfoText) {
		if (count > 1) {
			int numMessage = index + 1;
			buff.append(getStringCustom(resIdInfoText));
			buff.append(" : ");
			buff.append(numMessage);
			buff.append("\n");
		}
		if (!DateUtils.isToday(timeMillis)) {
			buff.append(UtilString.getNameDayOfWeek(timeMillis) + "\n" + UtilString.getDayOfMonth(timeMillis, isCountryUsa));
			buff.append("\n");
		}
		buff.append(UtilString.formatDateTime(timeMillis, false, false, false, isCountryUsa, is24HourFormat, !is24HourFormat));
		buff.append("\n");
	}

	/**
	 * Stops at 0 rather than going negative. At the first item with voice UI running, focus moves
	 * to Next because the rebuilt grid then has Next in the Back cell.
	 */
	public void back() {
		if (index > 0)
			index--;
		updateControls();
		setArraysButtonsList(index != 0);

		if ((index == 0) && pref.isEnabledVoiceForUI() && this.isRecognizerRunning()) {
			setFocusable(R.id.btnNext, true, false);
			requestFocus(R.id.btnNext);
		}
	}

	@Override
	public int getFirstButton() {
		// Second row, right cell of the grid from setArraysButtonsList, which is always btnNext.
		return arrayButtons[1][1];
	}

	/**
	 * Builds the action word, then the name after a blank line on normal screens (one newline on
	 * small screens), then the human-readable phone number.
	 */
	public String getStringCallTo(boolean isMessage) {
		StringBuffer buff = new StringBuffer();
		if (isMessage)
			buff.append(getStringCustom(R.string.gl_send));
		else
			buff.append(getStringCustom(isMessage ? R.string.gl_message : R.string.gl_call1));
		String delim = !UtilSystemAndroid.isScreenSmall(this) ? "\n\n" : "\n";
		buff.append(" ").append(getStringFromTo(false, delim + name)).append("\n").append(UtilContacts.formatPhoneNumberHumanReadable(pref, phoneNumber));
		return buff.toString();
	}

	/**
	 * Must run after onCreate, since it searches inside the vertical include. Tapping a row makes
	 * it the current item and then runs the same handler as the Options button.
	 */
	public <T> void initAdapterListVertical(Class<T> tClass, ArrayList<T> alItems) {
		lvList = includeListVertical.findViewById(R.id.lvList);
		adapterListVertical = new ListAdapter<>(this, R.layout.layout_list_vertical_item, alItems);
		adapterListVertical.setListener(new ListAdapter.OnClickListener() {
			@Override
			public void onClick(int position) {
				ListBaseActivity.this.index = position;
				ListBaseActivity.this.onClickButtonOptions();
			}
		});
		lvList.setAdapter(adapterListVertical);
	}

	public boolean isModeListHorizontal() {
		return mode == ModeList.HORIZONTAL;
	}

	/**
	 * An expired trial shows the dialog and leaves the index unchanged. Otherwise the index is
	 * clamped to the last item, e.g. count 3 at index 2 stays 2.
	 */
	public void next(long listItemsCount) {
		if (isTrialExpired()) {
			showDialogTrial(this, true);
			return;
		}
		if (index < listItemsCount - 1)
			index++;
		updateControls();
		setArraysButtonsList(true);
		if (pref.isEnabledVoiceForUI() && this.isRecognizerRunning()) {
			setFocusable(R.id.btnNext, true, false);
			requestFocus(R.id.btnNext);
		}
	}

	@Override
	public boolean onButtonClick(Button btn) {
		// Lets the superclass see the click first, then dispatches by view id; it always reports
		// the click as handled.
		super.onButtonClick(btn);
		int id = btn.getId();
		if (id == R.id.btnContact) {
			onClickButtonContact();
		} else if (id == R.id.btnBack) {
			back();
		} else if (id == R.id.btnNext) {
			next(count);
		} else if (id == R.id.btnCancel) {
			// The Cancel button doubles as Delete: its current label decides whether it deletes or
			// closes the screen.
			if (btn.getText().equals(getStringCustom(R.string.gl_delete)))
				onClickButtonDelete();
			else
				finish();
		} else if (id == R.id.btnCancelRow) {
			finish();
		} else if (id == R.id.btnReply) {
			onClickButtonReply();
		} else if (id == R.id.btnOptions) {
			onClickButtonOptions();
		}
		return true;
	}

	/**
	 * Empty hooks for subclasses to override.
	 */
	public void onClickButtonContact() {
	}

	public void onClickButtonDelete() {
	}

	public void onClickButtonOptions() {
	}

	public void onClickButtonReply() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_list);
		includeListHorizontal = findViewById(R.id.includeListHorizontal);
		includeListVertical = findViewById(R.id.includeListVertical);
		tvHeader = findViewById(R.id.tvHeader);
		if (mode == ModeList.VERTICAL) {
			includeListHorizontal.setVisibility(View.GONE);
			includeListVertical.setVisibility(View.VISIBLE);
		} else if (mode == ModeList.HORIZONTAL) {
			includeListVertical.setVisibility(View.GONE);
			includeListHorizontal.setVisibility(View.VISIBLE);
			trReplyRemove = findViewById(R.id.trReplyRemove);
			trButtonsBackNext = findViewById(R.id.trButtonsBackNext);
			trCancel = findViewById(R.id.trCancel);
			tvListCounter = findViewById(R.id.tvListCounter);
			tvTitle = findViewById(R.id.tvTitle);
			tvLabel = findViewById(R.id.tvLabel);
			etList = findViewById(R.id.etList);
			etList.setBackground(createShape(R.dimen.radius_textview, R.dimen.stroke_width_button, pref.getColorEditTextEdge(), pref.getColorEditTextBackground()));
			int h = etList.getLineHeight();
			// text area takes a third of the screen height
			int count = (screenHeightPx / 3) / h;
			etList.setLines(count);
			etList.setMaxLines(count);
			// With no key listener the text area only displays text and cannot be edited.
			etList.setKeyListener(null);
			btnContact = findViewById(R.id.btnContact);
			btnBack = findViewById(R.id.btnBack);
			btnNext = findViewById(R.id.btnNext);
			btnCancel = findViewById(R.id.btnCancel);
			btnReply = findViewById(R.id.btnReply);
			btnCancelRow = findViewById(R.id.btnCancelRow);
			btnOptions = findViewById(R.id.btnOptions);
			setOnClickListener(btnContact);
			setOnClickListener(btnBack);
			setOnClickListener(btnNext);
			setOnClickListener(btnCancel);
			setOnClickListener(btnReply);
			setOnClickListener(btnCancelRow);
			if (isShowOptions)
				setOnClickListener(btnOptions);
		}
		// Posted so it runs after the whole onCreate chain, including subclass code that follows
		// super.onCreate, has finished.
		handler.post(new Runnable() {
			@Override
			public void run() {
				updateControls();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Grid includes Back unless at the first item.
		setArraysButtonsList(index != 0);
		updateColorsList();
	}

	@Override
	public void onSpeechServiceConnected() {
		super.onSpeechServiceConnected();
		// Lets voice navigation reach Back once speech is available.
		if (pref.isEnabledVoiceForUI())
			setFocusable(R.id.btnBack, true, false);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onUpdateCustomLang() {
		// Reapplies the custom-language labels to every paging-mode button.
		setTextCustom(btnBack, R.string.gl_back);
		setTextCustom(btnNext, R.string.gl_next);
		setTextCustom(btnCancel, R.string.gl_cancel);
		setTextCustom(btnReply, R.string.gl_reply);
		setTextCustom(btnCancelRow, R.string.gl_cancel);
		setTextCustom(btnOptions, R.string.gl_options);
	}

	/**
	 * Three rows of two cells: Contact fills the first row, Back/Next the second and
	 * Cancel/Options the third. When Back is absent, both cells of the second row point to Next,
	 * e.g. false gives {btnNext, btnNext}.
	 */
	public void setArraysButtonsList(boolean isBackAndNextPresent) {
		int btn = isBackAndNextPresent ? R.id.btnBack : R.id.btnNext;
		int[][] buttons =
				new int[][]{
						{
								R.id.btnContact, R.id.btnContact
						}
						,
						{
								btn, R.id.btnNext
						}
						,
						{
								R.id.btnCancelRow, R.id.btnOptions
						}
				}
				;
		setArrayButtons(buttons);
	}

	public void setImage(int res) {
		// Tints the icon only when custom colors include an icon color; otherwise it uses the
		// plain top drawable.
		if (pref.isExistsCustomColors() && pref.hasColorForIconButton())
			setButtonImage(btnContact, res, getColorForIconButton());
		else
			btnContact.setTopDrawable(res);
	}

	/**
	 * Needs initAdapterListVertical to have created the adapter first.
	 */
	public void setListViewVertical(@SuppressWarnings("rawtypes") ArrayList alItems) {
		adapterListVertical.setItems(alItems);
	}

	public void setTextViewUnread() {
		tvLabel.setBackgroundColor(pref.getColorNotificationBackground());
		tvLabel.setTextColor(pref.getColorNotificationText());
		// The shape background replaces the flat color set two lines above, keeping the
		// notification color while adding the rounded edge.
		tvLabel.setBackground(createShape(R.dimen.radius_textview, R.dimen.stroke_width_button, pref.getColorNotificationEdge(), pref.getColorNotificationBackground()));
	}

	/**
	 * Stores the size in `count`, which next() and appendDateTimeInfo later read. For size 3 at
	 * index 0 the row is shown, Back is invisible but still holds its space, Next is visible and
	 * the counter reads "1/3". A size below 2 hides the whole row, and 0 also hides the counter.
	 */
	public void updateBackNext(long listSize) {
		count = listSize;
		TableRow tr = trButtonsBackNext;
		if (listSize < 2) {
			tr.setVisibility(View.GONE);
		} else {
			tr.setVisibility(View.VISIBLE);
			boolean isBack = index != 0 && listSize > 0;
			boolean isNext = index < listSize - 1 && listSize > 0;
			btnBack.setVisibility(isBack ? View.VISIBLE : View.INVISIBLE);
			btnNext.setVisibility(isNext ? View.VISIBLE : View.INVISIBLE);
		}
		if (listSize == 0) {
			tvListCounter.setVisibility(View.GONE);
		} else {
			String counter = String.valueOf(index + 1) + "/" + listSize;
			tvListCounter.setText(counter);
			tvListCounter.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void updateControls() {
		super.updateControls();

		// With Options shown, Cancel gets a half-button right margin so the two buttons share the
		// row.
		if (isShowOptions) {
			setMarginLeftRight(btnCancelRow, 0, getPixelsFromRes(R.dimen.margin_button_half));
			btnOptions.setVisibility(View.VISIBLE);
			btnOptions.postInvalidate();
		} else {
			btnOptions.setVisibility(View.GONE);
		}
	}

	/**
	 * A null list counts as empty.
	 */
	public void updateBackNext(List<?> list) {
		updateBackNext(list != null ? list.size() : 0);
	}
}
