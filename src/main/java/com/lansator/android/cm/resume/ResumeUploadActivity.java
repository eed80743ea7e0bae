/*
 * Screen where the user picks one resume document and sends it. onCreate wires the toolbar and
 * views, then reuses the presenter kept across a configuration change, or creates one with a
 * main-thread scheduler. Layout click handlers forward to the presenter, and the system document
 * picker returns its choice through onActivityResult under request code 42. The presenter redraws
 * the screen through update, which sets the file row, the loading dialog and any error alert. It
 * calls uploadFinished to move on to OverviewActivity. The upload is cancelled only when the
 * activity is really finishing.
 */
package com.lansator.android.cm.resume;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lansator.android.cm.R;
import com.lansator.android.cm.interview.OverviewActivity;
import com.lansator.android.cm.view.LoadingDialog;
import com.lansator.android.cm.view.OnContactUsSelectedListener;

import rx.android.schedulers.AndroidSchedulers;

public class ResumeUploadActivity extends AppCompatActivity implements ResumeUpload.View {
    private AlertDialog alert;
    private TextView fileNameTextView;
    private LinearLayout fileLayout;
    private LoadingDialog loadingDialog;
    private Button submitResumeButton;
    private ResumeUpload.Presenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.resume_upload_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_left);
        toolbar.setNavigationContentDescription(R.string.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        fileNameTextView = findViewById(R.id.fileNameTextView);
        fileLayout = findViewById(R.id.fileLayout);
        // The file row stays hidden until update reports a display name.
        fileLayout.setVisibility(View.INVISIBLE);

        submitResumeButton = findViewById(R.id.submitResumeButton);

        attachPresenter();
    }

    @Override
    protected void onDestroy() {
        // The presenter can outlive this instance, so it must drop its reference here or it would
        // keep calling into a destroyed activity.
        presenter.detachView();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dialogs belong to this activity's window, so they are closed here. When a new instance
        // attaches, the presenter sends its state again, which shows the loading dialog or the
        // alert once more.
        if (alert != null) {
            alert.dismiss();
        }

        if (loadingDialog != null) {
            loadingDialog.hideDialog();
        }

        // On a configuration change the activity is not finishing, so the upload keeps running in
        // the retained presenter and reports to the next instance.
        if (isFinishing()) {
            presenter.stop();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the presenter to the next instance, which picks it up in attachPresenter.
        return presenter;
    }

    private void attachPresenter() {
        // This is null on a fresh start, so a new presenter and model are built.
        presenter = (ResumeUpload.Presenter) getLastCustomNonConfigurationInstance();
        if (presenter == null) {
            presenter = new ResumeUploadPresenter(new ResumeUploadModel(), AndroidSchedulers.mainThread());
        }
        presenter.attachView(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // 42 matches the request code used in browseDoc; cancelled picks and other requests are
        // ignored.
        if (requestCode == 42 && resultCode == Activity.RESULT_OK) {
            if (resultData != null) {
                presenter.addDocument(resultData.getData());
            }
        }
    }

    //Declared in layout
    public void showSupport(View v) {
        new OnContactUsSelectedListener(this).onClick(v);
    }

    //Declared in layout
    public void skipUpload(View v) {
        // Skipping leads to the same screen as a successful upload, and finish removes this screen
        // from the back stack.
        startActivity(new Intent(this, OverviewActivity.class));
        finish();
    }

    //Declared in layout
    public void clearDoc(View v) {
        presenter.removeDocument();
    }

    //Declared in layout
    public void browseDoc(View v) {
        // The wildcard type is narrowed by EXTRA_MIME_TYPES to PDF, DOCX and DOC, which are the
        // extensions the model accepts.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/pdf", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", "application/msword"});
        startActivityForResult(intent, 42);
    }

    //Declared in layout
    public void uploadResume(View v) {
        presenter.uploadDocument();
    }

    @Override
    public void uploadFinished() {
        startActivity(new Intent(this, OverviewActivity.class));
        finish();
    }

    @Override
    public void update(boolean uploading, String displayName, int error) {
        // A null name means no document is chosen, so submitting is disabled.
        if (displayName != null) {
            fileNameTextView.setText(displayName);
            fileNameTextView.setContentDescription(getResources().getString(R.string.selected)+": "+displayName);
            fileLayout.setVisibility(View.VISIBLE);
            submitResumeButton.setEnabled(true);
        } else {
            fileLayout.setVisibility(View.INVISIBLE);
            submitResumeButton.setEnabled(false);
        }

        if (uploading) {
            // Each update made while uploading shows a fresh dialog, and only the latest one is
            // kept for later hiding.
            loadingDialog = new LoadingDialog();
            loadingDialog.showDialog(this);
        } else if (loadingDialog != null) {
            loadingDialog.hideDialog();
        }

        // error is a string resource id, and 0 means no error.
        if (error > 0) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(error)
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            alert.dismiss();
                        }
                    });

            // Retry is offered only for network and upload failures. A too-large file would fail
            // the same size check again, so its alert has only OK.
            if (error == R.string.wifi_error_header
                    || error == R.string.resume_upload_failed) {

                alertDialog.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        presenter.uploadDocument();
                    }
                });
            }

            // Kept in a field so that the OK button and onPause can dismiss it.
            alert = alertDialog.create();
            alert.show();
        }
    }
}
