package com.dratara.weather.timestamp.camera.common;

/**
 * How StampRenderer draws the stamp. Sizes, widths, paddings and spacings are in thousandths of
 * the photo's shorter side; maxWidth and maxHeight are percentages of the upright photo's width
 * and height. Positions are corners: 0 bottom right, 1 bottom left, 2 top left, 3 top right.
 */
public class StampSettings {
    /**
     * For example 40 on a photo whose shorter side is 3000 px gives 120 px.
     */
    public int fontSize;
    public int fontColor;
    public int backgroundColor;
    // 0..255
    public int backgroundAlpha;
    public boolean shadowEnabled;
    // background: 0 one box behind the text, 1 a box behind each line, 2 no box
    public int mode;
    public int shadowColor;
    public int shadowRadius;
    // 0: no outline
    public int outlineWidth;
    public int outlineColor;
    // lines within the text block: 0 left, 1 centre, 2 right
    public int textAlign;
    public int lineSpacing;
    public int paddingLeft;
    public int paddingTop;
    public int paddingRight;
    public int paddingBottom;
    /**
     * For example 50 limits the block to half the upright photo's width.
     */
    public int maxWidth;
    public int maxHeight;
    public boolean boldEnabled;
    public boolean italicEnabled;
    public boolean underlineEnabled;
    public boolean strikeEnabled;
    // 0 default, 1 sans serif, 2 serif, 3 monospace
    public int typefaceIndex;
    // the signature image
    public boolean logoEnabled;
    /**
     * For example 100 on a 2000 px shorter side gives 200 px.
     */
    public int logoSize;
    /**
     * One of the four corner codes above.
     */
    public int logoPosition;
    // the map image
    public boolean iconEnabled;
    public int iconSize;
    /**
     * One of the four corner codes above.
     */
    public int iconPosition;
    // corner of the text block on the photo
    public int alignmentMode;
}
