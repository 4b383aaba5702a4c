/*
 * A Dialog whose content is the shared progress layout, set by the createDialog factory.
 */
package com.valsalix.gcldth.widget;

import android.app.Dialog;
import android.content.Context;

import com.drararex.cot.R;

/**
 * The progress dialog shown while a request runs.
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context) {
        super(context);
    }

    /**
     * Use this rather than the constructor, which leaves the dialog without content. The caller
     * still shows and dismisses the dialog.
     */
    public static CustomProgressDialog createDialog(Context context) {
        CustomProgressDialog dialog = new CustomProgressDialog(context);
        dialog.setContentView(R.layout.cg_common_progress_dialog_view);
        return dialog;
    }
}
