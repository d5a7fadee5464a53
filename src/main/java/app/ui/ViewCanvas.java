/*
 * Full-screen canvas that holds top-level widgets in an item list and paints them in list order,
 * each with the origin moved to its x and y. Containers are drawn through their children. Repaint
 * requests are folded so only one is queued until paint runs. A WorldUpdater shares the same item
 * list with this canvas.
 */
package app.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.core.AppConfig;
import app.core.ItemList;
import app.skin.SkinCache;
import app.util.ScreenSwitcher;
import midlet.MkBookApp;
import updates.WorldUpdater;

public abstract class ViewCanvas extends Canvas
{
  protected ItemList items = new ItemList(7, 1);

  public boolean paused = false;

  public boolean painting = false;

  public boolean dirty;

  private int childCount = 0;

  private int index = 0;

  private boolean repaintQueued = false;

  private boolean firstPaint = true;

  /**
   * Not running until the controller starts it.
   */
  protected WorldUpdater updater;


  public ViewCanvas()
  {
    setFullScreenMode(true);
    ScreenSwitcher.screenWidth = getWidth();
    ScreenSwitcher.screenHeight = getHeight();
    // The updater gets the same item list that addChild fills and paintItems walks.
    updater = new WorldUpdater(items, this);
  }

  public final void addChild(Widget w) {
    w.canvas = this;
    if (w instanceof Container) {
      w.parent = (Container)w;
    }
    items.add(w);
    childCount++;
  }

  protected void paint(Graphics g) {
    // On the first paint the height can differ from the one read in the constructor. In that case
    // the cached size is refreshed and AppConfig.isResized is set.
    if (this.firstPaint) {
      int h = getHeight();
      if (ScreenSwitcher.screenHeight != h) {
        ScreenSwitcher.screenHeight = h;
        ScreenSwitcher.screenWidth = getWidth();
        AppConfig.isResized = true;
      }
      this.firstPaint = false;
    }
    // Drawing is skipped while the controller waits for a page. painting and repaintQueued are
    // still cleared below.
    if (MkBookApp.controller == null || !MkBookApp.controller.waiting)
    {
      if (!this.paused) {
        this.painting = true;
        // In buffer mode the widgets are drawn into the off-screen image first. That image is then
        // copied to the screen twice, once plainly and once transformed by bufferMode. Anchor 20
        // is TOP|LEFT.
        if (SkinCache.bufferMode != 0 && !MkBookApp.controller.isDirectPaint() && SkinCache.bufferImage != null) {
          paintItems(SkinCache.canvasGraphics);
          g.drawImage(SkinCache.bufferImage, 0, 0, 20);
          g.drawRegion(SkinCache.bufferImage, 0, 0, ScreenSwitcher.screenWidth, ScreenSwitcher.screenHeight, SkinCache.bufferMode, 0, 0, 20);
        } else {

          paintItems(g);
        }
      }
    }

    this.painting = false;
    // Clearing this lets the next requestRepaint queue a new repaint.
    this.repaintQueued = false;
  }

  /**
   * Items are painted in list order, so later items draw over earlier ones.
   */
  private void paintItems(Graphics g) {
    if (this.items.size() > 0) {
      this.index = 0;
      while (this.index < this.items.size()) {
        Widget w = (Widget)this.items.get(this.index);
        g.translate(w.x, w.y);
        if (null != w && w.visible) {
          if (w instanceof Container) {
            ((Container)w).paintChildren(g);
          } else {
            w.paint(g);
          }
        }
        g.translate(-w.x, -w.y);
        this.index++;
      }
    }
  }

  public final void removeChild(Widget w) {
    if (this.items.size() > 0)
      this.items.remove(w);
  }

  /**
   * Calls made while a repaint is queued and paint has not yet run return without asking for
   * another.
   */
  public final void requestRepaint() {
    if (this.repaintQueued) return;
    this.repaintQueued = true;
    repaint();
  }
}
