/*
 * Base class whose left- and right-click callbacks take an item position and do nothing unless
 * overridden.
 */
package com.draratix.control.controller;

public abstract class SwipeControllerActions{
    public void onLeftClicked(int position) {}

    public void onRightClicked(int position) {}
}
