/*
 * Builds an AlertDialog around a custom layout with a title, a message, up to three buttons and an
 * optional animated loader. Each constructor sets title and message before inflating the layout,
 * which fills or hides the two text views. The set*Button methods label a button and store its
 * listener; create then hides each button that was never set, applies cancelability and hooks up
 * the loader start. Every button click goes through this object's onClick, which runs the stored
 * listener if there is one and then dismisses the dialog, so create must run before any button is
 * clicked.
 */
package com.renlano.words.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renlano.words.R;

public class CustomAlertDialogBuilder implements View.OnClickListener {

	private View v;
	private AlertDialog.Builder builder;
	private Button yes;
	private Button no;
	private Button cancel;
	private View.OnClickListener yesListener;
	private View.OnClickListener noListener;
	private View.OnClickListener cancelListener;
	private String mMessage;
	private String mTitle;
	private AnimationDrawable loaderAnimation;
	/**
	 * Applied to the dialog only in create; the dialog stays non-cancelable unless
	 * setCancelable(true) is called first.
	 */
	private boolean cancelable = false;
	private Activity mActivity;
	private Dialog mDialog;

    /**
     * Title and message resource ids are resolved to strings before loadLayout, because loadLayout
     * reads both fields.
     */
    public CustomAlertDialogBuilder(Activity _activity, int _title, int _message) { 
		mActivity = _activity;
		mTitle = mActivity.getResources().getString(_title);
		mMessage = mActivity.getResources().getString(_message);
		loadLayout(R.layout.dialog_custom);
	}

	public CustomAlertDialogBuilder(Activity _activity, int _title, String _message) {
		mActivity = _activity;
		mTitle = mActivity.getResources().getString(_title);
		mMessage = _message;
		loadLayout(R.layout.dialog_custom);
	}

	public CustomAlertDialogBuilder(Activity _activity, String _title, int _message) {
		mActivity = _activity;
		mTitle = _title;
		mMessage = mActivity.getResources().getString(_message);
		loadLayout(R.layout.dialog_custom);
	}

	/**
	 * Works like the other String-title constructor but inflates the given layout, which must
	 * contain the title, message and button ids this class looks up.
	 */
	public CustomAlertDialogBuilder(Activity _activity, String _title, int _message, int loutId) {
		mActivity = _activity;
		mTitle = _title;
		mMessage = mActivity.getResources().getString(_message);
		loadLayout(loutId);
	}

	public CustomAlertDialogBuilder(Activity _activity, String _title, String _message) {
		mActivity = _activity;
		mTitle = _title;
		mMessage = _message;
		loadLayout(R.layout.dialog_custom);
	}
	
	
	/**
	 * Only replaces the field; the message view was already filled from mMessage when the
	 * constructor ran loadLayout.
	 */
	public void setMessage(String msg){
		mMessage = msg;
	}
	
	private void loadLayout(int layout){
		builder = new AlertDialog.Builder(mActivity);
		v = mActivity.getLayoutInflater().inflate(layout, null);
		builder.setView(v);

		TextView titleTextView = (TextView) v.findViewById(R.id.title);
		TextView messageTextView = (TextView) v.findViewById(R.id.message);
		
		// A null title or message hides its view instead of showing empty text; this is how
		// HelpDialog gets a dialog with no title.
		if(mTitle == null){
			titleTextView.setVisibility(View.GONE);
		}
		else{
			titleTextView.setText(mTitle);
		}
		
		if(mMessage == null) {
			messageTextView.setVisibility(View.GONE);
		} else {
			messageTextView.setText(mMessage);
		}
		
		
	}

	/**
	 * Labels the yes button and routes its click through onClick, which dismisses the dialog
	 * afterwards; a null listener just closes it.
	 */
	public void setPositiveButton(String _title, android.view.View.OnClickListener _listener) {
		yes = (Button) v.findViewById(R.id.bYes);
		yes.setOnClickListener(this);
		yes.setText(_title);
		yesListener = _listener;
	}

	public void setPositiveButton(int _resID, android.view.View.OnClickListener _listener) {
		yes = (Button) v.findViewById(R.id.bYes);
		yes.setOnClickListener(this);
		yes.setText(mActivity.getResources().getString(_resID));
		yesListener = _listener;
	}

	public void setNegativeButton(String _title, android.view.View.OnClickListener _listener) {
		no = (Button) v.findViewById(R.id.no);
		no.setOnClickListener(this);
		no.setText(_title);
		noListener = _listener;

	}

	public void setNegativeButton(int _resID, android.view.View.OnClickListener _listener) {
		no = (Button) v.findViewById(R.id.no);
		no.setOnClickListener(this);
		no.setText(mActivity.getResources().getString(_resID));
		noListener = _listener;

	}

	public void setNeutralButton(String _title, android.view.View.OnClickListener _listener) {
		cancel = (Button) v.findViewById(R.id.bCancel);
		cancel.setOnClickListener(this);
		cancel.setText(_title);
		cancelListener = _listener;
	}

	public void setNeutralButton(int _resID, android.view.View.OnClickListener _listener) {
		cancel = (Button) v.findViewById(R.id.bCancel);
		cancel.setOnClickListener(this);
		cancel.setText(mActivity.getResources().getString(_resID));
		cancelListener = _listener;
	}
	
	public void setCancelable(boolean _c){
		cancelable = _c;
	}
	
	/**
	 * Goes straight to the builder, so it takes effect only if called before create.
	 */
	public void setOnCancelListener(DialogInterface.OnCancelListener c){
		builder.setOnCancelListener(c);
	}
	
	/**
	 * Must be called before create for the animation to run, because create installs the
	 * start-on-show hook only when loaderAnimation is set.
	 */
	public void showLoader(boolean show){
		ImageView loaderImageView = (ImageView) v.findViewById(R.id.loader_image_view);
		if(show){
			loaderImageView.setVisibility(View.VISIBLE);
			try {
				loaderImageView.setBackgroundResource(R.drawable.loader);
				loaderAnimation = (AnimationDrawable) loaderImageView.getBackground();

			} catch (OutOfMemoryError e) {
				// do nothing
			} catch (Exception e) {
				// Any other failure clears the animation so create skips the start hook; an
				// OutOfMemoryError leaves loaderAnimation as it was.
				loaderAnimation = null;
			}
		
		} else {
			loaderImageView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) { 
		switch (v.getId()) {
		case R.id.bCancel:
			if(cancelListener != null){
				cancelListener.onClick(v);
			}
			break;
		case R.id.bYes:
			if(yesListener != null){
				yesListener.onClick(v);
			}
			break;
		case R.id.no:
			if(noListener != null){
				noListener.onClick(v);
			}
			break;
		}

		// Dismisses after a click on any of the three buttons, whether or not a listener ran;
		// mDialog is assigned only by create.
		mDialog.dismiss();
	}

	public Dialog create() {

		// Buttons that were never configured are looked up here only to hide them.
		if (yes == null) {
			yes = (Button) v.findViewById(R.id.bYes);
			yes.setVisibility(View.GONE);
		}

		if (no == null) {
			no = (Button) v.findViewById(R.id.no);
			no.setVisibility(View.GONE);
		}

		if (cancel == null) {
			cancel = (Button) v.findViewById(R.id.bCancel);
			cancel.setVisibility(View.GONE);
		}
		
		mDialog = builder.create();
		mDialog.setCancelable(this.cancelable);
		
		((AlertDialog) mDialog).setView(v, 0, 0, 0, 0);
		
		// If loader shown, start animation when dialog shows;
		if(loaderAnimation != null){
			
			mDialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					loaderAnimation.start();
					
					// Make height of the loader icon to be half of the images width.		
					ImageView loaderImageView = (ImageView) v.findViewById(R.id.loader_image_view);
					
					// The width is known only once the dialog is laid out on show, so the height
					// is set here to half of it; for example, 200px wide gives 100px high.
					loaderImageView.getLayoutParams().height = (loaderImageView.getWidth() / 2); 
					loaderImageView.requestLayout();
					
				}
			});
			
		}
		
		return mDialog;
	}

}
