/*
 * Shows a control's instructions in a single-line text view that cuts long text with an ellipsis.
 * showError swaps in the error message and the error color, and hideError brings back the
 * instructions and their color.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Instructions;

public class TextViewInstructionsPresenter implements InstructionsPresenter {

	private Instructions instructions;
	private TextView textView;

	public TextViewInstructionsPresenter(Context context, Instructions instructions) {
		this.instructions = instructions;

		textView = new TextView(context);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.topMargin = instructions.getMargin();
		textView.setLayoutParams(layoutParams);
		textView.setLines(1);
		textView.setSingleLine(true);
		textView.setMaxLines(1);
		textView.setEllipsize(TextUtils.TruncateAt.END);
		// The font size is scaled by the config's horizontal scale and set in pixels, dropping any
		// fraction; size 14 at scale 1.5 gives 21 px.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (instructions.getFontSize() * SnappiiApplication.getConfig().getScaleX()));
	}

	public View getView() {
		return textView;
	}

	@Override
	public void showError() {
		// Without an error message, the instructions text is shown instead, but in the error
		// color.
		String message = instructions.getErrorMessage() != null
            ? instructions.getErrorMessage() : instructions.getInstructionsMessage();
		setTextAndColor(message, instructions.getErrorMessageFontColor());
	}

	@Override
	public void hideError() {
		showInstructions();
	}

	private void setTextAndColor(String message, int color) {
		if (message != null) {
			textView.setText(message);
			textView.setTextColor(color);
			textView.setVisibility(View.VISIBLE);
		} else {
			// A null message hides the text as INVISIBLE, so it keeps its space and the layout
			// does not shift.
			textView.setVisibility(View.INVISIBLE);
		}		
	}
	
  private void showInstructions() {
	  setTextAndColor(instructions.getInstructionsMessage(), instructions.getInstructionsFontColor());
	}

}
