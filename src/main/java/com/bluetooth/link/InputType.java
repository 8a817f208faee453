/*
 * Two input kinds, phone or keypad, with no attached data or behavior.
 */
package com.bluetooth.link;

public enum InputType {

   PHONE,
   KEYPAD;

}
