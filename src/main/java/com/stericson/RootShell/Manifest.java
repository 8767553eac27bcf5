/*
 * Declares one permission name as a constant for code references.
 */
package com.stericson.RootShell;

public final class Manifest {
	public static final class permission {
		public static final java.lang.String C2D_MESSAGE="com.pritafen.sniper1.permission.C2D_MESSAGE";
	}
}
