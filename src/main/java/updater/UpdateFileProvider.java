package updater;

import androidx.core.content.FileProvider;

/**
 * 安装包交给系统安装器用的 FileProvider（authority: 包名.updatefileprovider）；
 * 单独一个类，清单里才能和应用自己的 FileProvider 并存
 */
public class UpdateFileProvider extends FileProvider {
}
