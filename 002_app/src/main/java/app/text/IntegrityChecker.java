package app.text;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.alrovan.ipworks3ds.sdk.Warning;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Every check runs once, in the constructor. warnings holds one entry per failed check, in the
 * order they are added.
 */
public final class IntegrityChecker {

    public static final String stringOne = StringDecoder.formatTripletC(0, 4, 14);
    public static final String stringTwo = StringDecoder.formatTripletC(4, 4, 67);
    public static final String stringThree = StringDecoder.formatTripletC(8, 4, 23);
    public static final String stringFour = StringDecoder.formatTripletC(12, 4, 84);
    public static final String stringFive = StringDecoder.formatTripletC(16, 4, 83);

    public final List<Warning> warnings;

    public static IntegrityChecker create(Context context, AppConfig config) {
        // Keeps the application context rather than the caller's context.
        return new IntegrityChecker(context.getApplicationContext(), config);
    }

    public IntegrityChecker(Context app, AppConfig config) {
        String signature= config.appSignature;
        List trustedStores=config.trustedAppStores;
        List bannedApps=config.maliciousApps;
        boolean emulatorDetected = false;
        List<Warning> events = new ArrayList<>();
        // If either of these reports true, the file and package scans are skipped and the emulator
        // warning is raised directly.
        if (!(TamperDetector.isHooked() || TamperDetector.hasFlaggedBuildTags())) {
            boolean found = false;
            boolean redBox;
            Iterator fileIterator = Arrays.asList(new File[]{new File(StringDecoder.formatCodes(1641, 8, 112)), new File(StringDecoder.formatCodes(1649, 14, 89)), new File(StringDecoder.formatCodes(1663, 15, 119)), new File(StringDecoder.formatCodes(1678, 19, 73)), new File(StringDecoder.formatCodes(1697, 18, 117)), new File(StringDecoder.formatCodes(1715, 18, 60)), new File(StringDecoder.formatCodes(1733, 23, 110)), new File(StringDecoder.formatCodes(1756, 25, 40)), new File(StringDecoder.formatCodes(1781, 34, 89)), new File(StringDecoder.formatCodes(1815, 21, 107)), new File(StringDecoder.formatCodes(1836, 14, 3)), new File(StringDecoder.formatCodes(1850, 10, 11))}).iterator();

            while (fileIterator.hasNext()) {
                File file = (File) fileIterator.next();
                // Each listed file that exists is run through the decoded command. A hit is a
                // first output line whose fourth character is 'x' or 's'. Any exception counts as
                // no hit.
                if (file.exists()) {
                    Process process = null;

                    try {
                        process = Runtime.getRuntime().exec(StringDecoder.formatCodes(1547, 6, 2) + file.getPath());
                        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        String line;
                        redBox = (line = in.readLine()) != null && line.length() >= 4 && ((line.charAt(3) == 'x') || (line.charAt(3) == 's'));
                    } catch (Exception e) {
                        redBox = false;
                    } finally {
                        if (process != null) {
                            // The process is destroyed even when reading fails.
                            process.destroy();
                        }

                    }

                    if (redBox) {
                        // The code is "05, " plus the file's position. This rebuilt list must keep
                        // the same entries in the same order as the scanned list, or indexOf gives
                        // a wrong or -1 position.
                        TamperDetector.reportTamper(MessageBuilder.newBuilder("05, ").append(Arrays.asList(new File[]{new File(StringDecoder.formatCodes(1641, 8, 112)), new File(StringDecoder.formatCodes(1649, 14, 89)), new File(StringDecoder.formatCodes(1663, 15, 119)), new File(StringDecoder.formatCodes(1678, 19, 73)), new File(StringDecoder.formatCodes(1697, 18, 117)), new File(StringDecoder.formatCodes(1715, 18, 60)), new File(StringDecoder.formatCodes(1733, 23, 110)), new File(StringDecoder.formatCodes(1756, 25, 40)), new File(StringDecoder.formatCodes(1781, 34, 89)), new File(StringDecoder.formatCodes(1815, 21, 107)), new File(StringDecoder.formatCodes(1836, 14, 3)), new File(StringDecoder.formatCodes(1850, 10, 11))}).indexOf(file)).toString());
                        found = true;
                    }
                }

                if (found) {
                    break;
                }
            }
            // Breaking out of this block skips the reset below and leaves redBox true.
            appCheck:
            {
                if (!found) {
                    // 0x80 is PackageManager.GET_META_DATA.
                    Iterator appIterator = app.getPackageManager().getInstalledApplications('\u0080').iterator();

                    while (appIterator.hasNext()) {
                        ApplicationInfo applicationInfo = (ApplicationInfo) appIterator.next();
                        String packName = applicationInfo.packageName;
                        if (!Arrays.asList(new String[]{StringDecoder.formatCodes(1860, 22, 17), StringDecoder.formatCodes(1882, 20, 120), StringDecoder.formatCodes(1902, 33, 67), StringDecoder.formatCodes(1935, 33, 100), StringDecoder.formatCodes(1968, 20, 40), StringDecoder.formatCodes(1988, 20, 52), StringDecoder.formatCodes(2008, 37, 15)}).contains(packName)) {
                            redBox = false;
                        } else {
                            redBox = true;
                        }

                        if (redBox) {
                            // "06, " plus the package's position in the list. It must match the
                            // list checked above entry for entry.
                            TamperDetector.reportTamper(MessageBuilder.newBuilder("06, ").append(Arrays.asList(new String[]{StringDecoder.formatCodes(1860, 22, 17), StringDecoder.formatCodes(1882, 20, 120), StringDecoder.formatCodes(1902, 33, 67), StringDecoder.formatCodes(1935, 33, 100), StringDecoder.formatCodes(1968, 20, 40), StringDecoder.formatCodes(1988, 20, 52), StringDecoder.formatCodes(2008, 37, 15)}).indexOf(packName)).toString());
                            redBox = true;
                            break appCheck;
                        }
                    }
                }

                // Reached only when no listed package was found, so the file result decides.
                redBox = found;
            }
            if (redBox) {
                emulatorDetected = true;
            }


        } else {
            emulatorDetected = true;

        }

        if (emulatorDetected) {
            events.add(new EmulatorWarning());
        }

        boolean found = TamperDetector.isInstallerTrusted(app, trustedStores,config.installerAllowed);
        // The static tamperDetected field holds the installer result, which the next condition
        // reads.
        TamperDetector.tamperDetected = found;

        boolean missedSignature;
        signatureResult:
        {
            // The signature is compared only when not debugged, the installer check passed, and no
            // banned app is present. Every other path counts as a missed signature.
            if (!TamperDetector.isDebugged(app) && TamperDetector.tamperDetected) {
                if (!TamperDetector.hasMaliciousApp(app, bannedApps)) {
                    if (signature == null || signature.length() == 0)
                        missedSignature = true;
                    else {
                        String sig;
                        signatureCheck:
                        {
                            // Colons are stripped and case is lowered with Locale.US, so "AB:CD"
                            // becomes "abcd" whatever the device locale.
                            sig = signature.replace(":", "").toLowerCase(Locale.US);
                            Context context = app;
                            PackageManager pm;
                            if ((pm = context.getPackageManager()) != null) {
                                Signature[] signatures = null;

                                try {
                                    // 134217728 is GET_SIGNING_CERTIFICATES, used from API 28 on.
                                    // Single-signer apps check the whole rotation history, so an
                                    // earlier certificate also matches. 64 is GET_SIGNATURES.
                                    if (Build.VERSION.SDK_INT >= 28) {
                                        SigningInfo signingInfo = pm.getPackageInfo(context.getPackageName(), 134217728).signingInfo;
                                        if (signingInfo.hasMultipleSigners()) {
                                            signatures = signingInfo.getApkContentsSigners();
                                        } else {
                                            signatures = signingInfo.getSigningCertificateHistory();
                                        }
                                    } else {
                                        signatures = pm.getPackageInfo(context.getPackageName(), 64).signatures;
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                    signatures = null;
                                }

                                if (signatures != null) {
                                    Signature[] signers = signatures;
                                    int signerCount = signatures.length;

                                    for (int index = 0; index < signerCount; ++index) {
                                        Signature signer = signers[index];

                                        try {
                                            byte[] digestBytes;
                                            // Each signer certificate is digested and formatted
                                            // byte by byte, and it must equal sig exactly.
                                            int digestLength = (digestBytes = MessageDigest.getInstance(StringDecoder.formatCodes(1553, 7, 63)).digest(signer.toByteArray())).length;

                                            StringBuilder sb = new StringBuilder(digestLength * 2);
                                            int count = digestBytes.length;

                                            for (int j = 0; j < count; ++j) {
                                                byte b = digestBytes[j];
                                                sb.append(String.format(StringDecoder.formatTripletB(414, 4, 52), b));
                                            }

                                            if (sig.equals(sb.toString())) {
                                                found = true;
                                                // Skips the reset to false below.
                                                break signatureCheck;
                                            }
                                        } catch (NoSuchAlgorithmException e) {
                                            // digest unavailable, try the next signer
                                        }
                                    }

                                    // Reported only when signers were read but none matched.
                                    TamperDetector.reportTamper("03");

                                }
                            }

                            // Reached when there is no PackageManager, no signers, or no match.
                            found = false;
                        }

                        if (found) {
                            missedSignature = false;
                            break signatureResult;
                        }
                        missedSignature = true;
                    }

                } else {
                    missedSignature=true;
                }
            } else {
                missedSignature=true;
            }
        }

        if (missedSignature) {
            events.add(new SignatureWarning());
        }

        int EMULATOR_LEVEL = 0;
        // If any of these Build fields matches, the level becomes 1 and SdkWarningBeta is added.
        if (!(Build.FINGERPRINT.startsWith(StringDecoder.formatCodes(1250, 7, 124)) || Build.FINGERPRINT.startsWith(StringDecoder.formatCodes(1257, 7, 47))
                || (Build.BRAND.startsWith(StringDecoder.formatCodes(1264, 7, 31)) && Build.DEVICE.startsWith(StringDecoder.formatCodes(1271, 7, 98)))
                || Build.MODEL.contains(StringDecoder.formatCodes(1278, 8, 71)) || Build.MODEL.contains(StringDecoder.formatCodes(1286, 10, 81))
                || Build.MODEL.contains(StringDecoder.formatCodes(1296, 25, 84)) || Build.MANUFACTURER.contains(StringDecoder.formatCodes(1321, 10, 42))
                || StringDecoder.formatCodes(1331, 10, 41).equals(Build.PRODUCT)))
            EMULATOR_LEVEL = 0;
        else{
            EMULATOR_LEVEL = 1;
        }
        if(EMULATOR_LEVEL==1){
            events.add(new SdkWarningBeta());
        }
        if (TamperDetector.isDebugged(app)) {
            events.add(new DebugWarning());
        }
        boolean old = Build.VERSION.SDK_INT < 19;
        if (old) {
            events.add(new SdkWarningAlpha());
        }

        this.warnings = events;
    }
}
