/*
 * Shows a non-cancelable, untitled dialog with an animated indicator, and hides it again.
 * hideDialog needs showDialog to have run first, since both fields are set only there.
 */
package com.lansator.android.cm.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

import com.lansator.android.cm.R;
import com.wang.avi.AVLoadingIndicatorView;

public class LoadingDialog {

    private Dialog dialog;
    private AVLoadingIndicatorView ani;

    public void showDialog(Activity activity){
        dialog = new Dialog(activity, R.style.Loading_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.loading_dialog);

        ani = (AVLoadingIndicatorView) dialog.findViewById(R.id.loading_animation);
        dialog.show();
        ani.show();
    }
    public void hideDialog(){
        // Calling this a second time dismisses the same dialog again.
        ani.hide();
        dialog.dismiss();
    }
}
