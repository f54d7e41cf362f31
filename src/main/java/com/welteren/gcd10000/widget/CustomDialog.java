/*
 * Builds a title-less dialog around one inflated layout that has a title, an edit field and two
 * buttons. The Builder writes text into the layout's views and keeps each button's listener in
 * that button's tag. create() wires both buttons to read the tag when clicked, and without a
 * listener the button simply dismisses the dialog.
 */
package com.welteren.gcd10000.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.welteren.gcd10000.R;

/**
 * Small input dialog (layout dialog_title_group_layout): a title, an edit field holding the
 * message, and OK/cancel buttons whose listeners get the dialog.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context);
		// Has to come before setContentView, which create() calls later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static class Builder {
		private final Context context;
		private final View layout;

		public Builder(Context context) {
			this.context = context;
			// Inflated once per Builder; every setter and create() work on this same view tree.
			layout = LayoutInflater.from(context).inflate(R.layout.dialog_title_group_layout, null);
		}

		public void setTitle(String title) {
			((TextView) layout.findViewById(R.id.tv_title_name)).setText(title);
		}

		public void setMessage(String message) {
			EditText et = (EditText) layout.findViewById(R.id.et_channel_name);
			et.setText(message);
			// Puts the cursor after the last character so that typing continues the text.
			et.setSelection(et.getText().length());
		}

		/** A view of the dialog's layout, e.g. the edit field. */
		public View findById(int id) {
			return layout.findViewById(id);
		}

		public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			setButton(R.id.btn_ok, text, listener);
		}

		public void setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			setButton(R.id.btn_cancel, text, listener);
		}

		private void setButton(int id, String text, DialogInterface.OnClickListener listener) {
			Button button = (Button) layout.findViewById(id);
			button.setText(text);
			// Kept in the tag and read only on click, so a listener set after create() still takes
			// effect.
			button.setTag(listener);
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context);
			for (final int id : new int[] { R.id.btn_ok, R.id.btn_cancel }) {
				final View button = layout.findViewById(id);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) v.getTag();
						if (listener != null) {
							// Reports BUTTON_POSITIVE for OK and BUTTON_NEGATIVE for cancel. The
							// dialog stays open, so the listener must dismiss it itself.
							listener.onClick(dialog, id == R.id.btn_ok ? DialogInterface.BUTTON_POSITIVE
									: DialogInterface.BUTTON_NEGATIVE);
						} else {
							dialog.dismiss();
						}
					}
				});
			}
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
