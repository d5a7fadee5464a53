package app.listener;

public interface SizeListener
{
    /**
     * Receives the new width and height after a size change.
     */
    void onSizeChanged(int w, int h);
}
