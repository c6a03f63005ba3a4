/*
 * Stand-in for the Nokia UI API, which no package registry serves: the horizontal flip that
 * GameScene draws with.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;

    void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
