package jp.veltaria.api.util;

import java.io.File;
import java.text.Normalizer;

/**
 * ファイル名の処理。
 */
public class FileNameUtils {

    /**
     * Unicode正規化 (NFC) したファイル名を返す。
     * @param file ファイル
     * @return ファイル名
     */
    public static String getNormalizedName(File file) {
        return Normalizer.normalize(file.getName(), Normalizer.Form.NFC);
    }

    /**
     * 拡張子を置き換えた名前を返す。拡張子が無い時は付け加える。
     * @param name 名前 (パスを含んでもよい)
     * @param ext 新しい拡張子
     * @return 名前
     */
    public static String replaceFileExtension(String name, String ext) {
        int dot = name.lastIndexOf('.');
        String base = dot > name.lastIndexOf('/') + 1 ? name.substring(0, dot) : name;
        return base + "." + ext;
    }

}
