/*
 * Decides whether a GPS record passes a filter by running a JavaScript expression against it and
 * reading the result as a boolean. eval exposes the record to the script and falls back to the
 * caller's default on any failure. matchingFilter applies a list of expressions to one record and
 * reports the first that matches.
 */
package net.fennetro.model.rules;

import java.util.List;

import net.fennetro.genui.JsWrapper;
import net.fennetro.genui.PoiConfig;
import net.fennetro.js.JavascriptInterpreter;
import net.fennetro.js.sandboxsafe.JsPoiBean;
import net.fennetro.poireplacevariable.I_FennetroResolver;
import net.fennetro.util.GpsData;
import net.fennetro.util.FennetroConstants;

import org.mozilla.javascript.RhinoException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FilterPoiAttrib {
	private final Logger log = LoggerFactory.getLogger("FilterPoiAttrib");
	private final GpsData gpsData;
	private final String expression;
	private final PoiConfig poiConfig;
	/**
	 * Left null by the three-argument constructor and passed to JsPoiBean as is.
	 */
	private I_FennetroResolver fennetroResolver;

	public FilterPoiAttrib(GpsData gpsData, String expression, PoiConfig poiConfig) {
		this.gpsData = gpsData;
		this.expression = expression;
		this.poiConfig = poiConfig;
	}
	public FilterPoiAttrib(GpsData gpsData, String expression, PoiConfig poiConfig, I_FennetroResolver fennetroResolver) {
		this(gpsData, expression, poiConfig);
		this.fennetroResolver = fennetroResolver;
	}

	public GpsData getGpsData() {
		return gpsData;
	}

	public String getExpression() {
		return expression;
	}

	public PoiConfig getPoiConfig() {
		return poiConfig;
	}

	/**
	 * A null or empty expression returns dft without starting a script. A Boolean result is
	 * returned as is, and any other non-null result goes through toBooleanRelaxed with dft as
	 * fallback. A null result or any exception yields dft.
	 */
	public boolean eval(boolean dft) {
		try {
			if (expression == null || expression.length() == 0)
				return dft;

			JsWrapper js = new JsWrapper(true);
			js.initFennetroJsPackage();

			try {
				if (gpsData != null) {
					// The same bean is bound under both names, so scripts may use either gpsData
					// or poiBean; if gpsData is null, neither name is bound.
					JsPoiBean poiBean = new JsPoiBean(gpsData, fennetroResolver);
					js.addGlobalObjectToJs("gpsData", poiBean);
					js.addGlobalObjectToJs("poiBean", poiBean);
				}

				Object result = js.evalWithReturnObject(getExpression());
				if (result != null) {
					if (result instanceof Boolean) {
						return (Boolean) result;
					} else {
						return FennetroConstants.toBooleanRelaxed(result.toString(), dft);
					}
				}
			} catch (RhinoException e) {
				log.error("Javascript native eval failed for: " + getExpression() + ":" + e.toString());
			}

			return dft;
		} catch (Throwable e) {
			e.printStackTrace();
			return dft;
		}
	}

	@Override
	public String toString() {
		// A null expression concatenates as the text null, giving "null for <logId>".
		String r = getExpression();
		if (gpsData != null)
			r += " for " + gpsData.getLogId();
		return r;
	}

	/**
	 * A null list gives null, while an empty list gives a non-null message, so it counts as a
	 * match. Otherwise this returns the first expression in list order that evaluates true under
	 * default false, or null if none does. Example: filters [a, b] with a false and b true return
	 * b.
	 */
	public static String matchingFilter(GpsData gpsData, List<String> filters, PoiConfig poiConfig,
			I_FennetroResolver fennetroResolver) {

		if (filters == null)
			return null;

		if (filters.size() == 0)
			return "No filters to apply, everything matches";

		for (String filterExpression : filters) {
			FilterPoiAttrib filterPoiAttrib = new FilterPoiAttrib(gpsData, filterExpression, poiConfig,
					fennetroResolver);
			if (filterPoiAttrib.eval(false)) {
				return filterExpression;
			}
		}

		return null;
	}

	public static void main(String[] args) {
		JavascriptInterpreter jsi = new JavascriptInterpreter(true, true);
		Object r = jsi.evalOnPersistentContextWithReturnObject("var a=1; true==true");
		System.out.println("var a=1; true==true ---> " + r);
		r = jsi.evalOnPersistentContextWithReturnObject("var a=1; true==true; var b=2;");
		System.out.println("var a=1; true==true; var b=2; ---> " + r);
		r = jsi.evalOnPersistentContextWithReturnObject("var b=2;");
		System.out.println("var b=2; ---> " + r);
		r = jsi.evalOnPersistentContextWithReturnObject("1==5;");
		System.out.println("1==5; ---> " + r);
		r = jsi.evalOnPersistentContextWithReturnObject("var a=0;");
		System.out.println("var a=0; ---> " + r);

		GpsData gpsData = new GpsData("$FENNETRO,a=1,@huawei/vater//text=bla");
		System.out.println(gpsData.getInfo("@huawei/vater//text"));
		System.out.println(gpsData.getPoiValue("@huawei/vater//text", ""));
		System.out.println(gpsData.getPoiValue("text", ""));

		FilterPoiAttrib fpa = new FilterPoiAttrib(gpsData,
				"//Ein Label; \n" +
						"poiBean.getValue('std.a', 0) == 1 && poiBean.getValue('poi.text', '') == 'bla' && gpsData.getValue('b', 'xx') == 'xx'"
				, null);
		System.out.println("FilterPoiAttrib -> " + fpa.eval(false));
	}

}
