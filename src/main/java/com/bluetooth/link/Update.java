/*
 * Declares an empty public type with no fields, constructors or methods.
 */
package com.bluetooth.link;

public class Update {
}
