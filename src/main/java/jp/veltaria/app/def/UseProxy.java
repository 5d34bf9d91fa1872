package jp.veltaria.app.def;

/**
 * プロキシの使い方。
 */
public enum UseProxy {

    /** プロキシを使わない */
    NO_PROXY,

    /** システムの設定を使う */
    DEFAULT,

    /** 指定したプロキシを使う */
    SPECIFIC

}
