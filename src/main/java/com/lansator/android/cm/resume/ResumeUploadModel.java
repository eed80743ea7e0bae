/*
 * Holds the chosen document's URI, display name and size, and turns that document into an upload
 * request. addDocument stores the URI and reads the name and size at once from the content
 * resolver. upload reads the stored token, refreshes it if it has expired and saves it. It then
 * checks the file extension, base64-encodes the file content and posts a JSON body with the
 * interview id taken from shared preferences. Failures thrown inside the flatMap steps, such as a
 * bad name or an unreadable file, reach the subscriber as onError.
 */
package com.lansator.android.cm.resume;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Base64;

import com.google.gson.JsonObject;
import com.lansator.android.cm.CandidateMobile;
import com.lansator.android.cm.api.ApiUtils;
import com.lansator.android.cm.beans.Token;
import com.lansator.android.cm.utils.BaseUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import rx.Observable;
import rx.functions.Func1;

public class ResumeUploadModel implements ResumeUpload.Model {
    private String displayName;
    private Uri uri;
    private Integer fileSize;
    /**
     * The app's private preferences supply the interview id and the access token when upload runs.
     */
    private SharedPreferences prefs = CandidateMobile.getContext().getSharedPreferences("cmPrefsFile", Context.MODE_PRIVATE);

    ResumeUploadModel() {
    }

    @Override
    public void addDocument(Uri docUri) {
        uri = docUri;
        // Metadata is read right away so that the presenter's size check and the view's file name
        // are ready.
        dumpMetaData();
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public void removeDocument() {
        uri = null;
        // Set to 0 rather than null so that the presenter's size comparison can still unbox it.
        fileSize = 0;
        displayName = null;
    }

    @Override
    public Integer getFileSize() {
        return fileSize;
    }

    @Override
    public Observable<Void> upload() {
        // just evaluates getToken on the thread that calls upload, before any subscribeOn takes
        // effect.
        return Observable.just(BaseUtils.getToken()).flatMap(new Func1<Token, Observable<Token>>() {
            @Override
            public Observable<Token> call(Token token) {
                // An expired token is swapped using its refresh token; a valid one passes straight
                // through.
                if(token.isExpired())
                    return BaseUtils.toToken(ApiUtils.refresh().getAccessToken("mobile", "refresh_token", token.getRefreshToken()));
                else
                    return Observable.just(token);
            }
        }).flatMap(new Func1<Token, Observable<Void>>() {
            @Override
            public Observable<Void> call(Token tok) {
                // The upload reads the access token back from prefs, so the possibly refreshed
                // token must be stored first.
                BaseUtils.saveToken(tok);
                String file_name = displayName;
                // Splits on a literal dot. For example, "cv.final.pdf" gives three parts and the
                // extension "pdf". Both "cv" and "cv." give one part, because trailing empty
                // strings are dropped, so they are rejected.
                String[] file_type = file_name.split("\\.");
                String file_mime;
                int size = file_type.length;
                if (size <= 1) {
                    throw new RuntimeException("Invalid file");
                }
                // The match is case-sensitive, so "CV.PDF" falls to the default case and is
                // rejected.
                switch (file_type[file_type.length - 1]) {
                    case "doc":
                        // This is a data-URI prefix; the encoded content is appended right after
                        // it.
                        file_mime = "data:application/msword;base64,";
                        break;
                    case "pdf":
                        file_mime = "data:application/pdf;base64,";
                        break;
                    case "docx":
                        file_mime = "data:application/vnd.openxmlformats-officedocument.wordprocessingml.document;base64,";
                        break;
                    default:
                        throw new RuntimeException("Invalid file");
                }
                // The whole file is read into memory; null signals a read failure.
                String encodedString = fileToBase64String();
                if (encodedString == null) {
                    throw new RuntimeException("Invalid file");
                }

                String fileData = file_mime + encodedString;
                JsonObject upload = new JsonObject();
                upload.addProperty("data", fileData);
                upload.addProperty("file_name", file_name);

                JsonObject body = new JsonObject();
                // Defaults to 0 when no interview id is stored.
                body.addProperty("user_interview_id", prefs.getInt("user_interview_id", 0));
                body.add("upload", upload);
                return ApiUtils.uploadResume().uploadResume(prefs.getString("access_token", null), body);
            }
        });
    }

    private void dumpMetaData() {

        // try-with-resources closes the cursor and skips the close when the query returns null.
        try (Cursor cursor = CandidateMobile.getContext().getContentResolver().query(uri, null, null, null, null, null)) {

            // With no row, all three fields keep their earlier values.
            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));

                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (!cursor.isNull(sizeIndex)) {
                    // The size is parsed from its string form; a value above Integer.MAX_VALUE
                    // throws NumberFormatException.
                    fileSize = Integer.valueOf(cursor.getString(sizeIndex));
                } else {
                    // An unknown size counts as 0, so it passes the presenter's size limit.
                    fileSize = 0;
                }
            }
        }
    }

    /**
     * Copies the stream into memory in 8 KB chunks and returns it as Base64.DEFAULT text, which
     * breaks lines every 76 characters. It returns null if the file cannot be opened or read.
     */
    private String fileToBase64String() {
        InputStream is;
        try {
            is = CandidateMobile.getContext().getContentResolver().openInputStream(uri);
        } catch (FileNotFoundException f) {
            if (CandidateMobile.TTI_DEBUG)
                f.printStackTrace();
            return null;
        }
        // openInputStream may return null for some providers.
        if (is == null) return null;
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        try {
            while ((bytesRead = is.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
            }
        } catch (IOException ie) {
            if (CandidateMobile.TTI_DEBUG)
                ie.printStackTrace();
            return null;
        } finally {
            // Close failures are ignored, because the data has already been copied or null is
            // being returned.
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
        return Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
    }
}
