/*
 * Holds the display and cached screen size; show makes a screen current, then notifies the
 * controller.
 */
package app.util;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import midlet.MkBookApp;

public final class ScreenSwitcher
{
  public static Display display;

  public static int screenWidth;

  public static int screenHeight;

  public static void show(Displayable d) {
    display.setCurrent(d);
    MkBookApp.controller.onScreenChanged();
  }
}
