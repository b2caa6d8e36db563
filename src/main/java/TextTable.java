/**
 * The menu strings of the current language, by id. GameCanvas.reloadStrings reads the language's
 * string file into source; reload parses it, one "id TAB text" line a string. Ids with no line
 * read as empty strings.
 */
class TextTable {

    public String[] strings = new String[426];
    String source = "";

    /** Rebuilds strings from source, from id first up. */
    void reload(int first) {
        // Strings below first keep their current text.
        for (int i = first; i < this.strings.length; i++) {
            this.strings[i] = "";
        }
        int pos = 0;
        while (pos < this.source.length()) {
            int lineEnd = this.source.indexOf('\n', pos);
            if (lineEnd < 0) {
                lineEnd = this.source.length();
            }
            int tab = this.source.indexOf('\t', pos);
            // Lines with no tab, or a tab in first place, are skipped. The text runs to the line
            // end and may itself hold tabs.
            if (tab > pos && tab < lineEnd) {
                // The id must be a decimal number below 426.
                int id = Integer.parseInt(this.source.substring(pos, tab));
                if (id >= first) {
                    // A later line with the same id replaces the earlier one.
                    this.strings[id] = this.source.substring(tab + 1, lineEnd);
                }
            }
            pos = lineEnd + 1;
        }
    }
}
