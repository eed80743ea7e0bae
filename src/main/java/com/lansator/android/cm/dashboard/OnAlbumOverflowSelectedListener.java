/*
 * Shows the navigation popup menu anchored to the clicked view and handles two of its items.
 * Support opens the contact-us flow. Sign-out logs the user out, starts the welcome screen and
 * finishes the current activity.
 */
package com.lansator.android.cm.dashboard;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.lansator.android.cm.R;
import com.lansator.android.cm.activity.WelcomeActivity;
import com.lansator.android.cm.utils.BaseUtils;
import com.lansator.android.cm.view.OnContactUsSelectedListener;

class OnAlbumOverflowSelectedListener implements View.OnClickListener {
    /**
     * For sign-out, this context must be an AppCompatActivity, because it is cast to one to call
     * finish.
     */
    private Context mContext;

    OnAlbumOverflowSelectedListener(Context context) {
        this.mContext = context;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popup = new PopupMenu(this.mContext, v);
        popup.inflate(R.menu.menu_navigation);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.support_menu:
                        new OnContactUsSelectedListener(mContext).onClick(item.getActionView());
                        return true;
                    case R.id.sign_out_menu:
                        BaseUtils.logOutUser(mContext);
                        // The welcome screen is started before the current activity finishes, so
                        // the user has somewhere to land.
                        mContext.startActivity(new Intent(mContext, WelcomeActivity.class));
                        ((AppCompatActivity)mContext).finish();

                        return true;
                }
                // Any other item returns false, leaving the click unhandled here.
                return false;
            }
        });
        popup.show();
    }
}
