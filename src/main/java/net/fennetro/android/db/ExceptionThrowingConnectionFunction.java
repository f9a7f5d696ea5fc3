package net.fennetro.android.db;

/**
 * A pooled-connection task whose result is not used, for {@link DBClientBase#execNoThrow}.
 */
public interface ExceptionThrowingConnectionFunction extends DBClientBase.I_ConnectionLeaser<Object> {
}
