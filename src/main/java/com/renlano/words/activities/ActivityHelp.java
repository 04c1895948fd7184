package com.renlano.words.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.renlano.words.R;
import com.renlano.words.Theming;

/**
 * The rules of the game, on the background chosen in the settings.
 */
public class ActivityHelp extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView to apply to this
        // window.
        Theming.setThemeFromPreferences(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Shares the menu's background bitmap instead of decoding it again.
        findViewById(R.id.help_layout).setBackground(GeneralActivity.context.findViewById(R.id.general_layout)
                .getBackground().getConstantState().newDrawable(getResources()));
        Theming.setTextViewStyle(new TextView[]{(TextView) findViewById(R.id.help_text)}, this);
    }
}
