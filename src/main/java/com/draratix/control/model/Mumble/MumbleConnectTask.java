/*
 * Declares an empty public class with no fields or methods.
 */
package com.draratix.control.model.Mumble;

public class MumbleConnectTask {
}
