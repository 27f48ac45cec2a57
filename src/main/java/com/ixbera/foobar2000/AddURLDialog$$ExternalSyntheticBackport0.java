/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.ixbera.foobar2000;

public final class AddURLDialog$$ExternalSyntheticBackport0 {
}
