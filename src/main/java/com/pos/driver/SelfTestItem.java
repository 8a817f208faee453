package com.pos.driver;

/**
 * Defines what components of device are self tested
 */
public enum SelfTestItem {
    /**
     * Public constant names; renaming one breaks callers and valueOf lookups.
     */
    TEST_UID,
    TEST_BUZZER,
    TEST_KEYPAD,
    TEST_LCD,
    TEST_ICC,
    TEST_MAGHEAD,
    TEST_LED,
    TEST_EXTFLASH,
    TEST_NFC,
    TEST_BLUETOOTH,
    TEST_TAMPER,
    TEST_SAMCARD,
    TEST_GPIO
}
