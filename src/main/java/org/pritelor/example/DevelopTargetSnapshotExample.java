/*
 * Declares no members, so it builds no query conditions.
 */
package org.pritelor.example;

public class DevelopTargetSnapshotExample {
}
