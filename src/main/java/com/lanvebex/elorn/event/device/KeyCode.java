/*
 * Names integer key codes as constants and offers static tests that classify a code by comparing
 * it with those constants. Each test takes a plain int, so any value not matched falls to the
 * default branch and yields false in the switch-based tests.
 */
package com.lanvebex.elorn.event.device;

/**
 * Code used to distinguish keys on keyboard. This implementation is based on a {@link KeyEvent#getKeyCode() code API},
 * which is not standard.
 * 
 */
public class KeyCode {

    public static final int KEY_ESCAPE = 27;

    public static final int KEY_ALT = 18;

    public static final int KEY_CTRL = 17;

    public static final int KEY_SHIFT = 16;

    public static final int KEY_ENTER = 13;

    public static final int KEY_SPACE = 32;

    public static final int KEY_TAB = 9;

    public static final int KEY_BACKSPACE = 8;

    public static final int KEY_DELETE = 46;

    /** Values from 37 to 40 are reserved for arrow keys (left, up, right, down) */
    public static final int KEY_ARROW_DOWN = 40;

    public static final int KEY_ARROW_UP = 38;

    public static final int KEY_ARROW_LEFT = 37;

    public static final int KEY_ARROW_RIGHT = 39;

    public static final int KEY_PAGE_DOWN = 34;

    public static final int KEY_PAGE_UP = 33;

    public static final int KEY_END = 35;

    public static final int KEY_INSERT = 45;

    public static final int KEY_HOME = 36;

    /**
     * Function keys F1 to F12 run consecutively from 112 to 123.
     */
    public static final int KEY_F1 = 112;

    public static final int KEY_F2 = 113;

    public static final int KEY_F3 = 114;

    public static final int KEY_F4 = 115;

    public static final int KEY_F5 = 116;

    public static final int KEY_F6 = 117;

    public static final int KEY_F7 = 118;

    public static final int KEY_F8 = 119;

    public static final int KEY_F9 = 120;

    public static final int KEY_F10 = 121;

    public static final int KEY_F11 = 122;

    public static final int KEY_F12 = 123;

    /** NumPad */
    public static final int KEY_KEYPAD_ADD = 107;

    public static final int KEY_KEYPAD_SUBTRACT = 109;

    public static final int KEY_KEYPAD_MULTIPLY = 106;

    public static final int KEY_KEYPAD_DIVIDE = 111;

    public static final int KEY_KEYPAD_DECIMAL = 110;

    /**
     * KEY_KEYPAD_CR shares the value 13 with KEY_ENTER, so a code of 13 cannot tell the two apart,
     * and one switch cannot list both as separate case labels.
     */
    public static final int KEY_KEYPAD_CR = 13;

    public static final int KEY_KEYPAD_0 = 96;

    public static final int KEY_KEYPAD_1 = 97;

    public static final int KEY_KEYPAD_2 = 98;

    public static final int KEY_KEYPAD_3 = 99;

    public static final int KEY_KEYPAD_4 = 100;

    public static final int KEY_KEYPAD_5 = 101;

    public static final int KEY_KEYPAD_6 = 102;

    public static final int KEY_KEYPAD_7 = 103;

    public static final int KEY_KEYPAD_8 = 104;

    public static final int KEY_KEYPAD_9 = 105;

    public static final int KEY_KEYPAD_EQUAL = 61;
    
    public static final int KEY_CAPS_LOCK = 20;
    
    public static final int KEY_NUM_LOCK = 144;
    
    public static final int KEY_SCROLL_LOCK = 145;
    
    public static final int KEY_PAUSE = 19;

    /**
     * Returns true only for the four arrow constants, 37 to 40; for example 39 gives true and 36,
     * KEY_HOME, gives false.
     */
    public static boolean isArrow(int keyCode) {
        switch (keyCode) {
            case KEY_ARROW_LEFT:
            case KEY_ARROW_UP:
            case KEY_ARROW_RIGHT:
            case KEY_ARROW_DOWN:
                return true;
            default:
                return false;
        }
    }

    /**
     * Matches only KEY_CTRL, 17; KEY_ALT and KEY_SHIFT each have their own test.
     */
    public static boolean isControl(int keyCode) {
        switch (keyCode){
            case KEY_CTRL:
                return true;
            default:
                return false;
        }
    }

    /**
     * Matches only KEY_SHIFT, 16; other modifier codes return false.
     */
    public static boolean isShift(int keyCode) {
        switch (keyCode){
            case KEY_SHIFT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Matches only KEY_ALT, 18.
     */
    public static boolean isAlt(int keyCode) {
        switch (keyCode){
            case KEY_ALT:
                return true;
             default:
            return false;
        } 
        
    }
    
    
    
    /**
     * Tests the raw value against 0x20, which is 32: every code from 0 to 31 and every negative
     * code passes, so KEY_ENTER 13, KEY_TAB 9 and KEY_SHIFT 16 give true while KEY_SPACE 32 gives
     * false.
     */
    public static boolean isControlChar(int keyCode) {
        return keyCode < 0x20;
    }

}
