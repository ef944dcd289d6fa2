/*
 * Shows a title-less dialog from the custom_dialog layout with yes and no buttons and a PIN text
 * field. This class is the click listener for both buttons. The fields are public so callers can
 * reach the views, such as the PIN text.
 */
package io.npay.custom_view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import pk.npaylibrary.R;

public class CustomDialogClass extends Dialog implements android.view.View.OnClickListener
{

	public Context c;
	public Dialog d;
	public Button yes,no;
	public EditText pin;
	public CustomDialogClass(Context c) {
		super(c);
	    this.c = c;
	}

	@Override
	public void onClick(View v) 
	{
		// both buttons just close the dialog
		dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.custom_dialog);
	
	// The views are looked up only in onCreate, so yes, no and pin stay null until the dialog is
	// first created or shown.
	yes = findViewById(R.id.btn_yes);
	no = findViewById(R.id.btn_no);
	yes.setOnClickListener(this);
	no.setOnClickListener(this);
	pin=findViewById(R.id.pin_text);
	}
}
