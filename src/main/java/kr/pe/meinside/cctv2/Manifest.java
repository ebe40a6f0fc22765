/*
 * Holds the app's custom permission name as a constant generated from its manifest.
 */
package kr.pe.meinside.cctv2;

/**
 * 
 * generated constants from AndroidManifest.xml
 *
 */
public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE= "kr.pe.meinside.cctv2.permission.C2D_MESSAGE";
	}
}
