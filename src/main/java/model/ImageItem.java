package model;

/**
 * LEPhotoView 中的一张图片：本地文件路径或网络地址
 */
public class ImageItem {
    public String path;
}
