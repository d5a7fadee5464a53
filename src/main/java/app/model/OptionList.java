package app.model;

/**
 * 捆绑了子选项的标签。
 */
public final class OptionList extends LinkedText {

    /**
     * Inherits type 2 from LinkedText; newOptionList overwrites it with 6.
     */
    public byte mode;

    /** 选项，每对 (key, value)。 */
    public String[][] options;
}
