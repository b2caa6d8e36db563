/**
 * The languages the text table holds. currentLanguage indexes both arrays and picks the string
 * file and the block of long texts that are read.
 */
class LanguageTable {

    /**
     * Must stay below the array lengths; both arrays keep the same language order.
     */
    public static int currentLanguage = 0;

    public static String[] languageNames = {"English", "Espa\u00f1ol", "Nederlands", "T\u00fcrk\u00e7e"};

    public static String[] languageCodes = {"EN", "SP", "DU", "TU"};
}
