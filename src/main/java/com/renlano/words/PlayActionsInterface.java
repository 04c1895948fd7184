/*
 * Callbacks a game screen gives GamePlay: the views it fills with letter buttons, typed text and
 * the word grid, plus notices for GUI refresh, load completion, guessed words and the win.
 */
package com.renlano.words;

import android.content.Context;
import android.widget.GridView;
import android.widget.TextView;

public interface PlayActionsInterface {

    float getScale();

    void setWidths(Integer width);

    Context getContext();

    LibPredicateLayout getButtonsContainer();

    void setEnabledButtons(Boolean enabled);

    TextView getWordTextInput();

    TextView getWordInfoText();

    void updateGUI(GamePlay game);

    GridView getWordsContainer();

    void win(Word word);

    void guessed(String title);

    void setHelpEnable();

    void loadWord();

    void loaded();

}
