/*
 * Receives time updates as a countdown value together with its total.
 */
package com.veldavan.face.api;

public interface IDTWish {

    void onTimeChanged(int countdown, int total);
}
