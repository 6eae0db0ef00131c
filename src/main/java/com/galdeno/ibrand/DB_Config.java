package com.galdeno.ibrand;

public class DB_Config {
	
	// Database version shared by the local record databases
	public static int DB_VERSION = 26;
}
