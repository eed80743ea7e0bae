package com.lansator.android.cm.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.lansator.android.cm.CandidateMobile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Video length and the upload parts of a recorded answer.
 */
public class FileSplit {

    /**
     * Length in ms, 0 when the file cannot be read.
     */
    public static long getVideoLength(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (Exception e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing to release
            }
        }
    }

    /**
     * Writes file NAME (e.g. "12.mp4") in parts of sizeKB KB into the question folder
     * getDir("12"), part i of n named NAME + ".part" + i + "of" + n, and returns n. A file that
     * fits in one part is not split and 0 is returned, so it is sent whole. The original is kept.
     */
    public static int splitFile(File file, int sizeKB) throws IOException {
        long partSize = sizeKB * 1024L;
        int parts = (int) ((file.length() + partSize - 1) / partSize);
        if (parts < 2) {
            return 0;
        }
        String name = file.getName();
        File dir = CandidateMobile.getContext().getDir(name.substring(0, name.indexOf('.')), Context.MODE_PRIVATE);

        InputStream in = new FileInputStream(file);
        try {
            byte[] buf = new byte[(int) partSize];
            for (int i = 1; i <= parts; i++) {
                int len = 0;
                int read;
                while (len < buf.length && (read = in.read(buf, len, buf.length - len)) != -1) {
                    len += read;
                }
                OutputStream out = new FileOutputStream(new File(dir, name + ".part" + i + "of" + parts));
                try {
                    out.write(buf, 0, len);
                } finally {
                    out.close();
                }
            }
        } finally {
            in.close();
        }
        return parts;
    }
}
