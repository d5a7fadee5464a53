/*
 * Draws a connecting-status strip whose bar grows as tick advances step, with a cancel icon drawn
 * just above the strip. tick is polled repeatedly and sets the controller's dirty flag after each
 * step so the strip is repainted. paint draws nothing unless AppConfig.isConnecting is set. A
 * touch runs press, optional drag, then release: onPress arms the icon, onDrag only tracks hover,
 * and onRelease clears AppConfig.isConnecting and calls resetLoad when the release lands on the
 * icon while it is still armed. hovered and armed are shared by these handlers and paint.
 */
package app.ixvelio;

import app.cache.PageCache;
import app.core.AppConfig;
import app.ui.Widget;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import midlet.MkBookApp;

public final class ConnectProgress extends Widget {
    /**
     * step runs from 0 up to 81, and paint scales it against 80 to get the bar width.
     */
    private int step = 0;
    private Image cancelIcon;
    private Image checkIcon;
    private boolean hovered;
    /**
     * armed is set only by a press on the icon. Every release clears it, and so does any press or
     * drag outside the icon.
     */
    private boolean armed;
    /**
     * Starting at 0 means the first tick always advances.
     */
    private long lastTickTime = 0L;

    public final void resetProgress(int value) {
        this.step = 0;
    }

    public ConnectProgress(int mode, int top, int width, int height, Image cancelIcon,
            Image checkIcon) {
        super(1, 0, top, width, height);
        this.cancelIcon = cancelIcon;
        this.checkIcon = checkIcon;
    }

    public final void setBounds(int x, int y, int width, int height) {
        super.x = x;
        super.y = y;
        super.width = width;
        super.height = height;
    }

    public final boolean onPress(int x, int y) {
        // The hit box is a checkIcon-sized square that ends at the widget's right edge and sits
        // directly above its top edge, so y values above super.y count as hits.
        if (contains(super.x + super.width - this.checkIcon.getWidth(), super.y - this.checkIcon.getHeight(),
                this.checkIcon.getWidth(), this.checkIcon.getHeight(), x, y)) {
            handleTouch(x, y, true);
            return true;
        }
        this.hovered = false;
        this.armed = false;
        return false;
    }

    public final boolean onDrag(int x, int y) {
        if (contains(super.x + super.width - this.checkIcon.getWidth(), super.y - this.checkIcon.getHeight(),
                this.checkIcon.getWidth(), this.checkIcon.getHeight(), x, y)) {
            // A drag only updates hover and never arms, so sliding onto the icon after pressing
            // elsewhere cannot cancel.
            handleTouch(x, y, false);
            return true;
        }
        this.hovered = false;
        this.armed = false;
        return false;
    }

    private void handleTouch(int x, int y, boolean active) {

        if (contains(super.x + super.width - this.checkIcon.getWidth(), super.y - this.checkIcon.getHeight(),
                this.checkIcon.getWidth(), this.checkIcon.getHeight(), x, y)) {
            if (active) {
                this.armed = true;
            }
            this.hovered = true;
        } else {
            this.armed = false;
            this.hovered = false;
        }
    }

    /**
     * Both edges are inclusive, so a box of width 5 at left 10 accepts x from 10 to 15.
     */
    private static boolean contains(int left, int top, int width, int height, int x, int y) {

        if ((x >= left) && (x <= left + width) && (y >= top) && (y <= top + height)) {
            return true;
        }

        return false;
    }

    public final boolean onRelease(int x, int y) {
        if (contains(super.x + super.width - this.checkIcon.getWidth(), super.y - this.checkIcon.getHeight(),
                this.checkIcon.getWidth(), this.checkIcon.getHeight(), x, y)) {
            // Cancel happens only for a press and release both on the icon. Clearing isConnecting
            // also makes paint skip this widget from then on.
            if (this.armed) {
                AppConfig.isConnecting = false;
                MkBookApp.controller.resetLoad();
            }
            this.hovered = false;
            this.armed = false;
            return true;
        }
        this.hovered = false;
        this.armed = false;
        return false;
    }

    @Override
    protected final void paint(Graphics graphics) {
        if (!AppConfig.isConnecting) {
            return;
        }
        graphics.setColor(51, 51, 51);
        graphics.fillRect(0, 0, super.width, super.height);
        graphics.setColor(1619198);
        // The bar width is (width - 2) * step / 80 in integer math. With width 242 and step 40 it
        // is 240 * 40 / 80 = 120 pixels.
        graphics.fillRect(0, 1, (super.width - 2) * this.step / 80, super.height - 2);

        graphics.setColor(16777215);
        // The label is centred using its width as measured with AppConfig.smallFont, and anchor 20
        // is TOP|LEFT.
        graphics.drawString("正在连接网络", (super.width - AppConfig.smallFont.stringWidth("正在连接网络")) / 2, 1, 20);

        // The cancel icon appears only in full-screen mode 1, while the menu screen's content is
        // open, or on a level-5 page.
        if ((AppConfig.fullScreenMode == 1) || MkBookApp.controller.menuScreen.isContentOpen() || 
              ((PageCache.getInstance().getCurrent() != null) && (PageCache.getInstance().getCurrent().getLevel() == 5))
        ) {
            if (this.hovered) {
                graphics.drawImage(this.checkIcon, super.width - this.checkIcon.getWidth() - 4, 
						-(this.cancelIcon.getHeight() + 3) + (this.cancelIcon.getWidth() - this.checkIcon.getWidth()) / 2 + 1, 20);
            }

            // A negative y places the cancel icon above the strip, centred on the checkIcon's
            // column. The checkIcon is drawn first, behind it, and only while hovered.
            graphics.drawImage(this.cancelIcon, super.width - this.checkIcon.getWidth() - 4 + (this.checkIcon.getWidth() - this.cancelIcon.getWidth()) / 2, 
					-(this.cancelIcon.getHeight() + 3), 20);
        }
    }

    public final boolean tick() {
        long time = System.currentTimeMillis();
        // Steps 0 to 49 advance at most once per 100 ms and steps 50 to 80 at most once per 500
        // ms, so the bar fills in roughly 5 s plus 15.5 s. The tick after step reaches 81 wraps it
        // back to 0.
        if (this.step < 50) {
            if (time - this.lastTickTime > 100L) {
                if (this.step < 81) {
                    this.step += 1;
                    MkBookApp.controller.dirty = true;
                    this.lastTickTime = time;
                }
            }
        } else if (this.step < 81) {
            if (time - this.lastTickTime > 500L) {
                this.step += 1;
                MkBookApp.controller.dirty = true;
                this.lastTickTime = time;
            }
        } else {
            this.step = 0;
        }

        // Always returns true, whether or not a step was taken.
        return true;
    }
}
