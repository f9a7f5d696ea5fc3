/*
 * Forwards each call on the I_ZenviVex interface to a remote object over Java RMI and returns the
 * deserialized result. At class load, a static initializer probes RemoteRef once. The shared
 * useNewInvoke flag then decides, in every method, between two paths. One is a single reflective
 * ref.invoke keyed by a per-method hash. The other is a step-by-step RemoteCall that writes the
 * arguments, invokes, reads the result and releases the call. The Method fields and the operations
 * table are the lookup sources for these two paths, so their entries must stay in step with the
 * interface methods.
 */
package org.zenviVex.protocol.rmi;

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

import org.zenviVex.util.MsgUnitRaw;
import org.zenviVex.util.ZenviVexException;

/**
 * Client-side RMI proxy for I_ZenviVex. Each method forwards its arguments through the inherited
 * RemoteRef and returns the remote result. No business logic runs here.
 */
public final class ZenviVexImpl_Stub
    extends RemoteStub
    implements I_ZenviVex, Remote
{
    /**
     * Entries are addressed by position on the fallback path: erase passes 0, get 1, and so on up
     * to unSubscribe at 7. Reordering entries without changing those indices would make newCall
     * name the wrong signature.
     */
    private static final Operation[] operations = {
        new Operation("java.lang.String erase(java.lang.String, java.lang.String, java.lang.String)[]"),
        new Operation("org.zenviVex.util.MsgUnitRaw get(java.lang.String, java.lang.String, java.lang.String)[]"),
        new Operation("java.lang.String ping(java.lang.String)"),
        new Operation("java.lang.String publish(java.lang.String, org.zenviVex.util.MsgUnitRaw)"),
        new Operation("java.lang.String publishArr(java.lang.String, org.zenviVex.util.MsgUnitRaw[])[]"),
        new Operation("void publishOneway(java.lang.String, org.zenviVex.util.MsgUnitRaw[])"),
        new Operation("java.lang.String subscribe(java.lang.String, java.lang.String, java.lang.String)"),
        new Operation("java.lang.String unSubscribe(java.lang.String, java.lang.String, java.lang.String)[]")
    };
    
    /**
     * Sent with every fallback-path call to identify the interface. It must stay equal to the
     * value the remote side expects for I_ZenviVex.
     */
    private static final long interfaceHash = -2391834643704077203L;
    
    /**
     * Fixes the serialization identity of the stub, which is Serializable through RemoteStub. A
     * serialized stub can be read back only by a class carrying the same value.
     */
    private static final long serialVersionUID = 2;
    
    /**
     * Written once by the static initializer and then only read. Class initialization completes
     * before any method of this class can run, so every call sees the final value.
     */
    private static boolean useNewInvoke;
    /**
     * Read only when useNewInvoke is true. In that case the initializer has assigned all eight,
     * because any failed lookup resets the flag to false.
     */
    private static java.lang.reflect.Method $method_erase_0;
    private static java.lang.reflect.Method $method_get_1;
    private static java.lang.reflect.Method $method_ping_2;
    private static java.lang.reflect.Method $method_publish_3;
    private static java.lang.reflect.Method $method_publishArr_4;
    private static java.lang.reflect.Method $method_publishOneway_5;
    private static java.lang.reflect.Method $method_subscribe_6;
    private static java.lang.reflect.Method $method_unSubscribe_7;
    
    // Use RemoteRef.invoke(Remote, Method, Object[], long) when available, else fall back to the operations table
    static {
	try {
	    java.lang.Class<?> remoteRefCl = RemoteRef.class;
	    java.lang.Class<?> remoteCl = Remote.class;
	    java.lang.Class<?> methodCl = Method.class;
	    // Only whether this lookup succeeds matters; the returned Method is discarded. If
	    // RemoteRef lacks the four-argument invoke, NoSuchMethodException jumps to the catch
	    // before useNewInvoke is set.
	    remoteRefCl.getMethod("invoke", new java.lang.Class<?>[] {
		remoteCl, methodCl, Object[].class,
		long.class
	    });

	    // Set before the interface lookups. If a later lookup fails, the catch puts it back to
	    // false, so the reflective path is never taken with an unresolved Method.
	    useNewInvoke = true;
	    java.lang.Class<?> $class_I_ZenviVex =
		I_ZenviVex.class;
	    // The parameter types must match the I_ZenviVex declaration exactly. Otherwise getMethod
	    // throws NoSuchMethodException and the whole class falls back to the operations table.
	    $method_erase_0 = $class_I_ZenviVex.getMethod("erase", new java.lang.Class<?>[] {
		String.class, String.class, String.class
	    });
	    $method_get_1 = $class_I_ZenviVex.getMethod("get", new java.lang.Class<?>[] {
		String.class, String.class, String.class
	    });
	    $method_ping_2 = $class_I_ZenviVex.getMethod("ping", new java.lang.Class<?>[] {
		String.class
	    });
	    $method_publish_3 = $class_I_ZenviVex.getMethod("publish", new java.lang.Class<?>[] {
		String.class, MsgUnitRaw.class
	    });
	    $method_publishArr_4 =
		$class_I_ZenviVex.getMethod("publishArr", new java.lang.Class<?>[] {
		    String.class, MsgUnitRaw[].class
		});

	    $method_publishOneway_5 =
		$class_I_ZenviVex.getMethod("publishOneway", new java.lang.Class<?>[] {
		    String.class, MsgUnitRaw[].class
		});
	    $method_subscribe_6 =
		$class_I_ZenviVex.getMethod("subscribe", new java.lang.Class<?>[] {
		    String.class, String.class, String.class
		});

	    $method_unSubscribe_7 =
		$class_I_ZenviVex.getMethod("unSubscribe", new java.lang.Class<?>[] {
		    String.class, String.class, String.class
		});

	} catch (NoSuchMethodException e) {
	    // Any NoSuchMethodException lands here, whether from the RemoteRef probe or from an
	    // interface lookup. Method fields assigned before the failure stay set but are no longer
	    // read.
	    useNewInvoke = false;
	}
    }
    
    /**
     * Creates a stub without a RemoteRef. A call made before a reference is present dereferences a
     * null ref, and the resulting NullPointerException passes through the RuntimeException catch
     * unchanged.
     */
    public ZenviVexImpl_Stub() {
    }
    
    /**
     * The given ref carries the endpoint and does all transport. Every method below reaches the
     * server only through it.
     */
    public ZenviVexImpl_Stub(RemoteRef ref) {
	super(ref);
    }
    
    public String[] erase(String $param_String_1, String $param_String_2,
			  String $param_String_3)
	throws RemoteException, ZenviVexException
    {
	// The catch order below matters. Runtime, remote and ZenviVexException pass through
	// unchanged. Any other checked exception is not declared by the interface, so it is wrapped in
	// UnexpectedException.
	try {
	    if (useNewInvoke) {
		// The long is the hash identifying erase on this path. It replaces the operations index
		// and interfaceHash used in the else branch.
		Object $result = ref.invoke(this, $method_erase_0, new Object[] {
		    $param_String_1, $param_String_2, $param_String_3
		}, -4045762247513629460L);

		// A null result casts to null. A result of another type throws ClassCastException, which
		// the RuntimeException catch rethrows unchanged.
		return ((String[]) $result); }
	    else {
		// Index 0 selects the erase signature in operations.
		RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
		try {
		    // Arguments are written in declaration order, and the receiving side reads them back
		    // in that same order.
		    ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		    out.writeObject($param_String_2);
		    out.writeObject($param_String_3);
		} catch (IOException e) {
		    // The failure surfaces as MarshalException, which is a RemoteException, so the outer
		    // filter rethrows it unchanged.
		    throw new MarshalException("error marshalling arguments", e);
		}
		// Sends the call and waits for the outcome. An exception thrown by the server surfaces
		// from this call, so the result stream is not read.
		ref.invoke(call);
		try {
		    ObjectInput in = call.getInputStream();
		    Object $result = in.readObject();
		    return ((String[]) $result);
		} catch (IOException e) {
		    // Both read failures map to UnmarshalException. The caller sees one RemoteException
		    // type whether the bytes were bad or the result class is missing locally.
		    throw new UnmarshalException("error unmarshalling return", e);
		} catch (ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling return", e);
		} finally {
		    // Runs after the result is read and also when a read fails, so the call is released on
		    // both outcomes.
		    ref.done(call);
		}
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (ZenviVexException e) {
	    throw e;
	} catch (Exception e) {
	    // Reached only by a checked exception outside the declared list, such as an exception from
	    // the server that erase does not declare. The original is kept as the cause.
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public MsgUnitRaw[] get(String $param_String_1, String $param_String_2,
			 String $param_String_3)
	throws RemoteException, ZenviVexException
    {
	// Same flow as erase, but with operation index 1, its own method hash and a MsgUnitRaw[]
	// result.
	try {
	    if (useNewInvoke) {
		Object $result = ref.invoke(this, $method_get_1, new Object[] {
		    $param_String_1, $param_String_2, $param_String_3
		}, 2942332406631843504L);

		// A non-array reply throws ClassCastException here, which passes through the runtime
		// catch.
		return ((MsgUnitRaw[]) $result); }
	    else {
		RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
		try {
		    ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		    out.writeObject($param_String_2);
		    out.writeObject($param_String_3);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		try {
		    ObjectInput in = call.getInputStream();
		    Object $result = in.readObject();
		    return ((MsgUnitRaw[]) $result);
		} catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling return", e);
		} catch (ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (ZenviVexException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * ping declares no ZenviVexException, so one arriving here falls into the generic catch and
     * is wrapped in UnexpectedException.
     */
    public String ping(String $param_String_1) throws RemoteException {
	// Same two paths as erase with one argument. Because the filter has no ZenviVexException
	// branch, only RuntimeException and RemoteException pass through unchanged.
	try {
	    if (useNewInvoke) {
		Object $result = ref.invoke(this, $method_ping_2, new Object[] {
		    $param_String_1
		}, 3857789348218197513L);

		return ((String) $result); }
	    else {
		// Index 2 selects the ping signature.
		RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
		try {
		    ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		try {
		    ObjectInput in = call.getInputStream();
		    Object $result = in.readObject();
		    return ((String) $result);
		} catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling return", e);
		} catch (ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String publish(String $param_String_1,
			  MsgUnitRaw $param_MsgUnitRaw_2)
	throws RemoteException, ZenviVexException
    {
	try {
	    if (useNewInvoke) {
		Object $result = ref.invoke(this, $method_publish_3, new Object[] {
		    $param_String_1, $param_MsgUnitRaw_2
		}, -5908186094925195112L);

		return ((String) $result); }
	    else {
		// Index 3 selects the publish signature, which takes a single MsgUnitRaw.
		RemoteCall call = ref.newCall(this, operations, 3, interfaceHash);
		try {
		    ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		    // If writing the MsgUnitRaw fails with an IOException, for example because it cannot
		    // be serialized, the failure becomes MarshalException.
		    out.writeObject($param_MsgUnitRaw_2);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		try {
		    ObjectInput in = call.getInputStream();
		    Object $result = in.readObject();
		    return ((String) $result);
		} catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling return", e);
		} catch (ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (ZenviVexException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String[] publishArr(String $param_String_1,
			      MsgUnitRaw[] $param_MsgUnitRaw_2)
	throws RemoteException, ZenviVexException
    {
	try {
	    if (useNewInvoke) {
		Object $result = ref.invoke(this, $method_publishArr_4, new Object[] {
		    $param_String_1, $param_MsgUnitRaw_2
		}, -9103453970701910531L);

		return ((String[]) $result); }
	    else {
		// Index 4 selects publishArr, which sends a MsgUnitRaw array and receives a String array.
		RemoteCall call = ref.newCall(this, operations, 4, interfaceHash);
		try {
		    ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		    // The array is written as one object. A null array arrives as null, not as an empty
		    // array.
		    out.writeObject($param_MsgUnitRaw_2);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		try {
		    ObjectInput in = call.getInputStream();
		    Object $result = in.readObject();
		    return ((String[]) $result);
		} catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling return", e);
		} catch (ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (ZenviVexException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    
    /**
     * Returns nothing and declares no ZenviVexException. Such an exception would reach the
     * caller wrapped in UnexpectedException.
     */
    public void publishOneway(String $param_String_1,
			      MsgUnitRaw[] $param_MsgUnitRaw_2)
	throws RemoteException
    {
	try {
	    if (useNewInvoke) {
		// The return value of invoke is discarded because the method is void.
		ref.invoke(this, $method_publishOneway_5, new Object[] {
		    $param_String_1, $param_MsgUnitRaw_2
		}, -6212075810514838555L);

	    } else {
		// Index 5 selects publishOneway in the operations table.
		RemoteCall call = ref.newCall(this, operations, 5, interfaceHash);
		try {
		    ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		    out.writeObject($param_MsgUnitRaw_2);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		// No result is read, so the call is released as soon as ref.invoke returns.
		ref.done(call);
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    public String subscribe(String $param_String_1,
			    String $param_String_2, String $param_String_3)
	throws RemoteException, ZenviVexException
    {
	// Same flow as erase with operation index 6 and a single String result.
	try {
	    if (useNewInvoke) {
		Object $result = ref.invoke(this, $method_subscribe_6, new Object[] {
		    $param_String_1, $param_String_2, $param_String_3
		}, 6351704597250554008L);

		return ((String) $result); }
	    else {
		// Index 6 selects the subscribe signature.
		RemoteCall call = ref.newCall(this, operations, 6, interfaceHash);
		try {
		    ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		    out.writeObject($param_String_2);
		    out.writeObject($param_String_3);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		try {
		    ObjectInput in = call.getInputStream();
		    Object $result = in.readObject();
		    return ((String) $result);
		} catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling return", e);
		} catch (ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (ZenviVexException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }

    /**
     * Same flow as erase with operation index 7 and a String array result.
     */
    public String[] unSubscribe(String $param_String_1,
			      String $param_String_2, String $param_String_3)
	throws RemoteException, ZenviVexException
    {
	try {
	    if (useNewInvoke) {
		Object $result = ref.invoke(this, $method_unSubscribe_7, new Object[] {
		    $param_String_1, $param_String_2, $param_String_3
		}, -9020186460940637461L);

		return ((String[]) $result); }
	    else {
		// Index 7 selects unSubscribe, the last entry in operations.
		RemoteCall call = ref.newCall(this, operations, 7, interfaceHash);
		try {
		    ObjectOutput out = call.getOutputStream();
		    out.writeObject($param_String_1);
		    out.writeObject($param_String_2);
		    out.writeObject($param_String_3);
		} catch (IOException e) {
		    throw new MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		try {
		    ObjectInput in = call.getInputStream();
		    Object $result = in.readObject();
		    return ((String[]) $result);
		} catch (IOException e) {
		    throw new UnmarshalException("error unmarshalling return", e);
		} catch (ClassNotFoundException e) {
		    throw new UnmarshalException("error unmarshalling return", e);
		} finally {
		    ref.done(call);
		}
	    }
	} catch (RuntimeException e) {
	    throw e;
	} catch (RemoteException e) {
	    throw e;
	} catch (ZenviVexException e) {
	    throw e;
	} catch (Exception e) {
	    throw new UnexpectedException("undeclared checked exception", e);
	}
    }
}
