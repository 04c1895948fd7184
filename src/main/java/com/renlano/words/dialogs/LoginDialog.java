/*
 * Collects a nick and stores it in the shared preferences under "nick". It then replaces the
 * container's screen with the fragment class given to setClassName, on the back stack and with
 * slide animations. setClassName must be called before the button is tapped.
 */
package com.renlano.words.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.EditText;

import com.renlano.words.R;
import com.renlano.words.activities.GeneralActivity;

/**
 * Asks for the player's nick before an online screen; an empty nick is refused. Once the nick is
 * stored, the screen named by setClassName is opened.
 */
public class LoginDialog extends DialogFragment implements View.OnClickListener {
    private String className;
    private EditText nick_edit;

    public void setClassName(String className) {
        this.className = className;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_login, null);
        nick_edit = (EditText) v.findViewById(R.id.login_nick);
        // Only the yes button is wired here; otherwise the dialog closes through the platform's
        // cancel.
        v.findViewById(R.id.bYes).setOnClickListener(this);
        return new AlertDialog.Builder(getActivity()).setView(v).create();
    }

    @Override
    public void onClick(View view) {
        // The nick is trimmed, so a nick of only spaces counts as empty and is refused with an
        // error on the field.
        String nick = nick_edit.getText().toString().trim();
        if (nick.equals("")) {
            nick_edit.setError(getString(R.string.nick_empty));
            return;
        }
        GeneralActivity.preferences.edit().putString("nick", nick).apply();

        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
        fragmentTransaction.replace(R.id.fragment_container, Fragment.instantiate(getActivity(), className));
        // Back then returns to the screen that was shown before the online one.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        dismiss();
    }
}
