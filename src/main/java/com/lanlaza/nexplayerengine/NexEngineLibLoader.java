/*
 * Chooses and loads the native engine libraries for the SDK type reported by NexPlayer. A STATIC
 * build loads a single engine library whose name carries platform and CPU suffixes from
 * NexSystemInfo. Other types load the adaptation layer and factory libraries and then the engine,
 * and VM also loads ViewRightVideoMarkClient before them. getNexPlayerEngineLibName builds the
 * engine name used in both paths.
 */
package com.lanlaza.nexplayerengine;

public class NexEngineLibLoader {

    private static String TAG = "NexEngineLibLoader";

    public static void LoadLib() {

        NexPlayer.NexSDKType currentSDKType = NexPlayer.getSDKType();

        NexLog.d(TAG, "Loading libraries for SDK Type:" + currentSDKType);

        String NexLibName = getNexPlayerEngineLibName(currentSDKType);

        /*
        If SDK Type is static SDK, then just load the nexplayerengine lib
         */
        if(currentSDKType == NexPlayer.NexSDKType.STATIC){
            System.loadLibrary(NexLibName);
            NexLog.d(TAG, "Load " + NexLibName + ".so file!");
        } else {
        	if(currentSDKType == NexPlayer.NexSDKType.VM){
        		System.loadLibrary("ViewRightVideoMarkClient");
        	}
            // Load adaptation lib.
            System.loadLibrary("nexadaptation_layer_for_dlsdk");
            NexLog.d(TAG, "Loading nexadaptation_layer_for_dlsdk.");

            // Load nexalfactory lib
            System.loadLibrary("nexalfactory");
            NexLog.d(TAG, "Loading nexalfactory.");

            // Load the engine of the current player
            System.loadLibrary(NexLibName);
            NexLog.d(TAG, "Loading " + NexLibName);
        }

    }

    /**
     * VM gives "nexplayerengine_vm". STATIC with platform code 48 and CPU code 7 gives
     * "nexplayerengine_GINGERBREAD_CORTEXA8". Any other type keeps the plain "nexplayerengine".
     */
    public static String getNexPlayerEngineLibName(NexPlayer.NexSDKType sdkType){

        String NexPlayerEngineLibName = "nexplayerengine";

        if(sdkType == NexPlayer.NexSDKType.VM){
            NexPlayerEngineLibName = "nexplayerengine_vm";
        } else {
            if(sdkType == NexPlayer.NexSDKType.STATIC){
                /*
                e.g. nexplayerengine_GINGERBREAD_ARMV5
                     nexplayerengine_GINGERBREAD_CORTEXA8
                */
                NexPlayerEngineLibName = "nexplayerengine" + GetPlatformName() +
                        GetCPUName();
            }
        }

        return NexPlayerEngineLibName;
    }

    /**
     * Codes 21, 22, 33 and 34 all share the _FROYO suffix, and the listed codes from 68 up to 176
     * share _KITKAT. Code 0 and unlisted codes give an empty suffix, so the name then carries only
     * the CPU part, e.g. "nexplayerengine_CORTEXA8".
     */
    private static String GetPlatformName() {

        String platform = "";

        switch (NexSystemInfo.getPlatformInfo()) {

            case 0:
                platform = "";
                break;
            case 21:
                platform = "_FROYO";
                break;
            case 22:
                platform = "_FROYO";
                break;
            case 33:
                platform = "_FROYO";
                break;
            case 34:
                platform = "_FROYO";
                break;
            case 48:
                platform = "_GINGERBREAD";
                break;
            case 49:
                platform = "_HONEYCOMB";
                break;
            case 64:
                platform = "_ICECREAM";
                break;
            case 67:
            case 65:
                platform = "_JELLYBEAN";
                break;
            case 68:
            case 80:
            case 96:
            case 112:
            case 128:
            case 144:
            case 160:
            case 176:
                platform = "_KITKAT";
                break;
            default:
                platform = "";
                break;
        }

        return platform;
    }

    /**
     * CPU codes 5 and 6 select the ARMV5 and ARMV6 builds. Code 7 and any other value fall back to
     * _CORTEXA8, so a STATIC library name always ends with a CPU suffix.
     */
    private static String GetCPUName() {

        String cpuname = "";

        switch (NexSystemInfo.getCPUInfo()) {

            case 5:
                cpuname = "_ARMV5";
                break;
            case 6:
                cpuname = "_ARMV6";
                break;
            case 7:
                cpuname = "_CORTEXA8";
                break;
            default:
                cpuname = "_CORTEXA8";
                break;
        }

        return cpuname;
    }

}
