/*
 * Forwards calls on the callback interface to a remote object through the RemoteRef held by
 * RemoteStub. The first static initializer checks once whether RemoteRef offers the four-argument
 * reflective invoke. If it does, the second initializer, which runs after it in textual order,
 * resolves the Method objects for ping, update and updateOneway. Each call then either hands its
 * Method, an argument array and a per-method hash to invoke, or opens a RemoteCall by index into
 * the operations table, writes the arguments in order and reads back any result. Every path
 * rethrows runtime and remote exceptions unchanged and wraps other checked exceptions in
 * UnexpectedException.
 */
package org.zenviVex.client.protocol.rmi;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;

import org.zenviVex.protocol.rmi.I_ZenviVexCallback;
import org.zenviVex.util.MsgUnitRaw;
import org.zenviVex.util.ZenviVexException;

/**
 * Client-side RMI stub for I_ZenviVexCallback. Each call goes through RemoteRef, using either
 * the reflective invoke or the older stream-based call, chosen once at class load.
 */
public final class RmiCallbackServer_Stub extends RemoteStub implements I_ZenviVexCallback, Remote {
    /**
     * Passed to newCall on the stream-based path only; the reflective path sends a separate hash
     * for each method instead.
     */
    private static final long interfaceHash = 5060511656075398109L;
    
    private static final long serialVersionUID = 2L;
    
    /**
     * The index given to newCall selects an entry here (0 for ping, 1 for update, 2 for
     * updateOneway), so the entries must keep this order.
     */
    private static final Operation[] operations = {
	new Operation("java.lang.String ping(java.lang.String)"),
	new Operation("java.lang.String update(java.lang.String, org.zenviVex.util.MsgUnitRaw[])[]"),
	new Operation("void updateOneway(java.lang.String, org.zenviVex.util.MsgUnitRaw[])")
    };
    
    /**
     * Leaves the inherited ref unset; every call dereferences ref, so it has to be in place before
     * any method is used.
     */
    public RmiCallbackServer_Stub() {
        super();
    }
    
    /**
     * Stores the remote reference in the inherited ref field, through which all three calls are
     * dispatched.
     */
    public RmiCallbackServer_Stub(RemoteRef ref) {
        super(ref);
    }

    /**
     * Class handles cached on first lookup; each is read into a local, loaded only if still null,
     * then written back.
     */
    static Class remoteRefClass;
    static Class remoteClass;
    static Class methodClass;
    static Class objectArrayClass;

    /**
     * Stays true only when RemoteRef has invoke(Remote, Method, Object[], long) and all three
     * interface methods then resolve; otherwise calls use newCall, invoke(RemoteCall) and done.
     */
    private static boolean useNewInvoke;
    static {
        try {
            Class remoteRefClass0 = remoteRefClass;
            if (remoteRefClass0 == null) {
                remoteRefClass0 = classForName("java.rmi.server.RemoteRef");
                remoteRefClass = remoteRefClass0;
            }
            Class[] types = new Class[4];
            Class remoteClass0 = remoteClass;
            if (remoteClass0 == null) {
                remoteClass0 = classForName("java.rmi.Remote");
                remoteClass = remoteClass0;
            }
            types[0] = remoteClass0;
            Class methodClass0 = methodClass;
            if (methodClass0 == null) {
                methodClass0 = classForName("java.lang.reflect.Method");
                methodClass = methodClass0;
            }
            types[1] = methodClass0;
            Class objectArrayClass0 = objectArrayClass;
            if (objectArrayClass0 == null) {
                objectArrayClass0 = classForName("[Ljava.lang.Object;");
                objectArrayClass = objectArrayClass0;
 	    }
            types[2] = objectArrayClass0;
            types[3] = java.lang.Long.TYPE;
            // Only probes for the method's existence; NoSuchMethodException selects the older
            // path, while a class that classForName cannot load escapes as NoClassDefFoundError
            // and fails class initialization.
            remoteRefClass0.getMethod("invoke", types);
            useNewInvoke = true;
        } catch (NoSuchMethodException ex) {
            useNewInvoke = false;
        }
    }

    /**
     * Static initializers cannot throw checked exceptions, so ClassNotFoundException is rethrown
     * as the unchecked NoClassDefFoundError.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
	} catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
 	}
    }

    static Class callbackClass;
    static Class stringClass;
    private static Method pingMethod;

    public String ping(String arg0)      throws java.rmi.RemoteException {

        try {
            if (useNewInvoke) {
                // The returned Object is cast, so a non-String result raises ClassCastException,
                // which the RuntimeException clause below rethrows as is.
                Object result = ref.invoke(this, pingMethod, new Object[] {arg0}, 3857789348218197513L);
                return (java.lang.String) result;
            } else {
	    RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
	    try {
			ObjectOutput out = call.getOutputStream();
			out.writeObject(arg0);
	    } catch (IOException ex) {
			throw new MarshalException("error marshalling arguments", ex);
	    }
	    
	    // Performs the call; the result stream is read only after it returns.
	    ref.invoke(call);
	    try {
			ObjectInput inp = call.getInputStream();
			java.lang.String result = (java.lang.String) inp.readObject();
			return result;
	    } catch (IOException ex) {
			throw new UnmarshalException("error unmarshalling return",
						 ex);
	    } catch (ClassNotFoundException ex) {
			throw new UnmarshalException("error unmarshalling return",
						 ex);
	    } finally {
			// Runs whether reading succeeds or fails, so the reference can release or reuse the
			// call's connection.
			ref.done(call);
	    }
            }
        } catch (RuntimeException exobj) {
            // MarshalException and UnmarshalException are RemoteExceptions, so they pass through
            // the next clause unchanged; only other checked exceptions get wrapped.
            throw exobj;
        } catch (java.rmi.RemoteException exobj) {
            throw exobj;
        } catch (java.lang.Exception exobj) {
            throw new UnexpectedException("undeclared checked exception", exobj);
        }
        
    }

    static Class msgUnitRawArrayClass;
    private static Method updateMethod;

    public String[] update(String arg0,MsgUnitRaw[] arg1)      throws java.rmi.RemoteException,org.zenviVex.util.ZenviVexException {

        try {
            if (useNewInvoke) {
                // Both arguments travel in one array in declared order; a null arg1 is sent as a
                // null element.
                Object result = ref.invoke(this, updateMethod, new Object[] {arg0,arg1}, 6210734058369275457L);
                return (java.lang.String[]) result;
            } else {
	    // Index 1 selects update in the operations table.
	    RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
	    try {
			ObjectOutput out = call.getOutputStream();
			out.writeObject(arg0);
			// Written in the order the remote side reads them: the string first, then the message
			// array.
			out.writeObject(arg1);
	    } catch (IOException ex) {
			throw new MarshalException("error marshalling arguments", ex);
	    }
	    
	    ref.invoke(call);
	    try {
			ObjectInput inp = call.getInputStream();
			java.lang.String[] result = (java.lang.String[]) inp.readObject();
			return result;
	    } catch (IOException ex) {
			throw new UnmarshalException("error unmarshalling return",
						 ex);
	    } catch (ClassNotFoundException ex) {
			throw new UnmarshalException("error unmarshalling return",
						 ex);
	    } finally {
			ref.done(call);
	    }
            }
        } catch (RuntimeException exobj) {
            throw exobj;
        } catch (java.rmi.RemoteException exobj) {
            throw exobj;
        } catch (org.zenviVex.util.ZenviVexException exobj) {
            // Lets the declared application exception from update reach the caller as is instead
            // of being wrapped in UnexpectedException.
            throw exobj;
        } catch (java.lang.Exception exobj) {
            throw new UnexpectedException("undeclared checked exception", exobj);
        }
        
    }

    private static Method updateOnewayMethod;

    public void updateOneway(String arg0,MsgUnitRaw[] arg1)      throws java.rmi.RemoteException {

        try {
            if (useNewInvoke) {
                // The value returned by invoke is discarded, since updateOneway returns void.
                ref.invoke(this, updateOnewayMethod, new Object[] {arg0,arg1}, -1342354437498415084L);
                return;
            } else {
	    RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
	    try {
			ObjectOutput out = call.getOutputStream();
			out.writeObject(arg0);
			out.writeObject(arg1);
	    } catch (IOException ex) {
			throw new MarshalException("error marshalling arguments", ex);
	    }
	    
	    // No result stream is read for this void method, so done follows the call directly.
	    ref.invoke(call);
	    ref.done(call);
            }
        } catch (RuntimeException exobj) {
            throw exobj;
        } catch (java.rmi.RemoteException exobj) {
            throw exobj;
        } catch (java.lang.Exception exobj) {
            throw new UnexpectedException("undeclared checked exception", exobj);
        }
        
    }
    static {
        // the interface methods are only looked up when the reflective invoke is available
        if (useNewInvoke) {
        // If any lookup below fails, useNewInvoke is cleared and every call takes the stream path,
        // even when earlier Method fields were already set.
        try {
            if (callbackClass == null) {
                callbackClass = classForName("org.zenviVex.protocol.rmi.I_ZenviVexCallback");
            }
 	    Class[] params = new Class[1];
            Class stringClass0 = stringClass;
            if (stringClass0 == null) {
                stringClass0 = classForName("java.lang.String");
                stringClass = stringClass0;
 	    }
            params[0] = stringClass0;
            pingMethod = callbackClass.getMethod("ping", params);
            if (callbackClass == null) {
                callbackClass = classForName("org.zenviVex.protocol.rmi.I_ZenviVexCallback");
            }
 	    params = new Class[2];
            Class stringClass1 = stringClass0;
            if (stringClass1 == null) {
                stringClass1 = classForName("java.lang.String");
                stringClass = stringClass1;
 	    }
            params[0] = stringClass1;
            Class msgUnitRawArrayClass0 = msgUnitRawArrayClass;
            if (msgUnitRawArrayClass0 == null) {
                msgUnitRawArrayClass0 = classForName("[Lorg.zenviVex.util.MsgUnitRaw;");
                msgUnitRawArrayClass = msgUnitRawArrayClass0;
 	    }
            params[1] = msgUnitRawArrayClass0;
            updateMethod = callbackClass.getMethod("update", params);
            if (callbackClass == null) {
                callbackClass = classForName("org.zenviVex.protocol.rmi.I_ZenviVexCallback");
            }
 	    params = new Class[2];
            Class stringClass2 = stringClass;
            if (stringClass2 == null) {
                stringClass2 = classForName("java.lang.String");
                stringClass = stringClass2;
 	    }
            params[0] = stringClass2;
            // Reuses the array class resolved for update just above, so the class is loaded at
            // most once here.
            Class msgUnitRawArrayClass1 = msgUnitRawArrayClass0;
            if (msgUnitRawArrayClass1 == null) {
                msgUnitRawArrayClass1 = classForName("[Lorg.zenviVex.util.MsgUnitRaw;");
                msgUnitRawArrayClass = msgUnitRawArrayClass1;
 	    }
            params[1] = msgUnitRawArrayClass1;
            updateOnewayMethod = callbackClass.getMethod("updateOneway", params);
 	} catch (NoSuchMethodException ex) {
            useNewInvoke = false;
 	}
        }
    }
    
}
