/*
 * Declares an empty final class that has no fields or methods.
 */
package net.fennetro.android.ui.inputview;

public final class InputViewBase$$ExternalSyntheticBackport0 {}
