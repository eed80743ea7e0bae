package com.lansator.android.cm.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Where a video answer is recorded, and whether there is room for it.
 */
public class OutputFile {

    /**
     * The answer's file is <filesDir>/<questionId>.mp4, the path the upload and the review read.
     * A file left from an earlier attempt is removed first.
     */
    public File create(Context context, int questionId) {
        File file = new File(context.getFilesDir(), questionId + ".mp4");
        if (file.exists()) {
            file.delete();
        }
        return file;
    }

    public static boolean checkExternalMedia() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Free space at path in MB.
     */
    public static long checkAvailableSpace(String path) {
        return new StatFs(path).getAvailableBytes() / (1024 * 1024);
    }
}
