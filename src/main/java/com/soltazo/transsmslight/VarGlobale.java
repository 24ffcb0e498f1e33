package com.soltazo.transsmslight;

import android.app.Application;

public class VarGlobale extends Application {
	
	// Indicateur de version, true dans le cas de la version payante
	public static boolean isPro = false;
	

	private static VarGlobale singleton;
	  
    public static VarGlobale getInstance()
    {
        // Returns null until the platform has called onCreate on this Application.
        return singleton;
    }
 
    @Override
    public void onCreate()
    {
        super.onCreate();
        singleton = this;
    }
	
}
