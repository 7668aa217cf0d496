package com.galtenor.kxqp.photo_selector.model;

import java.util.ArrayList;

/**
 * A folder of pictures as the picker lists it: its name, its directory, the picture shown for it
 * and its pictures.
 */
public class PhotoFolder {
    public String name;
    public String path;
    public ImageInfo cover;
    public ArrayList<ImageInfo> images = new ArrayList<>();
}
