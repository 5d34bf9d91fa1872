/*
 * Screens are objects whose fxml names the layout resource; the two built-in screens are anonymous
 * subclasses, so other subclasses can define further screens.
 */
package jp.veltaria.app.def;

/**
 * 画面遷移定義の基底。
 */
public abstract class BaseScene {

    /** 起動画面 */
    public static final BaseScene SPLASH = new BaseScene() {
        @Override
        public String fxml() {
            return "/fxml/Splash.fxml";
        }
    };

    /** ログイン画面 */
    public static final BaseScene LOGIN = new BaseScene() {
        @Override
        public String fxml() {
            return "/fxml/Login.fxml";
        }
    };

    /**
     * 画面のFXML。
     * @return リソースのパス
     */
    public abstract String fxml();

}
