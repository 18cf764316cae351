/*
 * A license file of the GUI: "key=value" lines with licensee, version, valid-until (yyyy-MM-dd)
 * and licensecode. The code is the issuer's Ed25519 signature, Base64-encoded, of the other lines
 * in the form "key=value\n", sorted by key. Only the public half of the issuer's key is held here.
 */
package gui;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads one license file and checks its signature, version and expiry date.
 */
public class GrouperLicense {

    /** The issuer's public key (X.509, Base64); the private key is kept by the issuer alone. */
    private static final String ISSUER_KEY = "MCowBQYDK2VwAyEA4yftpbIvTASxeCPjY1LcBKLT7oMY8R7WtyrSffIDZhg=";

    /** Every field but the license code, sorted by key, as signed by the issuer. */
    private final Map<String, String> fields = new TreeMap<>();
    private String licensecode = "";

    /** Reads the file; an unreadable file leaves no fields and an empty license code. */
    public GrouperLicense(String filepath) {
        try {
            for (String line : Files.readAllLines(Paths.get(filepath), StandardCharsets.UTF_8)) {
                String[] kv = line.split("=", 2);
                if (kv.length != 2) continue;
                String key = kv[0].trim();
                if (key.equals("licensecode")) licensecode = kv[1].trim();
                else fields.put(key, kv[1].trim());
            }
        } catch (IOException | RuntimeException e) {
            fields.clear();
            licensecode = "";
        }
    }

    /** The license code, "" when there is none. */
    public String getLicensecode() {
        return licensecode;
    }

    /** The major version the license is for ("3" for "3.1"), 0 when absent or unreadable. */
    public int getVersion() {
        try {
            return Integer.parseInt(fields.getOrDefault("version", "0").split("\\.")[0]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * True only when the license code is the issuer's signature of the other fields, the license
     * is for at least {@code version} and its valid-until date is not past.
     */
    public boolean isValid(int version) {
        try {
            StringBuilder signed = new StringBuilder();
            for (Map.Entry<String, String> e : fields.entrySet()) {
                signed.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            PublicKey key = KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(ISSUER_KEY)));
            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(key);
            sig.update(signed.toString().getBytes(StandardCharsets.UTF_8));
            return sig.verify(Base64.getDecoder().decode(licensecode))
                    && getVersion() >= version
                    && !LocalDate.parse(fields.get("valid-until")).isBefore(LocalDate.now());
        } catch (Exception e) {
            return false;
        }
    }
}
