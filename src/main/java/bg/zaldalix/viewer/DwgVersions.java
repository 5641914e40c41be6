/*
 * Lists the DWG version ids, from AC1032 down to AC1014, with display labels at the same indexes.
 * valid checks for an exact match, so null gives false.
 */
package bg.zaldalix.viewer;

final class DwgVersions {
    static final String[] IDS = {
            "AC1032", "AC1027", "AC1024", "AC1021", "AC1018", "AC1015",
            "AC1014"
    };
    static final String[] LABELS = {
            "AutoCAD 2018", "AutoCAD 2013–2017", "AutoCAD 2010–2012",
            "AutoCAD 2007–2009", "AutoCAD 2004–2006",
            "AutoCAD 2000–2002", "AutoCAD R14"
    };

    static boolean valid(String id) {
        for (String value : IDS) if (value.equals(id)) return true;
        return false;
    }
}
