package updates;

import app.layout.WidgetTask;
import app.ui.Container;
import app.ui.ViewCanvas;
import app.ui.Widget;
import app.core.ItemList;

/**
 * World updater thread: ticks all visible widgets every 40 ms and requests a
 * repaint when a widget task was due or the view is dirty.
 */
public final class WorldUpdater implements Runnable {

    private ViewCanvas view = null;

    private ItemList widgets = null;

    /**
     * Initialises the world updater with an ItemList containing the widgets.
     * 
     * @param widgets The widgets
     * @param view The view to repaint.
     */
    public WorldUpdater(ItemList widgets, ViewCanvas view) { 
        this.widgets = widgets;
        this.view = view;
    }

    /**
     * Overides <code>Runnable</code>'s <i>run</i> method; see class description for more information.
     */
    public final void run() { 
        int tick = 0;

        while (true) { 
            tick++;
			// Counts the widget tasks that were due on this tick. Any nonzero count forces a repaint.
			byte dueCount = 0;
            for (int j = 0; j < this.widgets.size(); j++) { 
				Widget widget = (Widget) this.widgets.get(j);
                if (widget.isVisible()) {
                    // The children of a visible container are ticked before the container itself.
                    if (widget instanceof Container) { 
						Container container = (Container) widget;
						ItemList children = container.children;
                        for (int k = 0; k < children.size(); k++) { 
							Widget child = (Widget) children.get(k);
                            dueCount = tickWidget(tick, child, dueCount);
                        }
                    }
                    dueCount = tickWidget(tick, widget, dueCount);
                }
            }
            if (dueCount > 0 || this.view.dirty) {
				this.view.requestRepaint();
                // dirty is cleared only after the repaint is requested.
                this.view.dirty = false;
            }
            try {
                // A 40 ms sleep gives at most about 25 ticks per second, less the time spent
                // ticking.
                Thread.sleep(40L); 
            } catch (InterruptedException e) {
            }
        }
    }

	/**
	 * Ticks the widget's task if its interval is due on this tick, then the
	 * widget itself. Returns the due count, increased by one if the task was due.
	 */
	private static byte tickWidget(int tick, Widget widget, byte dueCount) {
        if (null != widget.getTask()) { 
			WidgetTask task = widget.getTask();
            // interval must be positive, since zero throws ArithmeticException. An interval of 25
            // is due every 25th tick, about once per second.
            if (tick % task.interval == 0) {
                dueCount++;
                task.tick();
                task.widget.reset();
            }
        }
        widget.tick(); 
        return dueCount;
    }
}
