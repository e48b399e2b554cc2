package com.brivetia.textanimation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.brivetia.R;

/**
 * Builder for a single-choice list of five font-size names; the caller must still call create() or
 * show() on it.
 */
public class FontSizeDialog extends AlertDialog.Builder {

    /***
     * Constructor
     * 
     * @param context  the context from where this dialog is called
     * @param current_index  the current selected index to be showed
     * @param listener  the click event listener of this dialog
     */
    public FontSizeDialog(Context context, int current_index, DialogInterface.OnClickListener listener) {
        super(context);

        Resources res = context.getResources();

        CharSequence[] font_size_names = new CharSequence[] {
            context.getString(R.string.font_size_very_small), 
            context.getString(R.string.font_size_small), 
            context.getString(R.string.font_size_normal), 
            context.getString(R.string.font_size_large), 
            context.getString(R.string.font_size_very_large) };

        setTitle(res.getString(R.string.select_font_size));
        // The caller's index is the checked row; -1 checks none, and the listener gets the tapped
        // position 0 to 4.
        setSingleChoiceItems(font_size_names, current_index, listener);
    }

}
