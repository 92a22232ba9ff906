/*
 * Exposes the framework version as a constant and a static getter.
 */
package com.dorribex.core;

public class FrameWorkInfo {
    public final static String version = "1.25";
    
    public static String getVersion(){
        return version;
    }
    
}
