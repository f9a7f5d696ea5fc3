package net.fennetro.util;

/**
 * PoiKey represents the unique identifier of a POI, tag or GPS Data, formatted as
 * 'nameSpace/containerId/containerSubId/inputId'.
 */
public class PoiKey {
    /**
     * A leading '@' marks a key string; a second '@' (POIKEY_PREFIX_REFERENCE) marks a reference,
     * whose inputId holds another POI's full id.
     */
    public static final String POIKEY_PREFIX = "@";
    public static final String POIKEY_PREFIX_REFERENCE = "@@";// prefix for references
    public static final String POIKEY_SEP = "/";
    /**
     * Used by getPoiUniqueIdWithInputId to leave the containerSubId slot empty, as in 'ns/c//id'.
     */
    public static final String POIKEY_SEP2 = "//";
    public static final String POIKEY_FORMATMODIFIER_SEP = ".";
    
    private String nameSpace;
    private String containerId;
    private String containerSubId;
    private String inputId;
    /**
     * Set only through setReference: by parse() on '@@' or a differing uidIn, and by
     * parsePoiUniqueId when the given inputId contains a separator. The constructors leave it
     * false.
     */
    private boolean reference;
    
    /**
     * Instantiate empty for later initialisation through setXxxx().
     */
    public PoiKey() {
    }


    /**
     * Instantiate with the 4 poiUniqueId components.
     */
    public PoiKey(String nameSpace, String containerId, String containerSubId, String inputId) {
        this.nameSpace = nameSpace;
        this.containerId = containerId;
        this.containerSubId = containerSubId;
        this.inputId = inputId;
    }
    
    /**
     * Convert 'refNameSpace/refName/MP_26499/9843093f-097f3dd4-cc435600-c92c7847' to
     * 'refNameSpace/refName/MP_26499'
     * @param poiUniqueId
     * @return null if the id can't be parsed
     */
    public static String toPoiUniqueIdStripInputId(String poiUniqueId) {
        // parsePoiUniqueId keeps any leading '@' inside the nameSpace, so the prefixes are removed
        // from the built string below.
        PoiKey poiKey = PoiKey.parsePoiUniqueId(poiUniqueId, null);
        if (poiKey == null) return null;
        poiKey.setInputId("");
        // toPoiUniqueId() omits the inputId and gives 'ns/container/subId', or 'ns/container' when
        // the subId is empty.
        poiUniqueId = poiKey.toPoiUniqueId(); 

        // Test '@@' before '@'. Both start with '@', and testing '@' first would leave one '@' in
        // the result.
        if (poiUniqueId.startsWith(POIKEY_PREFIX_REFERENCE))
            return poiUniqueId.substring(POIKEY_PREFIX_REFERENCE.length());
        else if (poiUniqueId.startsWith(POIKEY_PREFIX))
            return poiUniqueId.substring(POIKEY_PREFIX.length());
        return poiUniqueId;
    }
    
    /**
     * Convert 'refNameSpace/refName/MP_26499/9843093f-097f3dd4-cc435600-c92c7847' to
     * 'refNameSpace/refName/MP_26499'
     * @param poiUniqueId
     * @return "" if the id can't be parsed
     */
    public static String toPoiUniqueIdStripAll(String poiUniqueId) {
        // Same as toPoiUniqueIdStripInputId, but returns "" instead of null when parsing fails.
        PoiKey poiKey = PoiKey.parsePoiUniqueId(poiUniqueId, null);
        if (poiKey == null) return "";
        poiKey.setInputId("");
        poiUniqueId = poiKey.toPoiUniqueId(); 

        if (poiUniqueId == null)
            return "";

        // Same order as above: '@@' must be tested before '@'.
        if (poiUniqueId.startsWith(POIKEY_PREFIX_REFERENCE))
            return poiUniqueId.substring(POIKEY_PREFIX_REFERENCE.length());
        else if (poiUniqueId.startsWith(POIKEY_PREFIX))
            return poiUniqueId.substring(POIKEY_PREFIX.length());

        return poiUniqueId;
    }
    
    /**
     * Only a reference holds another POI's full id in inputId; a non-reference returns "".
     */
    public String getPoiUniqueIdRefStripped() {
        if (!isReference())
            return "";
        String ret = toPoiUniqueIdStripAll(inputId); // like refNameSpace/refSurvey/MP_16367, not full-reference refNameSpace/refSurvey/MP_16367/4c659231-d83857cf-88966695-4c2351a0
        return ret;
    }
    
    /**
     * Export e.g. '@ns/CPM_15060', or '@@refNameSpace/refContainerId/refContainerSubId/refInputId'.
     * 
     * @return e.g. '@@refNameSpace/osData/CPM_15797/5d61c00e85aa466c7789609b' for a reference
     */
    public String toGpsDataPoiKeyStr() {
        return toGpsDataPoiKeyStr(false, null);
    }
    
    public String toGpsDataPoiKeyStr(boolean omitInputId, String newInputId) {
        return toGpsDataPoiKeyStr(omitInputId, newInputId, false);
    }
    
    /**
     * Builds the '@'-prefixed string form. A non-empty newInputId replaces the inputId. An id that
     * already starts with '@', or is a web additional input id, is returned unchanged, without
     * this key's parts.
     */
    public String toGpsDataPoiKeyStr(boolean omitInputId, String newInputId, boolean includeNameSpace) {
        String uid = inputId;
        if (newInputId != null && newInputId.length() > 0) {
            uid = newInputId;
        }
        if ((uid != null && uid.startsWith(POIKEY_PREFIX)) || GpsData.isWebAdditionalInputId(uid)) {
            return uid;
        }
        StringBuilder builder = new StringBuilder(128);
        // When newInputId contains a separator, this is that id with its prefixes trimmed, not
        // this key.
        String fullName = toPoiUniqueId(omitInputId, newInputId);
        // Adds one '@' unless fullName already carries its own.
        if (!fullName.startsWith(POIKEY_PREFIX))
            builder.append(PoiKey.POIKEY_PREFIX);
        // References get '@@'. A second '@' is added unless fullName already starts with '@@' or
        // includeNameSpace is set. Example: a reference whose inputId is 'rns/rc/rs/id' gives
        // '@@rns/rc/rs/id'.
        if (isReference()) {
            if (!fullName.startsWith(POIKEY_PREFIX_REFERENCE) && !includeNameSpace) {
                builder.append(PoiKey.POIKEY_PREFIX);
            }
        } else if (newInputId != null && newInputId.length() > 0 && newInputId.contains(POIKEY_SEP)) {
            PoiKey poiKey2 = PoiKey.parse(newInputId);
            if (!this.isSamePoi(poiKey2)) // same POI -> no prepended '@@' prefix
                builder.append(PoiKey.POIKEY_PREFIX);
            
        }
        builder.append(fullName);
        return builder.toString();
    }
    
    /**
     * Check *only* that nameSpace and containerId are identical, so the GPS Data id etc. might differ.<br/>
     * e.g. refNS/refName/CPM_28999 and refNS/refName/CPM_28999<br/>
     */
    public boolean isSamePoi(PoiKey o2) {
        // containerSubId and inputId are ignored. getNameSpace() maps null to "", but
        // getContainerId() is called on this key, so its containerId must be set.
        return getNameSpace().equals(o2.getNameSpace()) &&
                getContainerId().equals(o2.getContainerId());
    }
    /**
     * For a reference, compares the given string with the stored target id, both without '@'
     * prefixes and without a fourth-part inputId. Otherwise the string is parsed, and an empty
     * string makes parse() throw.
     */
    public  boolean isSamePoi(String poiKeyStr) {
        if (poiKeyStr == null)
            return false;
        if (isReference()) {
            return PoiKey.trimPrefixesAndInputId(poiKeyStr)
                    .equals(PoiKey.trimPrefixesAndInputId(this.getInputIdRaw()));
        }
        else {
            return this.isSamePoi(PoiKey.parse(poiKeyStr)); // 'refNS/refName/CPM_11233'
        }
    }
    
    /**
     * Same as toPoiUniqueId but starting from the first separator after the nameSpace, so formatted as '/containerId/containerSubId/inputId'<br/>
     * @return null if no component available at all
     */
    public String toPoiUniqueIdWithoutNameSpace() {
        // Example: 'ns/c/s/id' gives '/c/s/id'. With an empty nameSpace the id already starts with
        // the separator (index 0) and is returned whole.
        String poiUniqueId = toPoiUniqueId(false,null);
        if (poiUniqueId == null) return null;
        int index = poiUniqueId.indexOf(PoiKey.POIKEY_SEP);
        if (index > 0) return poiUniqueId.substring(index);
        return poiUniqueId;
    }
    
    /**
     * Create unique identifier for current POI, TAG, or GPS Data without the inputId.
     * 
     * @return e.g. 'refNS/refName/CPM_11244'
     */
    public String toPoiUniqueId() {
        return toPoiUniqueId(true, null); 
    }
    
    /**
     * Used by transparent foreign input like 
     * 'inhabitants/foreignVendor/NPM_7651/6bf02469dfcd2fb2dfc940df'.
     * 
     * @return e.g. refNS/refName/CPM_11244/dfasdf234234.54sdfds
     */
    public String toPoiUniqueIdWithInputId() {
        return toPoiUniqueId(false, null);
    }

    /**
     * Same as toGpsDataPoiKeyStr with 'guid' as inputId, prefixed with one more '@'.
     * 
     * @return e.g. @@inhabitants/foreignVendor/NPM_7651/guid
     */
    public String toPoiUniqueIdWithGuidForeignRef() {
        return POIKEY_PREFIX + toGpsDataPoiKeyStr(false, "guid");
    }
    
    /**
     * Unique identifier with 'guid' as inputId.
     * 
     * @return e.g. ns/CPM_15797//guid
     */
    public String toPoiUniqueIdWithGuid() {
        return toPoiUniqueId(false, "guid");
    }

    public static String trimPrefixes(String inputId) {
        if (inputId == null)
            return null;
        else if (!inputId.startsWith(PoiKey.POIKEY_PREFIX))
            return inputId;
        else {
            inputId = inputId.substring(1);
            if (!inputId.startsWith(PoiKey.POIKEY_PREFIX))
                return inputId;
            else
                return inputId.substring(1);
        }
    }
    
    /**
     * 
     * @param inputId like 'refNS/refName/MP_30733' or 'refNS/refName/MP_30733/de878e2e-4e659ba3-66b75b3d-b2813f89' or 'de877a9a...'
     * @return inputId stripped for example to
     *         UI1 refNS/refName/WqUtility or @refNS/refName/WqUtility => WqUtility
     *         UI2 refNS/refName/WqUtility/erhFli-sdfsdf-45345fsdf-f2345-ToDo-00 => erhFli-sdfsdf-45345fsdf-f2345-ToDo-00
     *         WS refNS/refName/CPM_30294 or @refNS/refName/CPM_30294 => CPM_30294
     *         WS  refNS/refName/MP_30733/de878e2e-4e659ba3-66b75b3d-b2813f89 or @refNS/refName/MP_30733/de878e2e-4e659ba3-66b75b3d-b2813f89 => de878e2e-4e659ba3-66b75b3d-b2813f89
     *         WS  @@refNS/refName/MP_30733/de878e2e-4e659ba3-66b75b3d-b2813f89 => de878e2e-4e659ba3-66b75b3d-b2813f89
     *         WS  de877a9a-893676e9-c3640a0c-fc8005c2 => de877a9a-893676e9-c3640a0c-fc8005c2
     */
   public static  String toInputIdStripped(String inputId) {
        if (inputId == null) return "";
        // Keeps only the text after the last separator, so a trailing separator as in 'a/b/' gives
        // "".
        int indexOfLastSep = inputId.lastIndexOf(PoiKey.POIKEY_SEP); 
        if (indexOfLastSep == -1) return inputId; // is pure GPS Data id like de877a9a-893676e9-c3640a0c-fc8005c2
        inputId = inputId.substring(indexOfLastSep + 1);
        return inputId;
    }
       
    public static  String trimPrefixesAndInputId(String inputId) {
        if (inputId == null)
            return null;
        inputId = PoiKey.trimPrefixes(inputId);
        // String.split drops trailing empty parts, so 'ns/c/s/' counts three parts and keeps its
        // trailing separator.
        String[] split = inputId.split(PoiKey.POIKEY_SEP);
        if (split.length < 4) // no GPS data id appended
            return inputId;
        return inputId.substring(0, inputId.lastIndexOf(PoiKey.POIKEY_SEP));
    }
    
    /**
     * Create unique identifier for current POI, TAG, or GPS
     * Data. The parameter inputIdIn replaces the inputId of this key.
     * 
     * @param omitInputId If true, no inputId is appended
     * @param inputIdIn if it contains a separator it is returned as reference with the prefixes trimmed
     */
    public String toPoiUniqueId(boolean omitInputId, String inputIdIn) {
        // reference syntax like 'refNS/refName/...'
        if (inputIdIn != null && inputIdIn.contains(PoiKey.POIKEY_SEP)) {
            // A reference passed in ignores this key's parts and omitInputId entirely.
            inputIdIn = PoiKey.trimPrefixes(inputIdIn);
            return inputIdIn; // as reference
        }
        StringBuilder builder = new StringBuilder(128);
        
        // The separator after the nameSpace is always written, so an empty nameSpace yields a
        // leading '/', as in '/c/s'.
        if (nameSpace != null && nameSpace.length() > 0) {
            builder.append(nameSpace);
        }
        builder.append(PoiKey.POIKEY_SEP).append(containerId);
        String uid = inputId;
        if (inputIdIn != null && inputIdIn.length() > 0)
            uid = inputIdIn;
        boolean appendInputId = (uid != null && uid.length() > 0) && !omitInputId;
        // An empty containerSubId still gets its slot when an inputId follows. 'ns/c' plus 'x'
        // gives 'ns/c//x', which parsePoiUniqueId splits back into four parts.
        if (containerSubId != null && containerSubId.length() > 0 ) {
            builder.append(PoiKey.POIKEY_SEP).append(containerSubId);
        }
        else if (appendInputId) {
            builder.append(PoiKey.POIKEY_SEP); // empty containerSubId
        }
        if (appendInputId) {
            // Only the stored inputId can reach this point with a separator. Unlike the inputIdIn
            // branch above, it is returned without its '@' prefixes trimmed.
            if (uid.contains(PoiKey.POIKEY_SEP)) { // reference, returned as is
                return uid;
            }
            builder.append(PoiKey.POIKEY_SEP).append(uid);
        }
        return builder.toString();
    }

    /**
     * Sets the nameSpace, an inputId starting with the old nameSpace is moved to the new one.
     * @param nameSpace
     */
    public void setNameSpace(String nameSpace) {
        // Must read the old nameSpace before the field is overwritten below. Example: with
        // nameSpace 'a' and inputId 'a/c/s/id', setNameSpace("b") gives inputId 'b/c/s/id'. An
        // inputId in another nameSpace stays as it is.
        String prefix = this.nameSpace + PoiKey.POIKEY_SEP;
        if (this.inputId != null && this.inputId.startsWith(prefix)) { // if reference
            String inputIdStripped = this.inputId.substring(prefix.length());
            String inputIdNew = nameSpace + PoiKey.POIKEY_SEP + inputIdStripped;
            this.inputId = inputIdNew;
        }
        this.nameSpace = nameSpace;
    }
    
    public void setContainerId(String containerId) {
        this.containerId = containerId;
    }

    public void setContainerSubId(String subContainerId) {
        this.containerSubId = subContainerId;
    }

    /**
     * Set the inputId (e.g. the GPS data id), a leading '@' is removed unless it is a user tag.
     */
    public void setInputId(String inputId ) {
        // Removes only one '@', so '@@x' is stored as '@x'. Ids starting with '@userTag_' keep
        // their '@'. parsePoiUniqueId writes the field directly and bypasses this.
        if (inputId != null && inputId.startsWith(POIKEY_PREFIX) && !(inputId.startsWith("@userTag_"))) {
            this.inputId = inputId.substring(POIKEY_PREFIX.length());
        }
        else {
            this.inputId = inputId;
        }
    }
    
    public boolean hasNameSpace() {
        return nameSpace != null && nameSpace.length() > 0;
    }
    
    /**
     * Never null. The containerId and containerSubId getters can return null.
     */
    public String getNameSpace() {
        if (nameSpace == null)
            return "";
        return nameSpace;
    }

    
    public boolean hasContainerId() {
        return containerId != null && containerId.length() > 0;
    }
    
    public String getContainerId() {
        return containerId;
    }

    
    public boolean hasContainerSubId() {
        return containerSubId != null && containerSubId.length() > 0;
    }
    
    public String getContainerSubId() {
        return containerSubId;
    }

    
    public String getPoiPrimaryKeyName() {
        return getInputIdRaw();
    }

    
    /**
     * 
     * @return the inputId as stored, e.g. 'refNameSpace/refContainerId/refContainerSubId/refInputId'
     */
    public String getInputIdRaw() {
        return inputId;
    }

    
    /**
     *
     * @return the unique id including the inputId if reference, else the raw inputId
     */
    public String getInputId() {
        // For a reference holding a full id, toPoiUniqueIdWithInputId returns that id unchanged.
        if (isReference()) {
            return toPoiUniqueIdWithInputId();
        } else
            return inputId;
    }

    public boolean hasInputId() {
        // An empty inputId counts as present.
        return inputId != null;
    }
    
    /**
     * 
     * @return inputId stripped to its last segment if reference, for example
     *         refNS/refName/MP_30733/de878e2e-4e659ba3-66b75b3d-b2813f89 => de878e2e-4e659ba3-66b75b3d-b2813f89,
     *         else the raw inputId
     */
    public String getInputIdStripped() {
        if (!hasInputId())
            return "";
        String ret = getInputIdRaw();
        if (!isReference())
            return ret;
        int indexOfLastSep = ret.lastIndexOf(PoiKey.POIKEY_SEP);
        // A trailing separator, as in 'a/b/', keeps the whole value rather than returning "".
        if (indexOfLastSep != -1 && indexOfLastSep < ret.length() - 1)
            return ret.substring(indexOfLastSep + 1);
        else
            return ret;

    }
    
    /**
     * Also true for a non-reference whose raw inputId is 'guid'.
     */
    public boolean isGuidReference() {
        return "guid".equals(getInputIdStripped());
    }

    public String getPoiUniqueIdWithInputId(String inputId) {
        // Inserts '//' after the id without inputId when no containerSubId is set, else '/'.
        // Example: ns 'ns', container 'c', no subId and inputId 'x' give 'ns/c//x'.
        return toPoiUniqueId(true, null) + (hasContainerSubId() ? PoiKey.POIKEY_SEP : PoiKey.POIKEY_SEP2) + inputId;
    }

    /**
     * Parse incoming 'refNS/refName/MP_30294' or '@refNS/refName/MP_30294'
     * Parse incoming 'refNS/refName/MP_30733/de878e2e-4e659ba3-66b75b3d-b2813f89'
     */
    public static PoiKey parse(String poiKeyStr) {
        return parse(poiKeyStr, false, null);
    }

    /**
     * If notGlobalDBPoi is set, a poiKeyStr without prefixed '@' returns null.
     */
    public static PoiKey parse(String poiKeyStr, boolean notGlobalDBPoi) {
        return parse(poiKeyStr, notGlobalDBPoi, null);
    }
    
    /**
     * @param poiKeyStr 
     * - refNS/refName/MP_30294 or 
     * - @refNS/refName/MP_30294<br/> or
     * - @@refNameSpace/refName/refSurvey/de878e2e-4e659ba3-66b75b3d-b2813f89<br/>
     * or even - refNameSpace/refName/refSurvey/de878e2e-4e659ba3-66b75b3d-b2813f89<br/>
     * A leading '@@' marks a reference.
     * @param uidIn if given and different from the parsed unique id, the key is marked as reference
     */
    public static PoiKey parse(String poiKeyStr, boolean notGlobalDBPoi, String uidIn) {
        // Null or empty input throws rather than returning null.
        if (poiKeyStr == null || poiKeyStr.length() < 1)
            throw new FennetroRtException(ErrorCode.USER_ILLEGALARGUMENT, "Missing PoiKey argument: '" + poiKeyStr + "'"); // illegal-argument
        // Checked before any '@' is removed.
        if (notGlobalDBPoi && !poiKeyStr.startsWith(POIKEY_PREFIX))
            return null;
        if (poiKeyStr.indexOf(POIKEY_PREFIX) == 0) {
            poiKeyStr = poiKeyStr.substring(1);
        }
        PoiKey poiKey = new PoiKey();
        // A second '@' marks a reference; a third would remain in the nameSpace.
        if (poiKeyStr.indexOf(POIKEY_PREFIX) == 0) {// @@
            poiKey.setReference(true);
            poiKeyStr = poiKeyStr.substring(1);
        }
        poiKey = parsePoiUniqueId(poiKey, poiKeyStr, null, null);
        // uidIn is compared with the id without its inputId. Parsing 'ns/c/s/id' with uidIn
        // 'ns/c/s' stays a non-reference; any other uidIn makes it a reference.
        if (uidIn != null && !poiKey.reference && !(uidIn.equals(poiKey.toPoiUniqueId(true, null)))) {
            poiKey.setReference(true);
        }
        
        return poiKey;
    }
    
    /**
     * Parse incoming 'refNameSpace/refContainerId/refContainerSubId/refInputId'
     * @param poiFullReferenceName e.g. refNS/refName/WqUtility => return key object
     */
    public static PoiKey parsePoiUniqueId(String poiFullReferenceName, String inputId) {
        return parsePoiUniqueId(null, poiFullReferenceName, inputId, null);
    }

    public static PoiKey parseInputIdWithFallback(String inputId, PoiKey poiKeyFallback) { // e.g. 'MP_32147/de878e2e-4e659ba3-66b75b3d-b2813f89'
        if (inputId == null)
            return null;
        if (inputId.contains(PoiKey.POIKEY_SEP)) {
            return PoiKey.parsePoiUniqueId(null, inputId, null, poiKeyFallback);
        }
        // Without a separator the inputId is attached to the fallback's nameSpace, containerId and
        // containerSubId, so poiKeyFallback must not be null here.
        return new PoiKey(poiKeyFallback.getNameSpace(), poiKeyFallback.getContainerId(), poiKeyFallback.getContainerSubId(), inputId);
    }
    
    public static PoiKey parsePoiUniqueIdWithFallback(String fullReferenceInputId, PoiKey poiKeyFallback) { // e.g. 'MP_32147/de878e2e-4e659ba3-66b75b3d-b2813f89'
        return PoiKey.parsePoiUniqueId(null, fullReferenceInputId, null, poiKeyFallback);
    }

    /**
     * 
     * @param poiKey existing object to be filled or null to create a new object
     * @param poiFullReferenceName the unique id to parse
     * @param inputId overwrites the inputId if given, marks a reference if it contains a separator
     * @param fallback existing object used for missing nameSpace and containerSubId
     * @return null if poiFullReferenceName is empty or has no components
     */
    public static PoiKey parsePoiUniqueId(PoiKey poiKey, String poiFullReferenceName, String inputId, PoiKey fallback) {
        if (poiKey == null)
            poiKey = new PoiKey();
        if (poiFullReferenceName == null || poiFullReferenceName.length() < 1)
            return null;
        String nameSpace = "", containerSubId = "";
        if (fallback != null) {
            nameSpace = fallback.getNameSpace();
            containerSubId = fallback.getContainerSubId();
        }
        // Without a separator the whole string is the containerId and a new key is returned. The
        // poiKey passed in is not used in this case.
        if (poiFullReferenceName.indexOf(PoiKey.POIKEY_SEP) == -1) {
            // only container ID
            return new PoiKey(nameSpace, poiFullReferenceName, containerSubId, inputId);

        } 
        
        else if (poiFullReferenceName.startsWith(PoiKey.POIKEY_SEP)) {
            // '/MP_38947' (one leading separator and no other) is handled like a bare containerId.
            if (poiFullReferenceName.indexOf(PoiKey.POIKEY_SEP, 1) == -1) {
                // /MP_38947
                return new PoiKey(nameSpace, poiFullReferenceName.substring(1), containerSubId, inputId);
            }
        }
        // split keeps empty middle parts and drops trailing ones. 'ns/c//id' gives four parts with
        // an empty containerSubId, '/c/s' gives an empty nameSpace, and parts beyond the fourth
        // are ignored. A string of separators only, such as '//', yields no parts and null.
        String[] split = poiFullReferenceName.split(PoiKey.POIKEY_SEP);
        if (split.length > 3) {
            // like nameSpace/streamId/CPM_222/someterminalId
            poiKey.nameSpace = split[0];
            poiKey.containerId = split[1];
            poiKey.containerSubId = split[2];
            poiKey.inputId = split[3];
        }
        else if (split.length > 2) {
            poiKey.nameSpace = split[0];
            poiKey.containerId = split[1];
            poiKey.containerSubId = split[2];
        }
        else if (split.length > 1) {
            // With two parts the fallback supplies only the containerSubId; the nameSpace comes
            // from the string.
            poiKey.nameSpace = split[0];
            poiKey.containerId = split[1];
            poiKey.containerSubId = containerSubId;
            
        } else if (split.length > 0) {
            poiKey.nameSpace = nameSpace;
            poiKey.containerId = split[0];
            poiKey.containerSubId = containerSubId;
        } else
            return null;
        
        // A given inputId overrides any inputId from the string. If it contains a separator, it is
        // another POI's full id and the key becomes a reference.
        if (inputId != null) {
            poiKey.inputId = inputId;
            if (inputId.contains(PoiKey.POIKEY_SEP)) // this flag identifies a reference also in toGpsDataPoiKeyStr()
                poiKey.setReference(true);
        }
        return poiKey;
    }
        
    
    /**
     * Info if this key is a reference, e.g. parsed with prefixed '@@'.
     * If true it might be a forward reference to another POI.
     */
    public boolean isReference() {
        return reference;
    }

    
    /**
     * Update after parsed incoming forward references, which have no @@ prefixed
     */
    public void setReference(boolean reference) {
        this.reference = reference;
    }
    
    public String getPoiUniqueIdForReferenceGpsData() {
        return GpsData.getPoiUniqueIdForReferenceGpsData(this.toGpsDataPoiKeyStr());
    }

    
    public String getPoiUniqueIdForReferenceGpsData(String poiUniqueIdOfInputIn) {
        return GpsData.getPoiUniqueIdForReferenceGpsData(this.toPoiUniqueId(false , poiUniqueIdOfInputIn));
    }
    
    
    /**
     * Uses the '@'-prefixed form, so logs show keys with '@' or '@@'.
     */
    @Override
    public String toString() {
        return toGpsDataPoiKeyStr();
    }

    

}
