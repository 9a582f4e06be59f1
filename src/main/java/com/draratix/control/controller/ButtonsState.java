/*
 * Package-private enum with three states naming which side, if either, is visible.
 */
package com.draratix.control.controller;

enum ButtonsState {
    GONE,
    LEFT_VISIBLE,
    RIGHT_VISIBLE
}
