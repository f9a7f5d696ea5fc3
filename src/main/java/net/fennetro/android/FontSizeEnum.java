/*
 * Lists the font sizes from smallest to largest, each tied to a style resource id, and lets
 * callers cycle to the next size.
 */
package net.fennetro.android;

public enum FontSizeEnum {
    Small(R.style.FennetroFontSizeSmall),
    Medium(R.style.FennetroFontSizeMedium),
    Large(R.style.FennetroFontSizeLarge),
    Huge(R.style.FennetroFontSizeHuge);

    private final int themeID;

    FontSizeEnum(int themeID) {
        this.themeID = themeID;
    }

    public int getThemeID() {
        return themeID;
    }

    /**
     * Scans the constants in declaration order and returns the one after this, e.g. Medium gives
     * Large. Huge has no successor, so the loop ends and it wraps to Small.
     */
    public FontSizeEnum getNextFontSizeEnum() {
        boolean getNext = false;
        for (FontSizeEnum fontSizeEnum : FontSizeEnum.values()) {
            if (getNext) {
                return fontSizeEnum;
            }
            if (fontSizeEnum == this) {
                getNext = true;
            }
        }
        return FontSizeEnum.Small;
    }
}
