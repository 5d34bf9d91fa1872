/*
 * URL content kinds; the name is sent as the url_type form field.
 */
package jp.veltaria.api.def;

/**
 * URLコンテンツの種別。
 */
public enum URLType {

    LINK

}
