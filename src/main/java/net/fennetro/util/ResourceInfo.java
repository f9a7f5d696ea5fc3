package net.fennetro.util;

final class ResourceInfo {
	public static final String REQ =  "REQ";
	public static final String API =  "API";
    public static final String URL = "URL";
	private final String type;
	private final String label;
    private final String resource;
	
	/**
	 * Constructs the ResourceInfo.
	 * 
	 * @param type The type of the resource: REQ=requirement, API=programmer, URL=http url 
	 * @param label The label to identify this resource, your own as you like
	 * @param resource The resource, e.g. for URL it contains the http url
	 */
	public ResourceInfo(String type, String label, String resource) {
		// The type check ignores case, and the stored type is upper case, so 'url' becomes 'URL'.
		if (!REQ.equalsIgnoreCase(type) && !ResourceInfo.API.equalsIgnoreCase(type) && !URL.equalsIgnoreCase(type)) {
			throw new IllegalArgumentException("Construction of ResourceInfo with illegal type=" + type);
		}
		if (label == null || label.length() < 1) {
			throw new IllegalArgumentException("Construction of ResourceInfo with empty lable");
		}
		this.type = type.toUpperCase();
		this.label = label;
		// Never null: getResource returns "" when no resource was given.
		this.resource = (resource == null ? "" : resource);
	}

	public String getType() {
		return this.type;
	}

	public String getLabel() {
		return this.label;
	}
	
	public String getResource() {
		return this.resource;
	}
	
   /**
    * Dump information in XML.
    * 
    * @param pretty "" or "\t" to have prettyfied XML for human eyes
    */
   public final String toXml(String pretty)
   {
      StringBuffer sb = new StringBuffer(256);
      if (pretty == null) pretty = "";
      // Each element starts on a new line, indented by one space plus pretty. For "\t" every line
      // begins with "\n \t".
      pretty = "\n " + pretty;
      sb.append(pretty).append("<ResourceInfo type='").append(getType()).append("' label='");
      sb.append(escapeXml(getLabel())).append("'>");
      sb.append(pretty).append(" ").append(escapeXml(getResource()));
      sb.append(pretty).append("</ResourceInfo>");
      return sb.toString();
   }

   private static String escapeXml(String s) {
      StringBuffer out = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         switch (c) {
            case '&': out.append("&amp;"); break;
            case '<': out.append("&lt;"); break;
            case '>': out.append("&gt;"); break;
            case '\'': out.append("&apos;"); break;
            case '"': out.append("&quot;"); break;
            default: out.append(c);
         }
      }
      return out.toString();
   }
}
