package com.galtenor.kxqp.photo_selector.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.galtenor.kxqp.photo_selector.bitmap.CustomImageUtil;
import com.galtenor.kxqp.photo_selector.model.ImageInfo;
import com.galtenor.kxqp.photo_selector.model.PhotoFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * State of one picking session, shared by the picker screen and CustomImageUtil: the folders
 * found, the pictures chosen, and the file the camera writes to.
 */
public class ImageSelectorManager {
    private static ImageSelectorManager instance;

    private final ArrayList<ImageInfo> selectedImages = new ArrayList<>();
    private List<PhotoFolder> folders = new ArrayList<>();
    private File cameraFile;

    private ImageSelectorManager() {
    }

    public static synchronized ImageSelectorManager getInstance() {
        if (instance == null) {
            instance = new ImageSelectorManager();
        }
        return instance;
    }

    public synchronized void reset() {
        selectedImages.clear();
        folders = new ArrayList<>();
        cameraFile = null;
    }

    public List<PhotoFolder> getFolders() {
        return folders;
    }

    public void setFolders(List<PhotoFolder> folders) {
        this.folders = folders != null ? folders : new ArrayList<PhotoFolder>();
    }

    /**
     * Puts the picture at the given place of the selection.
     *
     * @param replace true to replace the picture there, false to insert before it
     */
    public synchronized void selectImage(int index, ImageInfo item, boolean replace) {
        index = Math.max(0, Math.min(index, selectedImages.size()));
        if (replace && index < selectedImages.size()) {
            selectedImages.set(index, item);
        } else {
            selectedImages.add(index, item);
        }
    }

    public synchronized ArrayList<ImageInfo> getSelectedImages() {
        return new ArrayList<>(selectedImages);
    }

    public File getCameraFile() {
        return cameraFile;
    }

    /**
     * Starts the camera app to take a picture into a new file of the cache folder; the result
     * comes back to the activity with the given request code.
     */
    public void openCamera(Activity activity, int requestCode) {
        cameraFile = new File(CustomImageUtil.getCachePath(activity), "camera_" + System.currentTimeMillis() + ".jpg");
        try {
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", cameraFile);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            Log.e("ImageSelectorManager", "openCamera: " + e.getMessage());
        }
    }

    /**
     * Tells the media scanner about a new picture so that other galleries show it.
     */
    public static void notifyGallery(Context context, File file) {
        if (file == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        context.sendBroadcast(intent);
    }
}
