package com.quavotro.grandsms.mms;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.quavotro.lib.utils.core.UtilFile;

import java.io.InputStream;
import java.io.Serializable;

/**
 * One image part of an MMS. The image bytes are read from the MMS provider on loadData and may be
 * dropped again with setData(null).
 */
public class MmsAttachment implements Serializable {
    private final long id;
    private final long partId;
    private final long time;
    private final int index;
    private final String contentType;
    private byte[] data;

    /**
     * @param id     id of the MMS message
     * @param partId id of the part in content://mms/part
     * @param time   time of the message in milliseconds
     * @param index  position of the image among the images of the message
     */
    public MmsAttachment(long id, long partId, long time, int index, String contentType) {
        this.id = id;
        this.partId = partId;
        this.time = time;
        this.index = index;
        this.contentType = contentType;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * File extension with its dot, from the content type, e.g. ".jpg" for image/jpeg.
     */
    public String getFileExtension() {
        return "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
    }

    /**
     * Id of the MMS message this image belongs to.
     */
    public long getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public long getTime() {
        return time;
    }

    public boolean isDataLoaded() {
        return data != null;
    }

    /**
     * Reads the image bytes unless they are already loaded. Data stays null when the part cannot be
     * read.
     */
    public void loadData(Context context) {
        if (data != null) {
            return;
        }
        Uri uri = ContentUris.withAppendedId(MmsUtil.URI_PART, partId);
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input != null) {
                data = UtilFile.readFromInputStream(input);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
