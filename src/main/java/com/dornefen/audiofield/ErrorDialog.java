package com.dornefen.audiofield;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows an error text. Type 0 is a warning with a close button only; type 1 is an error whose
 * report button sends reportMsg by e-mail.
 */
public class ErrorDialog extends Dialog {

	public ErrorDialog(final Context context, String errorText, int errorType, final String reportMsg) {
		super(context, android.R.style.Theme_Holo_Dialog);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.error_dialog);

		TextView title = (TextView) findViewById(R.id.error_dialog_title);
		TextView text = (TextView) findViewById(R.id.error_dialog_text);
		Button closeButton = (Button) findViewById(R.id.error_dialog_close);
		Button reportButton = (Button) findViewById(R.id.error_dialog_report);

		text.setText(errorText);

		if (errorType == 1) {
			title.setText(R.string.error);
			reportButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent email = new Intent(Intent.ACTION_SEND);
					email.setType("message/rfc822");
					email.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name) + " " + context.getString(R.string.report));
					email.putExtra(Intent.EXTRA_TEXT, reportMsg);
					context.startActivity(Intent.createChooser(email, context.getString(R.string.report)));

					Toast.makeText(context, R.string.error_report_sent, Toast.LENGTH_SHORT).show();
					dismiss();
				}
			});
		} else {
			title.setText(R.string.warning);
			reportButton.setVisibility(View.GONE);
		}

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}
}
