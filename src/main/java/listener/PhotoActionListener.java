/*
 * Single-method callback that receives the LEPhotoView about to open its menu.
 */
package listener;

import cn.valsavel.utils.view.photoview.LEPhotoView;

/**
 * LEPhotoView 弹出拍照/相册菜单前的回调
 */
public interface PhotoActionListener {
    void onPhotoMenuShow(LEPhotoView photoView);
}
