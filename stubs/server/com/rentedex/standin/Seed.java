package com.rentedex.standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Part of the app backend stand-in (AppBackendStandIn): loads seed.json, the reference data no
 * endpoint creates. It is read from the class path (com/rentedex/standin/seed.json) when there, else
 * from stubs/server/com/rentedex/standin/seed.json under the project dir (the working directory, or
 * the one holding target/test-classes).
 */
final class Seed {
    static final String PATH = "stubs/server/com/rentedex/standin/seed.json";

    private Seed() {
    }

    static JSONObject load() throws IOException {
        byte[] bytes;
        InputStream in = Seed.class.getResourceAsStream("seed.json");
        if (in != null) {
            bytes = SignPalStandIn.readAll(in);
            in.close();
        } else {
            File file = new File(System.getProperty("user.dir"), PATH);
            if (!file.exists()) {
                // The project dir seen from the compiled classes (target/test-classes).
                try {
                    File classes = new File(Seed.class.getProtectionDomain().getCodeSource().getLocation().toURI());
                    file = new File(classes.getParentFile().getParentFile(), PATH);
                } catch (Exception e) {
                    throw new IOException("seed.json not found: " + file, e);
                }
            }
            bytes = Files.readAllBytes(file.toPath());
        }
        try {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("seed.json: " + e.getMessage(), e);
        }
    }
}
