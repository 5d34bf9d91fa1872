package jp.veltaria.bridge.def;

/**
 * スケジュール種別。
 */
public enum ScheduleType {

    /**
     * Regular interval schedule.
     */
    REGULAR,

    /**
     * Specified date time schedule.
     */
    SPECIFIED

}
