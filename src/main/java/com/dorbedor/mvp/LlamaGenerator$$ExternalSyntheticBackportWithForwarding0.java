/*
 * Declares an empty final class with no fields or methods of its own.
 */
package com.dorbedor.mvp;

public final class LlamaGenerator$$ExternalSyntheticBackportWithForwarding0 {}
