package net.fennetro.report;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.fennetro.genui.PoiConfig;
import net.fennetro.util.MimeTypeEnum;
import net.fennetro.util.PropertyCollection;
import net.fennetro.util.FennetroConstants;

/**
 * A QueryReport is a descriptor for the coming POI report, it describes what data should be included, with which
 * meta data and in which file format.
 */
public class QueryReport {

    /**
     * Class tag of the property collection; getPropertyCollection writes it again on every call.
     */
    public final static String CLAZZ = "QueryReport";

    protected PoiConfig poiConfig;           // Only for internal use
    protected PropertyCollection propertyCollection;

    protected List<String> poiGuids;         // Used in dialog to filter by poiGuid
    
    protected QueryReport() {
        // Passing null makes setPropertyCollection create a fresh collection tagged with CLAZZ.
        setPropertyCollection(null);    // to put CLASS and other attributes
        this.poiGuids = new ArrayList<String>();
    }

    public QueryReport(PoiConfig poiConfig, PropertyCollection propertyCollection, String poiGuid) {
        this.setPoiConfig(poiConfig);
        this.setPropertyCollection(propertyCollection);
        List<String> guids = new ArrayList<String>();
        // The single guid becomes a one-element list.
        guids.add(poiGuid);
        setPoiGuids(guids);
    }

    public QueryReport(PoiConfig poiConfig, PropertyCollection propertyCollection, List<String> poiGuids) {
        this.setPoiConfig(poiConfig);
        this.setPropertyCollection(propertyCollection);
        this.setPoiGuids(poiGuids);
    }

    private void setPropertyCollection(PropertyCollection propertyCollection) {
        this.propertyCollection = propertyCollection;
        if (propertyCollection == null) {
            this.propertyCollection = new PropertyCollection(CLAZZ);
        }
    }

    public List<String> getPoiGuids() {
        return poiGuids;
    }

    public void setPoiGuids(List<String> poiGuids) {
        this.poiGuids = poiGuids;
    }

    public void put(String key, String value) {
        // A null value is stored as an empty string.
        if (value == null) value = "";
        propertyCollection.put(key, value);
    }

    public void put(String key, boolean value) {
        propertyCollection.put(key, Boolean.valueOf(value));
    }

    public String getLoginNameDataOwner() {
        return propertyCollection.getValue("loginName", "");
    }

    public void setLoginNameDataOwner(String loginNameAdmin) {
        propertyCollection.put("loginName", loginNameAdmin);
    }

    public void setLoginNameReportOwner(String loginNameAdmin) {
        propertyCollection.put("loginNameAdmin", loginNameAdmin);
    }

    public String getLoginNameReportOwner() {
        return propertyCollection.getValue("loginNameAdmin", "");
    }

    public String getReportMetaInfoTemplateId() {
        return propertyCollection.getValue("reportTemplateId", "");
    }

    public void setReportMetaInfoTemplateId(String templateName) {
        propertyCollection.put("reportTemplateId", templateName);
    }

    public String getMimeTypes() {
        return propertyCollection.getValue("reportMimeTypes", "");
    }

    public MimeTypeEnum getMimeTypeEnum(MimeTypeEnum defaultMime) {
        // Resolves the first listed type from getMimeType, so a report with no types resolves from
        // the PDF mime type string.
        return MimeTypeEnum.lookupRelaxed(getMimeType(), defaultMime);
    }

    /**
     * Find the first mime type in the list.
     *
     * @return String with valid mime type, pdf by default.
     */
    public String getMimeType() {
        String types = getMimeTypes();
        if (types == null || types.length() == 0) return MimeTypeEnum.PDF.getMimeType();

        // Only the first entry counts, e.g. "text/html,application/pdf" gives "text/html".
        // ",text/html" has an empty first entry and falls back to PDF.
        String[] arr = types.split(",");
        String type = arr[0];
        if (type == null || type.length() <= 0) return MimeTypeEnum.PDF.getMimeType();
        return arr[0];
    }

    public void setMimeType(MimeTypeEnum mimeType) {
        if (mimeType == null) {
            // Removing the key makes getMimeTypes return "" and getMimeType fall back to PDF.
            propertyCollection.remove("reportMimeTypes");
        }
        else {
            propertyCollection.put("reportMimeTypes", mimeType.getMimeType());
        }
    }

    public void setMailTo(String mailTo) {
        if (mailTo == null) {
            propertyCollection.remove("mailto");
        }
        else {
            propertyCollection.put("mailto", mailTo);
        }
    }

    /**
     * To tell whether a POI report is about this queryReport.
     * The file name of the "reportTemplateId" property contains "POI" or "FORMULAR".
     *
     * @return boolean
     */
    public static boolean isPoiType(PropertyCollection propertyCollection) {
        // Upper-cased first, so the match ignores case. Only the last path component is checked:
        // "poi/sum.xml" gives name "SUM.XML" and is not a POI type.
        String template = propertyCollection.getValue("reportTemplateId", "").toUpperCase();
        try {
            File file = new File(template);
            String name = file.getName();
            return name.contains("POI") || name.contains("FORMULAR");
        }
        catch (Throwable e) {
            return false;
        }
    }

    public boolean isPoiType() {
        String template = getReportMetaInfoTemplateId().toUpperCase();
        // Unlike the static variant, the whole template id is checked, directories included, so
        // "poi/sum.xml" counts as a POI type here.
        return template.contains("POI") || template.contains("FORMULAR");
    }

    public boolean isStatisticType() {
       // Any report that is not a POI type counts as statistic, including one with no template id.
       return !isPoiType();
    }

    /**
     * Internal POI configuration.
     *
     * @return PoiConfig, can contain an internal POI configuration which overrules propertyCollection of this report
     */
    public PoiConfig getPoiConfig() {
        return this.poiConfig;
    }

    public void setPoiConfig(PoiConfig poiConfig) {
        this.poiConfig = poiConfig;
    }

    /**
     * The POI unique identifier, taken from the PoiConfig if set, otherwise from the properties.
     *
     * @return String poiUniqueId, maybe empty if not set
     */
    public String getPoiUniqueId() {
        PoiConfig poiConfig = getPoiConfig();
        if (poiConfig == null) {
            return propertyCollection.getValue("poiUniqueId", "");
        }
        // A set PoiConfig takes precedence over the "poiUniqueId" property.
        return poiConfig.getPoiUniqueId();
    }

    /**
     * Get inputIds used in the POI report, as CSV separated string of all inputIds which are visible inside a report.
     *
     * @return String inputIdArrVisible, empty if no PoiConfig is set
     */
    public String getInputIdArrVisible() {
        PoiConfig poiConfig = getPoiConfig();
        if (poiConfig == null) return "";
        return FennetroConstants.listToCsv(poiConfig.getInputIdArrVisible(), ",");
    }

    public String getReportName() {
        return propertyCollection.getValue("reportMetaInfoName", "");
    }

    public void setReportName(String reportName) {
        propertyCollection.put("reportMetaInfoName", reportName);
    }

    public static PropertyCollection parse(String srcFile, String queryReportProperties) {
        PropertyCollection propertyCollection;
        // Content starting with "<" is read as XML; anything else is read as simple CSV.
        if (queryReportProperties.startsWith("<")) {
            propertyCollection = PropertyCollection.parseXml(queryReportProperties);
        }
        else {
            propertyCollection = PropertyCollection.parseCSVsimple(queryReportProperties);
        }
        // The source file name replaces any report name that came with the content.
        propertyCollection.put("reportMetaInfoName", srcFile);
        return propertyCollection;
    }

    public PropertyCollection getPropertyCollection() {
        // Not a plain getter. Each call writes the derived values into the stored collection,
        // overwriting earlier values under these keys.
        propertyCollection.setClazz(CLAZZ);
        propertyCollection.put("poiUniqueId", getPoiUniqueId());
        propertyCollection.put("filter/guidCsv", FennetroConstants.listToCsv(getPoiGuids(), ","));
        propertyCollection.put("export:POI-inputIds", getInputIdArrVisible());
        propertyCollection.put("export:encoding", "UTF-8");
        propertyCollection.put("export:includeOutdated", "true");
        propertyCollection.put("export:includeGpsInvalids", "true");
        return propertyCollection;
    }

    public String toString() {
        // Goes through getPropertyCollection, so printing also writes the derived keys into the
        // stored properties.
        return getPropertyCollection().toXml();
    }
}
