package com.renlano.words.dialogs;

import android.app.Dialog;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.renlano.words.Functions;
import com.renlano.words.HttpQuery;
import com.renlano.words.R;
import com.renlano.words.httprequests.AsyncDeleteWord;

//Диалог с описанием слова из базы слов
public class WordDescriptionDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final String title=getArguments().getString("title");
        String description=getArguments().getString("description");
        final String word=getArguments().getString("word");
        final Resources resources=getActivity().getResources();

        // The title and description come from the "title" and "description" arguments, and "word"
        // is kept for the delete request.
        CustomAlertDialogBuilder builder=new CustomAlertDialogBuilder(getActivity(), title, description);

        builder.setNeutralButton(resources.getString(R.string.delete_word_btn), new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The word is appended to the query URL-encoded and sent with the device ID, so the
                // server can tie the deletion to this device.
                AsyncDeleteWord asyncDeleteWord=new AsyncDeleteWord(getActivity());
                HttpQuery deleteWordQuery = new HttpQuery(asyncDeleteWord,false);
                deleteWordQuery.send("word_delete_request?id=" + Functions.getAndroidID(getActivity()) + "&word=" + Uri.encode(word));
            }
        });
        builder.setPositiveButton(resources.getString(R.string.close_btn), null);
        return builder.create();
    }
}
