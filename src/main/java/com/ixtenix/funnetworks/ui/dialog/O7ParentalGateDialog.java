package com.ixtenix.funnetworks.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.ixtenix.funnetworks.R;

public class O7ParentalGateDialog extends O7Dialog{

    private O7ParentalGateDialogView view;

    public O7ParentalGateDialog(Context context) {
        super((O7ParentalGateDialogView)View.inflate(context, R.layout.o7_dialog_parental_gate, null));
        view = (O7ParentalGateDialogView)dialogView.getDialogView();
        // Unlike the base dialog, touching outside cancels this one.
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        // init runs on each show that opens the dialog, so a gate dismissed before can be answered
        // again. A close listener set before then overrides the default, which dismisses.
        if (!isShowing())
            init();
        super.show();
    }

    public void init() {
        if (view.getOnCloseButtonListener() == null) {
            view.setOnCloseButtonListener(new O7ParentalGateDialogView.OnCloseButtonListener() {

                @Override
                public void onCloseButton(Dialog dialog) {
                    dialog.dismiss();
                }
            });
        }
        view.init(this);
    }
}
