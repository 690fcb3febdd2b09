/*
 * Describes a privacy sentence as data for a login screen to render. The text comes from a literal
 * format or a string resource, and the items fill it in order. A PrivacyLink is an item that also
 * carries a page title and address.
 */
package cn.m4399.operate;

/**
 * The privacy sentence of a login screen: a format (a string or a string resource) filled with the
 * items' texts in order. An item may have a colour; a link also opens a page.
 */
public class PrivacyText {
    private final String format;
    /**
     * Consulted only when format is null.
     */
    private final int formatRes;
    /**
     * The i-th item fills the i-th placeholder of the format, and a call with no items gives an
     * empty array.
     */
    private final PrivacyItem[] items;

    /**
     * @param format    a format such as "同意%s和%s", or null to use formatRes
     * @param formatRes string resource of the format, read when format is null
     * @param items     the texts that fill the format, in order
     */
    public PrivacyText(String format, int formatRes, PrivacyItem... items) {
        this.format = format;
        this.formatRes = formatRes;
        // The varargs array is stored as given and is also handed out as is by getItems.
        this.items = items;
    }

    public String getFormat() {
        return format;
    }

    public int getFormatRes() {
        return formatRes;
    }

    public PrivacyItem[] getItems() {
        return items;
    }

    /**
     * A text of the sentence; colour 0 leaves it uncoloured.
     */
    public static class PrivacyItem {
        private final String text;
        private final int color;

        public PrivacyItem(String text, int color) {
            this.text = text;
            this.color = color;
        }

        public String getText() {
            return text;
        }

        public int getColor() {
            return color;
        }
    }

    /**
     * A text of the sentence that opens a page when tapped: the page's title and its address.
     */
    public static class PrivacyLink extends PrivacyItem {
        /**
         * title names the page that opens, while the inherited text is what the sentence shows;
         * CarrierLogin, for example, shows the title wrapped in 《》.
         */
        private final String title;
        private final String url;

        public PrivacyLink(String text, int color, String title, String url) {
            super(text, color);
            this.title = title;
            this.url = url;
        }

        public String getTitle() {
            return title;
        }

        public String getUrl() {
            return url;
        }
    }
}
