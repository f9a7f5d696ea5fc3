package net.fennetro.js;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;

/**
 * Resolves Java classes by name against a list of package prefixes.
 */
public class FennetroJavaPackageWrap extends ScriptableObject {

	private final List<String> pkgLookup;

	public FennetroJavaPackageWrap(Scriptable scope, List<String> packages) {
		this.pkgLookup = packages;
		setParentScope(scope);
	}

	/* (non-Javadoc)
	 * @see org.mozilla.javascript.ScriptableObject#get(java.lang.String, org.mozilla.javascript.Scriptable)
	 */
	@Override
	public Object get(String name, Scriptable start) {
		// Classes found earlier are stored on this object and returned from here.
		Object retval = super.get(name, start);
		if (retval != NOT_FOUND) {
			return(retval);
		}
		//candidate names for the next lookup level
		List<String> nextLookupPackages = new ArrayList<String>(); 
		for (String pkg : pkgLookup) {
			String maybeFullName = pkg + "." + name;
			try {
				//Wrap and store the class if the name resolves to one
				Class<?> maybeClass = Class.forName(maybeFullName);
				// Needs a context entered on the current thread.
				Context context = Context.getCurrentContext();
				WrapFactory wrapFactory = context.getWrapFactory();
				Scriptable topLevelScope = ScriptableObject.getTopLevelScope(this);
				Scriptable wrapped = wrapFactory.wrapJavaClass(context, topLevelScope, maybeClass);
				wrapped.setPrototype(getPrototype());
				super.put(name, start, wrapped);
				return(wrapped);
			}
			catch (ClassNotFoundException nf) {
				nextLookupPackages.add(maybeFullName);
			}
		}
		// Failed names are not stored, so each access builds a new wrap. An unknown name never
		// reads as undefined.
		retval = new FennetroJavaPackageWrap(this, nextLookupPackages);
		return(retval);
	}

	/* (non-Javadoc)
	 * @see org.mozilla.javascript.ScriptableObject#get(int, org.mozilla.javascript.Scriptable)
	 */
	@Override
	public Object get(int index, Scriptable start) {
		return super.get(index, start);
	}

	/* (non-Javadoc)
	 * @see org.mozilla.javascript.ScriptableObject#getDefaultValue(java.lang.Class)
	 */
	@Override
	public Object getDefaultValue(Class<?> hint) {
		// In string contexts the wrap shows its prefixes, e.g. "java.util:net.fennetro.util".
		return(toString());
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return(pkgLookup.stream().collect(Collectors.joining(":")));
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FennetroJavaPackageWrap) {
			return(pkgLookup.equals(((FennetroJavaPackageWrap) obj).pkgLookup));
		}
		return(false);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return(pkgLookup.hashCode());
	}

	/* (non-Javadoc)
	 * @see org.mozilla.javascript.ScriptableObject#getClassName()
	 */
	@Override
	public String getClassName() {
		return("FennetroJavaPackageWrap");
	}

}
