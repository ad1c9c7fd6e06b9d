package com.uxcam.internals;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class in charge of reading log entries from a given {@link StreamSource}.
 */
public final class LogcatParser {

    public final StreamSource source;
    /**
     * This array is never reset, so every call to readEntries appends to the same array.
     */
    public JSONArray entries;

    public LogcatParser(StreamSource source) {
        this.source = source;
        this.entries = new JSONArray();
    }

    /**
     * Extract log entries from a {@link StreamSource} to a {@link JSONArray} object.
     *
     * @param startRecordingMillis timestamp in milliseconds when recording starts
     * @return {@link JSONArray} object with the following format for each entry:
     * <pre>
     *  [ { "timeLine" : 0.014, "level" : "i",  "tag":"MyActivity", "message":"Starting timer"} ]
     * </pre>
     * @throws IOException if reading the log fails
     */
    public JSONArray readEntries(long startRecordingMillis) throws IOException {

        BufferedReader reader = source.openReader();
        String line;

        while ((line = reader.readLine()) != null) {

            line = line.trim();
            // A limit of 5 keeps the whole "tag: message" text in the last part, spaces included.
            String[] lineComponents = line.split("\\s+", 5);
            JSONObject jsonObject = null;

            try {
                // The first column is seconds with a fraction. For example, 12.345 becomes 12345
                // ms, and with a start of 12000 the timeLine is 0.345.
                long millis = Math.round(Double.parseDouble(lineComponents[0]) * 1000);
                float timeLine = (float) ((millis - startRecordingMillis) / 1000.0);

                // Entries logged before recording started are skipped.
                if (timeLine < 0) {
                    continue;
                }

                jsonObject = new JSONObject();
                jsonObject.put("timeLine", timeLine);
                jsonObject.put("level", lineComponents[3].toLowerCase(Locale.ENGLISH));
                // Only the first colon splits, so a message may itself contain colons.
                String[] tagMessage = lineComponents[4].split(":", 2);
                jsonObject.put("tag", tagMessage[0]);
                jsonObject.put("message", tagMessage[1]);

            } catch (Exception ignored) {
                // Lines that do not parse, such as headers or short lines, are dropped silently.
                jsonObject = null;
            }

            if (jsonObject != null) {
                entries.put(jsonObject);
            }
        }

        reader.close();
        // The source is closed before the log is cleared, so the next read sees only new entries.
        source.close();
        source.reset();

        return entries;
    }
}
