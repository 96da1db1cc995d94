/*
 * Builds one ZipResourceFile from whichever of the main and patch expansion files exist.
 */
package com.lanlaza.nexplayerunityplugin;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Finds the app's expansion files, <external storage>/Android/obb/<package>/main.<v>.<package>.obb
 * and patch.<v>.<package>.obb.
 */
public class APKExpansionSupport {
    /**
     * A version of 0 means that file is not wanted. Returns null when none of the wanted files
     * exists.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion) throws IOException {
        String packageName = ctx.getPackageName();
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        ArrayList<File> files = new ArrayList<File>();
        // Any version of 0 or less is skipped; for package p with main version 3, the name is
        // main.3.p.obb.
        if (mainVersion > 0) {
            files.add(new File(obbDir, "main." + mainVersion + "." + packageName + ".obb"));
        }
        if (patchVersion > 0) {
            files.add(new File(obbDir, "patch." + patchVersion + "." + packageName + ".obb"));
        }
        ZipResourceFile zipFile = null;
        // Main is added before patch, so a patch entry replaces a main entry of the same name.
        for (File file : files) {
            // A missing file is skipped quietly, but a file that is present and cannot be read as
            // a zip throws an IOException from addPatchFile.
            if (file.isFile()) {
                if (zipFile == null) {
                    zipFile = new ZipResourceFile();
                }
                zipFile.addPatchFile(file);
            }
        }
        return zipFile;
    }
}
