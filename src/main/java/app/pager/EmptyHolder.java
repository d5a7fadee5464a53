/*
 * Empty class with no members; PagerBar only creates one as chapterProgress.
 */
package app.pager;

public final class EmptyHolder {
}
