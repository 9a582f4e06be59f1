/*
 * Contract for passing a back press to the object that implements it.
 */
package com.draratix.control.controller;

interface OnBackPressedListner {
    void onBackPressed();
}
