/*
 * Declares a public class that has no fields or methods.
 */
package org.zenrovel.io;

public class ByteBufferManagement {
}
