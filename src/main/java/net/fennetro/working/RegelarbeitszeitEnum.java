/*
 * Enumerates the working time models, each with a short string code and a German display label,
 * and classifies code strings as summer shift, winter shift or regular. Classification goes
 * through isSame, so codes compare ignoring case, and null or empty never match. lookup maps a
 * code back to a constant and falls back to the regular model. The constants also feed a
 * PoiListItemManager that renders them as CSV or as a JSON array for dropdown lists.
 */
package net.fennetro.working;

import net.fennetro.genui.PoiListItem;
import net.fennetro.genui.PoiListItemManager;

public enum RegelarbeitszeitEnum {
    ARBEITSZEITMODELL_REGEL                  ("0", "Regelarbeitszeit (alles außer Schichtdienst)"),
    ARBEITSZEITMODELL_FRUEHSCHICHT_WD        ("1", "Frühschicht Winterdienst Einsatzleiter/Bauhof"),
    ARBEITSZEITMODELL_SPAETSCHICHT_WD        ("2", "Spätschicht Winterdienst Einsatzleiter/Bauhof"),
    ARBEITSZEITMODELL_FRUEHSCHICHT_SD        ("3", "Frühschicht Sommerdienst"),
    ARBEITSZEITMODELL_SPAETSCHICHT_SD        ("4", "Spätschicht Sommerdienst"),
    ;

    private final String workingTimeModel;
    private final String label;

    private RegelarbeitszeitEnum(final String arbeitszeitmodell, final String label) {
        // A null or empty code here would fail class initialisation; a null label is stored as
        // empty text.
        if( arbeitszeitmodell == null || arbeitszeitmodell.length() == 0 ){
            throw new IllegalArgumentException("Invalid workingTimeModel");
        }
        this.workingTimeModel = arbeitszeitmodell;
        this.label = label == null ? "" : label;
    }

    public String getWorkingTimeModel() {
        return workingTimeModel;
    }

    /**
     * Alias für getWorkingTimeModel()
     * @return workingTimeModel als Arbeitszeitmodell
     */
    public String getArbeitszeitmodell() {
        return getWorkingTimeModel();
    }

    public String getLabel() {
        return label;
    }

    public boolean isSame(String arbeitszeitmodell) {
        if( arbeitszeitmodell == null || arbeitszeitmodell.length() == 0 ){
            return false;
        }
        return workingTimeModel.equalsIgnoreCase(arbeitszeitmodell);
    }

    public static boolean isArbeitszeitModellFruehOderSpaet(String arbeitszeitmodell) {
        return isSchichtModellSommer(arbeitszeitmodell) ||
                isSchichtModellWinter(arbeitszeitmodell);
    }

    public static boolean isSchichtModellSommer(String arbeitszeitmodell) {
        return RegelarbeitszeitEnum.ARBEITSZEITMODELL_FRUEHSCHICHT_SD.isSame(arbeitszeitmodell) ||
                RegelarbeitszeitEnum.ARBEITSZEITMODELL_SPAETSCHICHT_SD.isSame(arbeitszeitmodell);
    }

    public static boolean isSchichtModellWinter(String arbeitszeitmodell) {
        return RegelarbeitszeitEnum.ARBEITSZEITMODELL_FRUEHSCHICHT_WD.isSame(arbeitszeitmodell) ||
                RegelarbeitszeitEnum.ARBEITSZEITMODELL_SPAETSCHICHT_WD.isSame(arbeitszeitmodell);
    }

    /**
     * Everything that is not one of the four shift codes counts as regular, including null, empty
     * and unknown codes such as "9".
     */
    public static boolean isArbeitszeitModellRegel(String arbeitszeitmodell) {
        return ! isArbeitszeitModellFruehOderSpaet(arbeitszeitmodell);
    }

    /**
     * @param arbeitszeitmodell zu suchende
     * @return gefundene, oder ARBEITSZEITMODELL_REGEL
     */
    public static RegelarbeitszeitEnum lookup(String arbeitszeitmodell) {
        if( arbeitszeitmodell == null || arbeitszeitmodell.length() == 0 ){
            return RegelarbeitszeitEnum.ARBEITSZEITMODELL_REGEL;
        }
        RegelarbeitszeitEnum[] res = RegelarbeitszeitEnum.values();
        for( RegelarbeitszeitEnum re : res ){
            // This is an exact, case-sensitive comparison, unlike isSame; e.g. "2" returns
            // ARBEITSZEITMODELL_SPAETSCHICHT_WD, and a code matching no constant falls through to
            // the regular model.
            if( re.workingTimeModel.equals(arbeitszeitmodell) ){
                return re;
            }
        }
        return RegelarbeitszeitEnum.ARBEITSZEITMODELL_REGEL;
    }

    public PoiListItem toListItem() {
        return new PoiListItem(workingTimeModel, getLabel());
    }

    public static String toListItemsStr() {
        return toPoiListItemManagerAll().toListCsv();
    }

    /**
     * The keyId argument is not used; every key gets the same heading.
     */
    public static String getLabel(String keyId) {
        return "Arbeitszeitmodell";
    }

    /**
     * Dynamischer KeyValue text generator without hardcoded Dropdownvalues
     */
    public static String toListItemJsonArrayStr(int jsonIndentFactor) {
        return toPoiListItemManagerAll().toJsonArrayStr(jsonIndentFactor);
    }

    public static PoiListItemManager toPoiListItemManagerAll() {
        PoiListItemManager res = new PoiListItemManager();
        // Items are added in declaration order, codes 0 through 4, and the sorting order is then
        // set to keyNum.
        for( RegelarbeitszeitEnum re : RegelarbeitszeitEnum.values() ){
            res.addPoiListItem(re.toListItem());
        }
        res.setListSortingOrder("keyNum");
        return res;
    }

    /**
     * Just a simple test
     * @param args
     */
    public static void main(String[] args) {
        // Prints the models once as CSV and once as a JSON array with indent factor 2.
        System.out.println(toListItemsStr());
        System.out.println(toListItemJsonArrayStr(2));
    }
}
