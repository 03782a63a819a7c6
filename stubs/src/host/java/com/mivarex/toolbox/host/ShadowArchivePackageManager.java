/*
 * Stands in for the phone's package parser reading an APK's signatures. Robolectric's
 * PackageManager parses an archive's manifest but cannot collect its certificates (the JAR
 * reader's natives are missing), so with GET_SIGNATURES this verifies the APK's JAR signature
 * with the JDK and reports its signer; an unsigned or tampered archive gives null, as on a phone.
 * Register it where the app runs: @Config(shadows = ShadowArchivePackageManager.class).
 */
package com.mivarex.toolbox.host;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchivePackageManager extends ShadowApplicationPackageManager {
    private static final String TAG = "ShadowArchivePM";

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~PackageManager.GET_SIGNATURES);
        if (info == null || (flags & PackageManager.GET_SIGNATURES) == 0) {
            return info;
        }
        info.signatures = readSigners(archiveFilePath);
        return info.signatures == null ? null : info;
    }

    /** The one signer set of every entry outside META-INF/, or null. */
    private static Signature[] readSigners(String path) {
        Set<Certificate> signers = null;
        try (JarFile jar = new JarFile(path, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    in.transferTo(OutputStream.nullOutputStream());
                }
                Certificate[] certs = entry.getCertificates();
                if (certs == null || (signers != null && !signers.equals(new HashSet<>(Arrays.asList(certs))))) {
                    Log.w(TAG, path + ": " + entry.getName() + " is not signed like the rest");
                    return null;
                }
                signers = new HashSet<>(Arrays.asList(certs));
            }
            if (signers == null) {
                return null;
            }
            Signature[] signatures = new Signature[signers.size()];
            int i = 0;
            for (Certificate cert : signers) {
                signatures[i++] = new Signature(cert.getEncoded());
            }
            return signatures;
        } catch (IOException | SecurityException | CertificateEncodingException e) {
            Log.w(TAG, path + ": " + e);
            return null;
        }
    }
}
