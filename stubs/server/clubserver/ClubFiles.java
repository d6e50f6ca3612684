/*
 * Stand-in for the club's back-end server, for running and testing the app on this machine: the club config calls
 * (answered from the config the app bundles, src/main/res/raw/config.json, read at each request; the test config with
 * the club's test settings from the seed's organizations laid over it) and the files whose URLs the server's own data
 * hands out (/files/...: solid-colour PNG placeholders and PDFs made here, as the seed's "files" list names them).
 */
package clubserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class ClubFiles {
    static final String CONFIG = "src/main/res/raw/config.json";

    private ClubFiles() {}

    /** The file as JSON, or null when it is missing or not a JSON object. */
    static JSONObject readJson(String file) {
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static long modified(String file) {
        try {
            return Files.getLastModifiedTime(Paths.get(file)).toMillis() / 1000;
        } catch (IOException e) {
            return ClubServer.now();
        }
    }

    /**
     * GET clients/{id}/config/prod.json (or test.json): {"config": {...}, "timestamp": seconds}; test.json has the
     * club's own organization's test_settings_json laid over the config.
     */
    static Object config(ClubServer.Req r) throws Exception {
        // The live data may hold the club's current config (a change made after the app shipped).
        JSONObject live = ClubServer.state().optJSONObject("config");
        if (live == null) live = readJson(CONFIG);
        JSONObject config = new JSONObject(live == null ? "{}" : live.toString());
        JSONObject club = ClubServer.find("organizations", "organization_code", ClubServer.state().getJSONObject("club").optString("organization_code"));
        JSONObject settings = club == null || !r.p(2).equals("test") ? null : club.optJSONObject("test_settings_json");
        Iterator<String> keys = settings == null ? Collections.emptyIterator() : settings.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            config.put(key, settings.get(key));
        }
        return new JSONObject().put("config", config).put("timestamp", modified(CONFIG));
    }

    /** GET clients/{id}/config/locations/prod.json: the zones of the main config. */
    static Object locationConfig(ClubServer.Req r) throws Exception {
        JSONObject main = readJson(CONFIG);
        JSONObject config = new JSONObject();
        for (String key : new String[] {"PacesetterLocationZones", "PacesetterPassiveLocations"}) {
            if (main != null && main.has(key)) config.put(key, main.get(key));
        }
        return new JSONObject().put("config", config).put("timestamp", modified(CONFIG));
    }

    /** GET files/{name}: images and documents the data links to. */
    static Object file(ClubServer.Req r) throws Exception {
        String name = r.p(1);
        JSONObject files = ClubServer.state().optJSONObject("files");
        if (files == null || !files.has(name)) throw new ClubServer.Fail(404);
        if (name.endsWith(".pdf")) return new ClubServer.Raw(pdf(files.getString(name)), "application/pdf");
        return new ClubServer.Raw(png(Integer.parseInt(files.getString(name), 16), 64), "image/png");
    }

    /** A square PNG of one colour. */
    static byte[] png(int rgb, int size) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < size; y++) {
                z.write(0); // no filter
                for (int x = 0; x < size; x++) {
                    z.write(rgb >> 16);
                    z.write(rgb >> 8);
                    z.write(rgb);
                }
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeInt(size);
        h.writeInt(size);
        h.write(new byte[] {8, 2, 0, 0, 0}); // 8 bits, RGB
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** A PDF of one page per "|"-separated title, each page showing its title. */
    static byte[] pdf(String titles) {
        String[] pages = titles.split("\\|");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.length; i++) kids.append(4 + 2 * i).append(" 0 R ");
        List<String> objects = new ArrayList<>(Arrays.asList(
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages.length + " >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
        for (String title : pages) {
            String text = "BT /F1 24 Tf 72 720 Td (" + title.replaceAll("([()\\\\])", "\\\\$1") + ") Tj ET";
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents " + (objects.size() + 2)
                    + " 0 R /Resources << /Font << /F1 3 0 R >> >> >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    static JSONArray copy(JSONArray a) throws org.json.JSONException {
        return new JSONArray(a.toString());
    }
}
