/*
 * Base for tick tasks that carry a widget to act on.
 */
package app.layout;

import app.ui.Widget;
import updates.TickTask;

public abstract class WidgetTask extends TickTask {

    public Widget widget;

    protected WidgetTask(int interval) { super(interval); }
}
