package updates;

import app.layout.WidgetTask;
import app.ui.Container;
import app.ui.ViewCanvas;
import app.ui.Widget;
import app.core.ItemList;

/**
 * World updater thread: ticks all visible widgets every 40 ms and requests a
 * repaint when a panel was due or the view is dirty.
 */
public final class WorldUpdater implements Runnable {

    private ViewCanvas world = null;

    private ItemList entities = null;

    /**
     * Initialises the world updater with an ItemList containing the entities.
     * 
     * @param entities The entities
     * @param world The view to repaint.
     */
    public WorldUpdater(ItemList entities, ViewCanvas world) { 
        this.entities = entities;
        this.world = world;
    }

    /**
     * Overides <code>Runnable</code>'s <i>run</i> method; see class description for more information.
     */
    public final void run() { 
        int tick = 0;

        while (true) { 
            tick++;
			// Counts the panels that were due on this tick. Any nonzero count forces a repaint.
			byte dueCount = 0;
            for (int j = 0; j < this.entities.size(); j++) { 
				Widget entity = (Widget) this.entities.get(j);
                if (entity.isVisible()) {
                    // The children of a visible container are ticked before the container itself.
                    if (entity instanceof Container) { 
						Container container = (Container) entity;
						ItemList children = container.children;
                        for (int k = 0; k < children.size(); k++) { 
							Widget content = (Widget) children.get(k);
                            dueCount = updateEntity(tick, content, dueCount);
                        }
                    }
                    dueCount = updateEntity(tick, entity, dueCount);
                }
            }
            if (dueCount > 0 || this.world.dirty) {
				this.world.requestRepaint();
                // dirty is cleared only after the repaint is requested.
                this.world.dirty = false;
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
	 * Ticks the widget's panel if its interval is due on this tick, then the
	 * widget itself. Returns the due count, increased by one if the panel was due.
	 */
	private static byte updateEntity(int nTic, Widget stamp, byte dueCount) {
        if (null != stamp.getPanel()) { 
			WidgetTask overlay = stamp.getPanel();
            // interval must be positive, since zero throws ArithmeticException. An interval of 25
            // is due every 25th tick, about once per second.
            if (nTic % overlay.interval == 0) {
                dueCount++;
                overlay.findFreeSlot();
                overlay.widget.reset();
            }
        }
        stamp.findFreeSlot(); 
        return dueCount;
    }
}
