package com.torbemex.ppcs_api;

/**
 * Settings of the WiPN push path. DPS_SERVER, DPS_PORT and DPS_KEY come from the manifest
 * meta-data of the same names (DPS_Service.DPS_Init).
 */
public class ConstantsDPS {
	/** Application name sent to the subscribe servers; also the name of the token preferences. */
	public static final String GAPP_NAME = "gcd10000";
	/** Key of the NDT library's own encryption (16 characters). */
	public static final String AES128KEY = "YOUR_AES128_KEY_";
	/** NDT initialisation string issued with the push service. */
	public static final String INITSTRING = "YOUR_NDT_INITSTRING";
	/** Key of WiPN_StringEncDec for query and subscribe messages; its first 16 characters are used. */
	public static final String GENCDEC_KEY = "YOUR_WIPN_ENCDEC_KEY";
	/** DIDs of the WiPN query servers. */
	public static final String[] QUERY_DID = { "WIPN-000001-QUERY", "WIPN-000002-QUERY" };
	public static String DPS_SERVER;
	public static int DPS_PORT;
	public static String DPS_KEY;
}
