package app.listener;

public interface MenuListener
{
    /**
     * Receives the command code of a menu entry; the second argument is 0.
     */
    void onMenuCommand(int code, int arg);
}
