/*
 * Content kinds; each name is sent verbatim in the content_type form field.
 */
package jp.veltaria.api.def;

/**
 * コンテンツ種別。
 */
public enum ContentType {

    SYNCPOINT,
    FOLDER,
    FILE,
    URL

}
