/*
 * Defines screen scenes; each constant overrides fxml to give its layout resource path, while the
 * base returns an empty string.
 */
package jp.veltaria.bridge.def;

import jp.veltaria.app.def.BaseScene;

/**
 * 画面遷移定義。
 */
public class AppScene extends BaseScene {

    /** マッピング一覧 */
    public static final AppScene MAPPING_LIST = new AppScene() {
        @Override
        public String fxml() {
            return "/fxml/MappingList.fxml";
        }
    };

    public String fxml() {
        return "";
    }

}
