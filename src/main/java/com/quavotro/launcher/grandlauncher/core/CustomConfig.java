/*
 * Keeps an ordered map of string overrides together with a version number and an author, and moves
 * it between JSON (in a file or a string) and an Android string-resources XML file. The JSON is an
 * array of two elements: a header object with format, version and author, followed by the data.
 * readJson also accepts an older layout, where the header has no format key and the data is an
 * array of single-pair objects. An object built on a file holds no data until load() is called.
 * save and saveAsXml write only when a file is set and the map is non-empty.
 */
package com.quavotro.launcher.grandlauncher.core;

import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonWriter;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

import unnamed.PrefKeys;

public class CustomConfig {
    private File file;
    /**
     * Stays 1 unless a loaded header or setVersion supplies another value.
     */
    private long version = 1;
    /**
     * Remains 0 unless a loaded header has a "format" key; a value below FORMAT_CONFIG selects the
     * older data layout in readJson.
     */
    private int format;
    private String author = "";
    /**
     * Insertion order is kept, so saved JSON and XML list the keys in the order they were loaded
     * or put.
     */
    private final Map<String, String> strings = new LinkedHashMap<>();
    private static final int FORMAT_CONFIG = 2;

    public CustomConfig(File file)
    {
        this.file = file;
    }
    /**
     * No file is set here, so save and saveAsXml return false until setFile is called.
     */
    public CustomConfig(long version, String author, Map<String, String> strings)
    {
        this.version = version;
        this.author = author;
        this.strings.putAll(strings);
    }
    public CustomConfig(CustomConfig config)
    {
        // The entries are put into this object's own map, and the source's file is not carried
        // over.
        this(config.getVersion(), config.getAuthor(), config.getStrings());
    }
    /**
     * Parses the given JSON text at once; errors from the reader reach the caller.
     */
    public CustomConfig(String content) throws IOException
    {
        load(content);
    }

    /**
     * Output has the shape [{"format":2,"version":1,"author":""},{"key":"value",...}]. The format
     * written is always FORMAT_CONFIG, so anything saved here is read back through readData.
     */
    private void createJson(Writer writer) throws IOException {
        JsonWriter jw = new JsonWriter(writer);
        jw.setIndent(" ");
        jw.beginArray().beginObject()
                .name("format").value(FORMAT_CONFIG)
                .name("version").value(version)
                .name("author").value(author)
                .endObject()
                .beginObject();
        for(String key : strings.keySet()) {
            String val = strings.get(key);
            jw.name(key).value(val);
        }
        jw.endObject()
                .endArray();
        jw.close();
    }

    /**
     * Reads a flat object of name/string pairs; a repeated name overwrites the earlier value in
     * the map.
     */
    private void readData(JsonReader jr) throws IOException {
        jr.beginObject();
        while (jr.hasNext()) {
            String key = jr.nextName();
            String val = jr.nextString();
            strings.put(key, val);
        }
        jr.endObject();
    }
    /**
     * Older layout, e.g. [{"k1":"v1"},{"k2":"v2"}], where each object holds one pair that is read
     * before its endObject.
     */
    private void readDataFormat1(JsonReader jr) throws IOException {
        jr.beginArray();
        while (jr.hasNext()) {
            jr.beginObject();
            String key = jr.nextName();
            String val = jr.nextString();
            jr.endObject();
            strings.put(key, val);
        }
        jr.endArray();
    }

    private void readJson(Reader reader) throws IOException {
        // Clearing first makes a load replace the entries rather than merge them. Version and
        // author keep their previous values if the header lacks them.
        strings.clear();
        JsonReader jr = new JsonReader(reader);
        jr.beginArray();
        jr.beginObject();
        String name = jr.nextName();
        if ("format".equals(name)) {
            format = jr.nextInt();
        }
        // In the current layout the first name was "format", so the next name is read for version.
        // Without a format key the first name is reused as the version's name.
        name = format >= FORMAT_CONFIG ? jr.nextName() : name;
        if ("version".equals(name)) {
            version = jr.nextLong();
        }
        // Author is optional, so a header may end after version.
        if (jr.hasNext()) {
            name = jr.nextName();
            if ("author".equals(name)) {
                author = jr.nextString();
            }
        }
        jr.endObject();

        // Format 0 or 1 means the data is the array-of-pairs layout.
        if (format < FORMAT_CONFIG ) {
            readDataFormat1(jr);
        } else {
            readData(jr);
        }
        jr.endArray();
        jr.close();
    }

    public boolean exists()
    {
        return file != null && file.exists();
    }
    public String getAuthor() {
        return author;
    }
    /**
     * Returns the live map, so a caller's changes go straight into what save and toJson write.
     */
    public Map<String, String> getStrings() {
        return strings;
    }
    public long getVersion() {
        return version;
    }
    public boolean isEmpty()
    {
        return strings.isEmpty();
    }
    /**
     * Needs a file set. It returns false and leaves the current data untouched when that file is
     * absent.
     */
    public boolean load() throws IOException {
        if (file.exists()) {
            try (FileReader fr = new FileReader(file)) {
                readJson(fr);
            }

            return true;
        }
        return false;
    }
    public void load(String content) throws IOException {
        readJson(new StringReader(content));
    }
    /**
     * Writes nothing and returns false when the map is empty or there is no file. Otherwise the
     * old file is deleted and rewritten whole.
     */
    public boolean save() throws IOException {
        if (!strings.isEmpty() && file != null) {
            if (file.exists()) {
                file.delete();
            }
            FileWriter fw = new FileWriter(file);
            createJson(fw);
            fw.close();
            return true;
        }
        return false;
    }
    /**
     * Writes lang.xml in the config file's directory as a resources element holding one string
     * element per key. An empty key stops the export with an exception, and a null value is logged
     * and skipped.
     */
    public boolean saveAsXml() throws Exception {
        if (!strings.isEmpty() && file != null) {
            File output = new File(PrefKeys.join(new StringBuilder().append(file.getParent()), File.separator, "lang.xml"));
            if (output.exists()) {
                output.delete();
            }
            FileOutputStream fos = new FileOutputStream(output);
            try {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(fos, "UTF-8");
                serializer.startDocument(null, Boolean.valueOf(true));
                // Turns on indentation so each string element lands on its own line.
                serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
                serializer.startTag(null, "resources");
                for (String key : strings.keySet()) {
                    String val = strings.get(key);
                    if(TextUtils.isEmpty(key)){
                        Log.e(CustomConfig.class.getSimpleName(), "saveAsXml: name is null");
                        throw new Exception("name is null");
                    }
                    else if (val != null) {
                        serializer.startTag(null, "string");
                        serializer.attribute(null, "name", key);
                        // Escapes characters the way Android string resources need: it's becomes
                        // it\'s, a double quote becomes \", and a newline becomes the two
                        // characters \n.
                        serializer.text(
                                val.replaceAll("'", "\\\\'")
                                        .replaceAll("\"", "\\\\\"")
                                        .replaceAll("\n", "\\\\n")
                        );
                        serializer.endTag(null, "string");
                    }
                    else {
                        Log.e(CustomConfig.class.getSimpleName(), "saveAsXml: null for key : " + key);
                    }
                }
                serializer.endDocument();
                serializer.flush();
            } finally {
                // The stream is closed even when an empty key throws partway through the loop.
                fos.close();
            }
            return true;
        }
        return false;
    }

    public void setAuthor(String author) {
        this.author = author;
    }
    public void setFile(File file)
    {
        this.file = file;
    }
    /**
     * Only the map's contents are replaced, so references obtained earlier from getStrings see the
     * new entries.
     */
    public void setStrings(Map<String, String> strings) {
        this.strings.clear();
        this.strings.putAll(strings);
    }
    public void setVersion(long version) {
        this.version = version;
    }
    /**
     * Same JSON as save produces, returned as text; unlike save, it also produces output when the
     * map is empty.
     */
    public String toJson() throws IOException {
        StringWriter sw = new StringWriter();
        createJson(sw);
        return sw.toString();
    }
}
